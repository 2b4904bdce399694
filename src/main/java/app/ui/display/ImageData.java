package app.ui.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.platform.ui.FrameImage;

/**
 * An image decoded from encoded bytes, like MIDP Image.createImage(byte[], int, int).
 */
public class ImageData extends FrameImage {
    public ImageData(Bitmap b) {
        super(b);
    }

    /** Returns null when the bytes are not a decodable image. */
    public static ImageData decode(byte[] b, int off, int len) {
        Bitmap bm = BitmapFactory.decodeByteArray(b, off, len);
        return bm == null ? null : new ImageData(bm);
    }

    public int width() {
        return bitmap.getWidth();
    }

    public int height() {
        return bitmap.getHeight();
    }
}
