package app.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

import app.media.control.VolumeController;

/**
 * MIDP-style player over android.media.MediaPlayer, fed from the bytes of one sound file. States:
 * 0 closed, 100 unrealized, 200 realized, 300 prefetched, 400 started.
 */
public class AudioPlayer {
    private final byte[] data;
    private final MediaPlayer player = new MediaPlayer();
    private final VolumeController volume = new VolumeController(player);
    private volatile int state = 100;

    AudioPlayer(byte[] data) {
        this.data = data;
        // Playback that ends on its own (no looping) returns to prefetched, as in MIDP.
        player.setOnCompletionListener(p -> state = 300);
    }

    public void realize() throws IOException {
        if (state == 100) {
            player.setDataSource(new MediaDataSource() {
                public int readAt(long pos, byte[] buf, int off, int size) {
                    if (pos >= data.length) return -1;
                    int n = Math.min(size, data.length - (int) pos);
                    System.arraycopy(data, (int) pos, buf, off, n);
                    return n;
                }

                public long getSize() {
                    return data.length;
                }

                public void close() {
                }
            });
            state = 200;
        }
    }

    public void prefetch() throws IOException {
        realize();
        if (state == 200) {
            player.prepare();
            state = 300;
        }
    }

    public void start() throws IOException {
        prefetch();
        if (state == 300) {
            player.start();
            state = 400;
        }
    }

    /** Pauses; start() continues from here. */
    public void stop() {
        if (state == 400) {
            player.pause();
            state = 300;
        }
    }

    public void close() {
        if (state != 0) {
            player.release();
            state = 0;
        }
    }

    /** -1 loops forever; any other count plays once. */
    public void setLoopCount(int count) {
        player.setLooping(count == -1);
    }

    public int getState() {
        return state;
    }

    /** Only "VolumeControl" is used. */
    public Object getControl(String type) {
        return volume;
    }
}
