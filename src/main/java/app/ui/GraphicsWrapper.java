package app.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import app.core.AppGlobals;
import app.platform.ui.FrameImage;

/**
 * MIDP-style drawing over an Android Canvas. Coordinates are 240 x 320 game pixels; every call
 * scales them by AppGlobals.getScaleX/Y and applies the current clip inside its own save/restore,
 * so the canvas's state is unchanged between calls.
 */
public class GraphicsWrapper {
    // MIDP anchors
    private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;

    // Rows {a, b, c, d, e, f} per MIDP transform 0..7: the region's point (u, v) lands at
    // (a*u + b*v + c*dw, d*u + e*v + f*dh) inside the drawn dw x dh rectangle.
    private static final int[][] TRANSFORMS = {
            {1, 0, 0, 0, 1, 0},     // NONE
            {1, 0, 0, 0, -1, 1},    // MIRROR_ROT180: flipped vertically
            {-1, 0, 1, 0, 1, 0},    // MIRROR
            {-1, 0, 1, 0, -1, 1},   // ROT180
            {0, 1, 0, 1, 0, 0},     // MIRROR_ROT270: transposed
            {0, -1, 1, 1, 0, 0},    // ROT90
            {0, 1, 0, -1, 0, 1},    // ROT270
            {0, -1, 1, -1, 0, 1},   // MIRROR_ROT90
    };

    private final Canvas canvas;
    private final float scaleX, scaleY;
    private final Paint paint = new Paint();
    private Paint textPaint = new Paint();
    private final Matrix matrix = new Matrix();
    private int color = 0xff000000;
    private boolean clipped;
    private int clipX, clipY, clipW, clipH;

    public GraphicsWrapper(Canvas c) {
        canvas = c;
        scaleX = AppGlobals.getScaleX();
        scaleY = AppGlobals.getScaleY();
        paint.setColor(color);
    }

    private void begin() {
        canvas.save();
        canvas.scale(scaleX, scaleY);
        if (clipped) canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
    }

    private void end() {
        canvas.restore();
    }

    /** Takes 0xRRGGBB; any alpha bits are ignored and the colour is opaque. */
    public void setColor(int rgb) {
        color = 0xff000000 | rgb;
        paint.setColor(color);
    }

    public void setFont(TextStyle font) {
        textPaint = font.paint;
    }

    /** Replaces the clip (it does not intersect with the previous one). */
    public void setClip(int x, int y, int w, int h) {
        clipped = true;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void fillRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        begin();
        canvas.drawRect(x, y, x + w, y + h, paint);
        end();
    }

    /** Outline covering w + 1 by h + 1 pixels, as in MIDP. */
    public void drawRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        begin();
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
        end();
    }

    /** One game pixel wide, both ends included; a zero-length line plots one pixel. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            fillRect(x1, y1, 1, 1);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        begin();
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        end();
    }

    /** MIDP angles: degrees counter-clockwise from 3 o'clock. */
    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        paint.setStyle(Paint.Style.FILL);
        begin();
        canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, true, paint);
        end();
    }

    public void drawString(String s, int x, int y, int anchor) {
        textPaint.setColor(color);
        float left = x;
        float width = textPaint.measureText(s);
        if ((anchor & RIGHT) != 0) left -= width;
        else if ((anchor & HCENTER) != 0) left -= width / 2;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float base = y - fm.ascent; // TOP
        if ((anchor & BOTTOM) != 0) base = y - fm.descent;
        else if ((anchor & BASELINE) != 0) base = y;
        begin();
        canvas.drawText(s, left, base, textPaint);
        end();
    }

    public void drawSubstring(String s, int off, int len, int x, int y, int anchor) {
        drawString(s.substring(off, off + len), x, y, anchor);
    }

    public void drawImage(FrameImage img, int x, int y, int anchor) {
        int w = img.bitmap.getWidth(), h = img.bitmap.getHeight();
        begin();
        canvas.drawBitmap(img.bitmap, anchorX(x, w, anchor), anchorY(y, h, anchor), null);
        end();
    }

    /**
     * Draws the w x h region at (sx, sy) of src turned by a MIDP transform (0..7); transforms 4 to
     * 7 swap the drawn width and height. The anchor applies to the turned region.
     */
    public void drawRegion(GameImage src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        int dw = transform >= 4 ? h : w, dh = transform >= 4 ? w : h;
        x = anchorX(x, dw, anchor);
        y = anchorY(y, dh, anchor);
        int[] t = TRANSFORMS[transform];
        matrix.setValues(new float[]{
                t[0], t[1], x + t[2] * dw - t[0] * sx - t[1] * sy,
                t[3], t[4], y + t[5] * dh - t[3] * sx - t[4] * sy,
                0, 0, 1});
        begin();
        canvas.clipRect(x, y, x + dw, y + dh);
        canvas.drawBitmap(src.bitmap, matrix, null);
        end();
    }

    private static int anchorX(int x, int w, int anchor) {
        if ((anchor & RIGHT) != 0) return x - w;
        if ((anchor & HCENTER) != 0) return x - w / 2;
        return x;
    }

    private static int anchorY(int y, int h, int anchor) {
        if ((anchor & BOTTOM) != 0) return y - h;
        if ((anchor & VCENTER) != 0) return y - h / 2;
        return y;
    }
}
