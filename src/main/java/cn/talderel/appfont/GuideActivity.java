/*
 * Shows a help screen. start launches it with the caller as the Intent's context, so it goes onto
 * the caller's back stack. onCreate inflates the guide layout, then makes the toolbar the action
 * bar with the guide title in the toolbar text colour and a back arrow.
 */
package cn.talderel.appfont;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Help screen opened from the add-icon screen's toolbar. It shows one text that walks through
 * composing an icon and adding it.
 */
public class GuideActivity extends AppCompatActivity {

    /**
     * Any running Activity can open the guide. The new screen sits above that activity, so
     * finishing it returns there.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.guide);
        toolbar.setTitleTextColor(
                ContextCompat.getColor(this, R.color.toolbarTextColor)
        );
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishing is needed here: the guide keeps no state, and the activity that
                // called start is shown again.
                GuideActivity.this.finish();
            }
        });
    }
}
