package app.ui;

import android.graphics.Bitmap;

/**
 * An image the game draws, backed by an Android bitmap.
 */
public class GameImage {
    public Bitmap bitmap;

    public GameImage(Bitmap b) {
        bitmap = b;
    }
}
