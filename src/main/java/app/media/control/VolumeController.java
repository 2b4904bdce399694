/*
 * Sets one MediaPlayer's left and right volume together from a level of 0 to 100.
 */
package app.media.control;

import android.media.MediaPlayer;

/**
 * MIDP-style volume control of one player.
 */
public class VolumeController {
    private final MediaPlayer player;

    public VolumeController(MediaPlayer player) {
        this.player = player;
    }

    /** level 0..100. */
    public void setLevel(int level) {
        // A level of 50 becomes 0.5 on both channels.
        player.setVolume(level / 100f, level / 100f);
    }
}
