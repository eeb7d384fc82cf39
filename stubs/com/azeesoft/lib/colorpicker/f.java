/*
 * Stand-in for the colour-picker library com.azeesoft.lib.colorpicker, which no registry serves:
 * its drawable helper, under the name AddIconActivity calls.
 */
package com.azeesoft.lib.colorpicker;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class f {
    /** Returns the drawable tinted with the colour. */
    public static Drawable a(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }
}
