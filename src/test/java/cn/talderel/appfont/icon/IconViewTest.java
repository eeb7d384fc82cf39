/*
 * Builds IconViews straight from attribute sets and checks the bitmaps they draw, with native
 * graphics and an AddIconActivity as the context. draw renders a fresh view for each set, so one
 * set's settings do not carry over to the next.
 */
package cn.talderel.appfont.icon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.talderel.appfont.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconViewTest {
    private final Activity activity = Robolectric.buildActivity(AddIconActivity.class).setup().get();

    private Bitmap draw(Robolectric.AttributeSetBuilder attributes) {
        return new IconView(activity, attributes.build()).getBitmap();
    }

    @Test
    public void layoutAttributesAreReadInTheirOrder() {
        // The letter H in red at 100 px on green, with a 40 px corner radius. The corner pixel
        // lies outside the rounding and stays clear. 96,2 on the top edge lies inside it and is
        // green. Somewhere along the middle row the letter paints red.
        Bitmap text = draw(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconText, "H")
                .addAttribute(R.attr.iconTextSize, "100px")
                .addAttribute(R.attr.iconTextColor, "#FF0000")
                .addAttribute(R.attr.iconBackground, "#00FF00")
                .addAttribute(R.attr.iconCornerRadius, "40px"));
        assertEquals(Color.TRANSPARENT, text.getPixel(0, 0));
        assertEquals(Color.GREEN, text.getPixel(96, 2));
        boolean red = false;
        for (int x = 0; x < 192; x++) {
            red |= text.getPixel(x, 96) == Color.RED;
        }
        assertTrue(red);

        // With circle, 30,30 falls outside the shape and is clear. Alpha 0.5 is 0.5 × 255 = 127.5,
        // and the test expects 127 at the centre.
        Bitmap circle = draw(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconShape, "circle")
                .addAttribute(R.attr.iconAlpha, "0.5"));
        assertEquals(Color.TRANSPARENT, circle.getPixel(30, 30));
        assertEquals(127, Color.alpha(circle.getPixel(96, 96)));

        // An alpha of 1.5 is held at full opacity, so the corner shows the opaque default blue.
        Bitmap clamped = draw(Robolectric.buildAttributeSet().addAttribute(R.attr.iconAlpha, "1.5"));
        assertEquals(0xFF2474C0, clamped.getPixel(0, 0));

        // With iconSrc the view has no rendered bitmap, while getDrawable holds the slider_thumb
        // image.
        IconView src = new IconView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconSrc, "@drawable/slider_thumb").build());
        assertNull(src.getBitmap());
        assertNotNull(src.getDrawable());
    }
}
