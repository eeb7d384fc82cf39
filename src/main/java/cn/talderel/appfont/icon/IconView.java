/*
 * Draws a 192×192 icon bitmap and shows it as the view's image. Each render stacks three layers: a
 * background (a color, an image file or a drawable), a line of centered text, and an optional
 * circle or rounded-rectangle mask. The setters only store values, so callers must call render
 * afterwards to see a change. XML attributes are read once, when the view is built, and they
 * override the constructor defaults.
 */
package cn.talderel.appfont.icon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.util.AttributeSet;

import cn.talderel.appfont.R;

import java.io.File;

public class IconView extends AppCompatImageView {
    private String iconText;
    private int iconTextSize;
    private int iconTextColor;
    private int iconBackgroundColor;
    private int iconAlpha;

    // 1 = color, 2 = image file, 3 = drawable
    private int backgroundType;

    private File iconFile;

    private Drawable iconDrawable;
    // 3 = square, 4 = circle
    private int iconShape;
    private Bitmap iconBitmap;
    private TextPaint textPaint;

    /**
     * The corner radius can only be set through the XML attribute. The rounded mask is used only
     * when the shape is not a circle.
     */
    private int cornerRadius;

    /**
     * All three constructors set the same defaults and then let applyAttributes override them from
     * XML.
     */
    public IconView(Context context) {
        super(context);
        iconText = "";
        iconTextSize = 16;
        iconTextColor = Color.parseColor("#000000");
        iconBackgroundColor = Color.parseColor("#2474C0");
        backgroundType = 1;
        iconShape = 3;
        cornerRadius = 0;
        iconAlpha = 255;
        applyAttributes(null, 0);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconText = "";
        iconTextSize = 16;
        iconTextColor = Color.parseColor("#000000");
        iconBackgroundColor = Color.parseColor("#2474C0");
        backgroundType = 1;
        iconShape = 3;
        cornerRadius = 0;
        iconAlpha = 255;
        applyAttributes(attrs, 0);
    }

    public IconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iconText = "";
        iconTextSize = 16;
        iconTextColor = Color.parseColor("#000000");
        iconBackgroundColor = Color.parseColor("#2474C0");
        backgroundType = 1;
        iconShape = 3;
        cornerRadius = 0;
        iconAlpha = 255;
        applyAttributes(attrs, defStyle);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.IconView, defStyle, 0);
        // Text can come back null when unset; render skips null text.
        iconText = attributes.getString(R.styleable.IconView_iconText);
        iconTextColor = attributes.getColor(R.styleable.IconView_iconTextColor, iconTextColor);
        iconTextSize = attributes.getDimensionPixelSize(
                R.styleable.IconView_iconTextSize, iconTextSize);
        // The background attribute is tried first as a drawable. If no drawable comes back, it is
        // read as a color instead.
        if (attributes.hasValue(R.styleable.IconView_iconBackground)) {
            iconDrawable = attributes.getDrawable(R.styleable.IconView_iconBackground);
            if (iconDrawable == null) {
                iconBackgroundColor = attributes.getColor(
                        R.styleable.IconView_iconBackground, iconBackgroundColor);
                backgroundType = 1;
            } else {
                backgroundType = 3;
            }
        }
        Drawable src = null;
        if (attributes.hasValue(R.styleable.IconView_iconSrc)) {
            src = attributes.getDrawable(R.styleable.IconView_iconSrc);
        }
        // The shape codes are the same ones setIconShape uses: 3 is a square and 4 is a circle.
        iconShape = attributes.getInt(R.styleable.IconView_iconShape, 3);
        cornerRadius = attributes.getDimensionPixelSize(R.styleable.IconView_iconCornerRadius, 0);
        // The float is clamped to the range 0 to 1 and then scaled to 0–255. For example, 0.5
        // gives 127, because the cast truncates 127.5.
        float alpha = attributes.getFloat(R.styleable.IconView_iconAlpha, 1.0F);
        if (alpha < 0) {
            alpha = 0f;
        } else if (alpha > 1) {
            alpha = 1f;
        }
        iconAlpha = (int) (alpha * 255);

        attributes.recycle();

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // When a source drawable is given, it is shown instead of a render. iconBitmap then stays
        // null until render is called.
        if (src != null) {
            setImageDrawable(src);
        } else {
            render();
        }
    }

    public void render() {
        // A new bitmap is made on every call, so settings changed since the last render all take
        // effect together.
        iconBitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconBitmap);

        if (backgroundType == 1) {
            // The color's own alpha is scaled by iconAlpha. For example, an opaque color with
            // iconAlpha 128 is drawn with alpha 255×128/255 = 128.
            canvas.drawARGB(
                    (int) (Color.alpha(iconBackgroundColor) * (iconAlpha / 255f)),
                    Color.red(iconBackgroundColor),
                    Color.green(iconBackgroundColor),
                    Color.blue(iconBackgroundColor)
            );
        } else if (backgroundType == 2) {
            Paint paint = new Paint();
            paint.setAlpha(iconAlpha);
            // The file is decoded again on each render and drawn unscaled at the top-left corner.
            // AddIconActivity shrinks its files to 192 so they fill the canvas.
            Bitmap background = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            // A missing or undecodable file leaves the background empty.
            if (background != null) {
                canvas.drawBitmap(
                        background,
                        0, 0, paint
                );
            }
        } else if (backgroundType == 3) {
            // The drawable is stretched to cover the whole 192×192 canvas.
            iconDrawable.setBounds(0, 0, 192, 192);
            iconDrawable.draw(canvas);
        }
        textPaint.setColor(iconTextColor);
        // setAlpha must come after setColor, because setColor takes its alpha from the color
        // itself.
        textPaint.setAlpha(iconAlpha);
        textPaint.setTextSize(iconTextSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // This places the baseline so the text sits roughly centered vertically. For example, with
        // top = -30 and bottom = 8, fontY = (190 − 8 + 30) / 2 = 106.
        int fontY = (int) ((190.0F -
                fontMetrics.bottom - fontMetrics.top) / 2.0F);
        if (iconText != null && iconText.length() > 0) {
            // Because the paint is center-aligned, x = 96 centers the text horizontally.
            canvas.drawText(iconText, 96.0F, fontY, textPaint);
        }
        // Mask the bitmap to a circle or a rounded rectangle
        if (iconShape == 4 || cornerRadius > 0) {
            Bitmap output = Bitmap.createBitmap(iconBitmap.getWidth(),
                    iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(output);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // The output starts fully transparent, so pixels outside the mask stay empty.
            tempCanvas.drawARGB(0, 0, 0, 0);
            // Under SRC_IN only the mask's alpha matters. Its gray color never shows.
            paint.setColor(0xff424242);
            if (iconShape == 4) {
                // The circle is centered at 96 with radius 70, which leaves a 26-pixel transparent
                // margin on each side.
                tempCanvas.drawCircle(96.0F,
                        96.0F, 70.0F, paint);
            } else {
                tempCanvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            }
            // SRC_IN keeps the icon's pixels only where the mask was drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            tempCanvas.drawBitmap(iconBitmap, rect, rect, paint);
            iconBitmap.recycle();
            iconBitmap = output;
        }
        // The view always displays the latest bitmap, the same one that getBitmap returns.
        setImageBitmap(iconBitmap);
    }

    public Bitmap getBitmap() {
        return iconBitmap;
    }

    /**
     * Like every setter below, this only stores the value. Nothing changes on screen until render
     * runs.
     */
    public void setIconAlpha(int alpha) {
        iconAlpha = alpha;
    }

    public void setIconBackground(int color) {
        iconBackgroundColor = color;
        backgroundType = 1;
    }

    public void setIconBackground(File file) {
        iconFile = file;
        backgroundType = 2;
    }

    public void setIconShape(int shape) {
        iconShape = shape;
    }

    public void setIconText(String text) {
        iconText = text;
    }

    public void setIconTextColor(int color) {
        iconTextColor = color;
    }

    public void setIconTextSize(int size) {
        iconTextSize = size;
    }
}
