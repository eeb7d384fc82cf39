/*
 * Lets the user design a 192×192 text icon and install it as a launcher shortcut that opens a
 * chosen app. Every control writes one setting into the IconView preview and then calls render, so
 * the preview always reflects the latest choice. A background image takes a separate path: it is
 * picked through ACTION_GET_CONTENT, cropped square, shrunk to 192 pixels when larger, and handed
 * to IconView as a file. Installed apps are read on a worker thread into a list that the dialog
 * adapter also holds, and the dialog only opens once loading has finished. The add button
 * broadcasts INSTALL_SHORTCUT with the rendered bitmap and the target app's launch intent.
 */
package cn.talderel.appfont.icon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.talderel.appfont.GuideActivity;
import cn.talderel.appfont.R;

import com.azeesoft.lib.colorpicker.OpacityPicker;
import com.azeesoft.lib.colorpicker.f;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddIconActivity extends AppCompatActivity implements View.OnClickListener {
    private PackageManager packageManager;
    /**
     * Set to true only on the UI thread, after the loaded apps are in appList, so the chooser
     * dialog never opens on a list that is still filling.
     */
    private boolean appsLoaded;
    /**
     * This is the same list object that AppListAdapter holds, so adding to it here is what the
     * dialog displays.
     */
    private ArrayList<HashMap<String, Object>> appList;
    private AlertDialog appDialog;
    private ListView appListView;
    private AppListAdapter appAdapter;
    /**
     * The package whose launch intent the shortcut opens. onCreate sets it to this app's own
     * package, and picking an entry in the app dialog replaces it.
     */
    private String targetPackage;

    private Toolbar toolbar;
    private IconView iconView;
    private EditText textInput;
    private TextView textColorView;
    private SeekBar fontSizeSeekBar;
    private View bgColorView;
    private ImageView bgImageView;
    private OpacityPicker opacityPicker;
    private TextView operationView;
    private Button addIconButton;
    private EditText iconNameInput;
    private RadioGroup iconShapeGroup;

    private int textColor;
    private int bgColor;
    /**
     * tempImageFile is the newest crop output. shownImageFile is the file IconView currently uses
     * as its background, and it has to stay on disk because IconView decodes it again on every
     * render.
     */
    private File tempImageFile;
    private File shownImageFile;

    private com.azeesoft.lib.colorpicker.c colorPicker;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AddIconActivity.class));
    }

    /**
     * These starting colors are the same defaults IconView uses, so the swatches and the preview
     * agree before the user picks anything.
     */
    public AddIconActivity() {
        textColor = Color.parseColor("#000000");
        bgColor = Color.parseColor("#2474C0");
        appsLoaded = false;
        appList = new ArrayList<>();
    }

    /**
     * Runs on the worker thread started in onCreate. Results are collected into a local list and
     * only touch the shared appList and the adapter on the UI thread.
     */
    private void loadInstalledApps() {
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        final List<HashMap<String, Object>> content = new ArrayList<>();
        String pkg, label;
        HashMap<String, Object> appInfo;

        for (ApplicationInfo applicationInfo : packages) {
            pkg = applicationInfo.packageName;
            label = applicationInfo.loadLabel(packageManager).toString();
            // Apps without a launch intent are left out, because the add button builds the
            // shortcut from getLaunchIntentForPackage and would have nothing to open for them.
            if (packageManager.getLaunchIntentForPackage(pkg) == null) {
                continue;
            }
            appInfo = new HashMap<String, Object>();
            appInfo.put("app_label", label);
            appInfo.put("app_package", pkg);
            appInfo.put("app_icon", packageManager.getApplicationIcon(applicationInfo));
            content.add(appInfo);
        }

        // The list is posted to the UI thread because the adapter reads appList during layout, and
        // notifyDataSetChanged must follow the change on that same thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appList.addAll(content);
                appAdapter.notifyDataSetChanged();
                appsLoaded = true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop returns another result code and changes nothing, so the
        // previous background stays in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the image pick started by the bg_image click.
                case 1:
                    Uri originalUri = data.getData();
                    // Each pick gets a new cache file named from the current time. The file shown
                    // before is deleted once the new crop is in (REQUEST_CROP), so a cancelled crop
                    // keeps it and picks do not build up in the external cache.
                    tempImageFile = new File(getExternalCacheDir() + "/" + System.currentTimeMillis());
                    // The square crop is written into tempImageFile, and its result comes back
                    // here under Crop.REQUEST_CROP.
                    Crop.of(originalUri, Uri.fromFile(tempImageFile)).asSquare().start(this);
                    break;
                case Crop.REQUEST_CROP:
                    Bitmap bitmap = BitmapFactory.decodeFile(tempImageFile.getAbsolutePath());
                    // Only images wider than 192 are shrunk, and they are written back over the
                    // same file as PNG. For example, a 1080×1080 crop becomes 192×192, while a
                    // 150×150 crop is used as it is.
                    if (bitmap != null && bitmap.getWidth() > 192) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 192, 192, true);
                        try {
                            FileOutputStream fos = new FileOutputStream(tempImageFile);
                            boolean written = scaled.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            if (!written) {
                                throw new IOException("The scaled image was not written");
                            }
                        } catch (Exception e) {
                            // A failed rewrite keeps the current background, as a cancelled crop
                            // does.
                            tempImageFile.delete();
                            break;
                        } finally {
                            scaled.recycle();
                        }
                    }
                    // Only the previous file is deleted. The new one must remain because IconView
                    // reads it again on every render.
                    if (shownImageFile != null) {
                        shownImageFile.delete();
                    }
                    shownImageFile = tempImageFile;
                    bgImageView.setImageURI(Uri.fromFile(tempImageFile));
                    bgImageView.invalidate();
                    // This switches IconView to the image-file background type, replacing any
                    // color background.
                    iconView.setIconBackground(tempImageFile);
                    iconView.render();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All five clickable views share this one listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.text_color:
                // The callback updates the swatch's text color, the stored textColor that seeds
                // the next pick, and the preview.
                colorPicker.a(new com.azeesoft.lib.colorpicker.c.b() {
                    @Override
                    public void a(int color, String hex) {
                        textColorView.setTextColor(color);
                        textColor = color;
                        iconView.setIconTextColor(textColor);
                        iconView.render();
                    }
                });
                colorPicker.a(textColor);
                colorPicker.b(textColor);
                colorPicker.show();
                break;

            case R.id.bg_color:
                // The callback also switches IconView back to a color background, so a chosen
                // image stops being drawn. Its file stays in the cache as shownImageFile.
                colorPicker.a(new com.azeesoft.lib.colorpicker.c.b() {
                    @Override
                    public void a(int color, String hex) {
                        bgColorView.setBackgroundColor(color);
                        bgColor = color;
                        iconView.setIconBackground(bgColor);
                        iconView.render();
                    }
                });
                colorPicker.a(bgColor);
                colorPicker.b(bgColor);
                colorPicker.show();
                break;
            case R.id.bg_image:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra("return-data", true);
                // Request code 1 leads to the crop step in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.operation:
                // Taps made before the worker thread finishes are ignored and the dialog does not
                // open.
                if (appsLoaded) {
                    appDialog.show();
                }
                break;
            case R.id.add_icon:
                Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                // With "duplicate" set to true, each press asks for another shortcut, even when
                // one with the same name exists.
                shortcut.putExtra("duplicate", true);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, iconNameInput.getText().toString());
                // This is the bitmap from the last render, 192×192, with any circle or rounded
                // mask already applied.
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconView.getBitmap());
                Intent targetIntent = getPackageManager().getLaunchIntentForPackage(targetPackage);
                // The time-based extra gives each shortcut's intent a value that differs from the
                // one before it.
                targetIntent.putExtra(
                        "APP_FONT_RANDOM_ID",
                        "APP_FONT_" + System.currentTimeMillis()
                );
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
                sendBroadcast(shortcut);
                // The message is shown as soon as the broadcast is sent; the code does not wait
                // for any reply from the launcher.
                Snackbar.make(toolbar, R.string.add_icon_success, Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_icon);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_icon);
        toolbar.setTitleTextColor(
                ContextCompat.getColor(this, R.color.toolbarTextColor)
        );
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddIconActivity.this.finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the help item has an action: it opens the guide. The listener reports every
                // item as handled.
                switch (item.getItemId()) {
                    case R.id.action_help:
                        GuideActivity.start(AddIconActivity.this);
                        break;
                }
                return true;
            }
        });

        iconView = findViewById(R.id.icon);
        textInput = findViewById(R.id.text);
        textColorView = findViewById(R.id.text_color);
        fontSizeSeekBar = findViewById(R.id.font_size);
        bgColorView = findViewById(R.id.bg_color);
        bgImageView = findViewById(R.id.bg_image);
        opacityPicker = findViewById(R.id.opacity);
        operationView = findViewById(R.id.operation);
        addIconButton = findViewById(R.id.add_icon);
        iconNameInput = findViewById(R.id.icon_name);
        iconShapeGroup = findViewById(R.id.icon_shape);

        // Each of these views is handled by the onClick switch above.
        textColorView.setOnClickListener(this);
        bgColorView.setOnClickListener(this);
        bgImageView.setOnClickListener(this);
        operationView.setOnClickListener(this);
        addIconButton.setOnClickListener(this);

        // The swatches start with the default colors set in the constructor.
        textColorView.setTextColor(textColor);
        bgColorView.setBackgroundColor(bgColor);
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text size is the seek bar progress plus 16 pixels, so progress 0 gives 16
                // and progress 40 gives 56.
                iconView.setIconTextSize(progress + 16);
                iconView.render();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Drawable thumb = f.a(getResources().getDrawable(R.drawable.slider_thumb),
                Color.parseColor("#333333"));
        opacityPicker.setThumb(thumb);
        // A progress of 255 is fully opaque, which matches IconView's starting alpha of 255.
        opacityPicker.setProgress(255);
        opacityPicker.setOnOpacityPickedListener(new OpacityPicker.a() {
            @Override
            public void a(int alpha) {
                iconView.setIconAlpha(alpha);
                iconView.render();
            }
        });
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                iconView.setIconText(s.toString());
                iconView.render();
            }
        });
        iconShapeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The round button selects shape 4, a circle. Any other checked id selects 3, a
                // square.
                iconView.setIconShape(checkedId == R.id.round ? 4 : 3);
                iconView.render();
            }
        });

        // One picker instance serves both color buttons.
        colorPicker = com.azeesoft.lib.colorpicker.c.a(this, com.azeesoft.lib.colorpicker.c.b_3);
        colorPicker.c(getString(R.string.cancel));
        colorPicker.b(getString(R.string.ok));

        packageManager = getPackageManager();

        appListView = new ListView(this);
        appListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The adapter must exist before the thread starts, because loadInstalledApps posts
        // notifyDataSetChanged on it.
        appAdapter = new AppListAdapter(appList, this);
        appListView.setAdapter(appAdapter);

        // The worker thread keeps the package queries and the icon loading off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadInstalledApps();
            }
        }).start();

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes appList, which supplies both the label shown in
                // operationView and the new targetPackage.
                operationView.setText(String.format(
                        getString(R.string.open_an_app),
                        appAdapter.getAppLabel(position)
                ));
                targetPackage = appAdapter.getAppPackage(position);
                appDialog.dismiss();
            }
        });
        // The dialog is built once and reused. It shows the same ListView each time it is opened.
        appDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.choose_an_app)
                .setView(appListView)
                .create();
        // Until an app is picked, the shortcut opens this app.
        targetPackage = getPackageName();

        // The permission is requested once here. The add button sends its broadcast without
        // checking the outcome.
        if (ContextCompat.checkSelfPermission(this, "com.android.launcher.permission.INSTALL_SHORTCUT")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"},
                    1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_icon, menu);
        return true;
    }

    /**
     * Backs the app chooser. Each row is a map with the keys app_label, app_package and app_icon,
     * filled in by loadInstalledApps.
     */
    private class AppListAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> apps;
        private LayoutInflater inflater;

        public AppListAdapter(ArrayList<HashMap<String, Object>> apps, Context context) {
            // The adapter keeps a reference to the activity's list rather than a copy, so later
            // additions show up after notifyDataSetChanged.
            this.apps = apps;
            inflater = LayoutInflater.from(context);
        }

        public String getAppPackage(int position) {
            return (String) apps.get(position).get("app_package");
        }

        public String getAppLabel(int position) {
            return (String) apps.get(position).get("app_label");
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their cached holder, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_list_item, null);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.option_text);
                holder.icon = convertView.findViewById(R.id.option_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText((String) apps.get(position).get("app_label"));
            holder.icon.setImageDrawable((Drawable) apps.get(position).get("app_icon"));
            return convertView;
        }

        class ViewHolder {
            TextView label;
            ImageView icon;
        }
    }
}
