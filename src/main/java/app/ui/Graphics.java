package app.ui;

import android.graphics.Canvas;

/**
 * The drawing context GameCanvas hands to onPaint for one frame.
 */
public class Graphics extends GraphicsWrapper {
    public Graphics(Canvas c) {
        super(c);
    }
}
