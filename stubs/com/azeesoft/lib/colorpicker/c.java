/*
 * Stand-in for the colour-picker library com.azeesoft.lib.colorpicker, which no registry serves:
 * its colour-picker dialog, under the name AddIconActivity calls, in its plainest working form.
 * The user types the colour as hex (#RRGGBB or #AARRGGBB) into one field.
 */
package com.azeesoft.lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;

public class c extends AlertDialog {
    /** The theme AddIconActivity asks for; 0 is the context's own alert dialog theme. */
    public static final int b_3 = 0;

    /** Called with the colour picked and its hex. */
    public interface b {
        void a(int color, String hex);
    }

    private final EditText hexInput;
    private b listener;
    private int color;

    protected c(Context context, int theme) {
        super(context, theme);
        hexInput = new EditText(context);
        hexInput.setSingleLine();
        setView(hexInput);
    }

    public static c a(Context context, int theme) {
        return new c(context, theme);
    }

    public void a(b listener) {
        this.listener = listener;
    }

    /** Sets the colour the picker shows when it opens. */
    public void a(int color) {
        this.color = color;
    }

    /** Sets the colour the picker was last left at; the picker keeps one colour for both. */
    public void b(int color) {
        this.color = color;
    }

    /** The positive button: hands the colour in the field to the listener. */
    public void b(String label) {
        setButton(BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    color = Color.parseColor(hexInput.getText().toString().trim());
                } catch (RuntimeException e) {
                    // An entry that is no colour picks nothing.
                    return;
                }
                listener.a(color, String.format("#%08X", color));
            }
        });
    }

    /** The negative button: closes the picker and changes nothing. */
    public void c(String label) {
        setButton(BUTTON_NEGATIVE, label, (DialogInterface.OnClickListener) null);
    }

    @Override
    public void show() {
        hexInput.setText(String.format("#%08X", color));
        super.show();
    }
}
