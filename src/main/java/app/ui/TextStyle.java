/*
 * Wraps a Paint set up from a style and a size level: the style's bold bit turns on fake bold, and
 * size levels 8, 0 and 16 give 16, 20 and 24 px text, while other levels keep the default; family
 * is only stored.
 */
package app.ui;

import android.graphics.Paint;

public class TextStyle {
    public Paint paint = new Paint();
    int family, style, sizeLevel;

    public static TextStyle create(int family, int style, int sizeLevel) {
        TextStyle t = new TextStyle();
        t.family = family;
        t.style = style;
        t.sizeLevel = sizeLevel;
        // Bit 1 of the style marks bold text
        if ((style & 1) != 0) t.paint.setFakeBoldText(true);
        if (sizeLevel == 8) t.paint.setTextSize(16);
        else if (sizeLevel == 0) t.paint.setTextSize(20);
        else if (sizeLevel == 16) t.paint.setTextSize(24);
        return t;
    }

    /**
     * Ascent is negative, so descent - ascent is the full line height, truncated.
     */
    public int getLineHeight() {
        Paint.FontMetrics f = paint.getFontMetrics();
        return (int) (f.descent - f.ascent);
    }

    public int measureWidth(String s) {
        return (int) paint.measureText(s);
    }
}
