package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates players, like MIDP Manager.createPlayer(InputStream, String).
 */
public class MediaFactory {
    /** Reads the whole stream; the type is not checked (Android detects the format). */
    public static AudioPlayer createPlayer(InputStream in, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new AudioPlayer(out.toByteArray());
    }
}
