package cn.talderel.appfont;

/**
 * IconView's layout attributes (res/values/attrs.xml). The ids are listed by hand in the index
 * order IconView reads them: 0 text, 1 text size, 2 text colour, 3 background, 4 shape, 5 corner
 * radius, 6 src and 7 alpha.
 */
public final class AppFontAttrs {
    public static final class styleable {
        public static final int[] IconView = {
                R.attr.iconText,
                R.attr.iconTextSize,
                R.attr.iconTextColor,
                R.attr.iconBackground,
                R.attr.iconShape,
                R.attr.iconCornerRadius,
                R.attr.iconSrc,
                R.attr.iconAlpha
        };
    }
}
