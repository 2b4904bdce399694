package app.platform.ui;

import android.graphics.Bitmap;

import app.ui.GameImage;

/**
 * An image used as a sprite frame.
 */
public class FrameImage extends GameImage {
    public FrameImage(Bitmap b) {
        super(b);
    }
}
