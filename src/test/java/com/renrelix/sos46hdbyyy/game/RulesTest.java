/*
 * Checks, under Robolectric, the low-level rules the game relies on. It covers box overlap, the
 * angle tables, the record store, key latching, clipped and mirrored drawing, and that the bundled
 * animation data points only at frames and image regions that exist. Tests that touch the store,
 * the drawing scale or the assets first set AppGlobals.activity (and assets) from a Robolectric
 * activity.
 */
package com.renrelix.sos46hdbyyy.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.core.AppGlobals;
import app.ui.Graphics;
import app.ui.GameImage;
import com.renrelix.sos46hdbyyy.engine.GameUtil;
import com.renrelix.sos46hdbyyy.engine.KeyState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: boxes, angles, the save store, key latching, drawing, the data. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() {
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 5, 5, 20, 20));
        // A zeroed, inactive box overlaps nothing, even a box around the origin.
        assertFalse(GameUtil.rectsOverlap(0, 0, 0, 0, -10, -10, 10, 10));
        // Boxes that only touch do not overlap.
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 20, 10));
    }

    @Test
    public void anglesAreDegreesScaledBy256() {
        // One full unit is 256: sin(90) is 256 and sin(-90) is -256. cos(-540) gives -256 because
        // -540 wraps to -180, which shows angles past a full turn are reduced.
        assertEquals(256, GameUtil.sin(90));
        assertEquals(-256, GameUtil.sin(-90));
        assertEquals(-256, GameUtil.cos(-540));
    }

    @Test
    public void storeIsNewOnceAndKeepsRecordsFromOne() {
        AppGlobals.activity = Robolectric.buildActivity(Activity.class).get();
        // A fresh store reads the marker as 1; after close it reads 0, so the first read leaves
        // the marker behind.
        assertEquals(1, GameUtil.readMarker("BS001", 57));
        GameUtil.writeByte((byte) -3, 1);
        GameUtil.writeInt(4242, 57);
        // Closing before reading back shows the written records outlast the open store, while a
        // record never written (2) reads as 0.
        GameUtil.closeStore();
        assertEquals(0, GameUtil.readMarker("BS001", 57));
        assertEquals(-3, GameUtil.readByte(1));
        assertEquals(4242, GameUtil.readInt(57));
        assertEquals(0, GameUtil.readInt(2));
        // Closes again so no later test finds the store open.
        GameUtil.closeStore();
    }

    @Test
    public void latchSeparatesNewPressesFromHeldKeys() {
        // Key state is static, so pending presses from other tests are cleared first.
        KeyState.clearPending();
        KeyState.press(-5);
        KeyState.latch();
        // The press of code -5 shows up under mask 262176; wasHeld is true only on the first latch
        // after the press.
        assertTrue(KeyState.wasHeld(262176));
        assertTrue(KeyState.isDown(262176));
        KeyState.latch();
        assertFalse(KeyState.wasHeld(262176));
        assertTrue(KeyState.isDown(262176));
        // A release takes effect only at the next latch.
        KeyState.release(-5);
        KeyState.latch();
        assertFalse(KeyState.isDown(262176));
    }

    @Test
    public void clipIsReplacedAndMirrorTurnsTheRegion() {
        AppGlobals.activity = Robolectric.buildActivity(Activity.class).get();
        Bitmap view = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(view));
        float s = AppGlobals.getScaleX();
        g.setClip(0, 0, 10, 10);
        // The second clip replaces the first: as an intersection, nothing would be painted, but
        // (105,105) turns red while (2,2) stays empty.
        g.setClip(100, 100, 10, 10);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 240, 320);
        assertEquals(0, view.getPixel(2, 2));
        // Game coordinates are multiplied by getScaleX to reach bitmap pixels; the colour without
        // alpha is painted opaque.
        assertEquals(0xffff0000, view.getPixel((int) (105 * s), (int) (105 * s)));

        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, 0xff00ff00);
        src.setPixel(1, 0, 0xff0000ff);
        g.setClip(0, 0, 240, 320);
        // Transform 2 draws the 2×1 source flipped left to right, so blue lands at game x 20 and
        // green at 21; the .5 samples each pixel's centre.
        g.drawRegion(new GameImage(src), 0, 0, 2, 1, 2, 20, 20, 20);
        assertEquals(0xff0000ff, view.getPixel((int) (20.5f * s), (int) (20.5f * s)));
        assertEquals(0xff00ff00, view.getPixel((int) (21.5f * s), (int) (20.5f * s)));
    }

    @Test
    public void everyAnimationFrameExistsInItsCharactersData() {
        AppGlobals.activity = Robolectric.buildActivity(Activity.class).get();
        AppGlobals.assets = AppGlobals.activity.getAssets();
        int[] frames = {65, 66, 50, 50, 53};
        int[] regions = {95, 86, 76, 92, 108};
        for (int c = 0; c < 5; c++) {
            int[][][] data = GameUtil.loadFrameSet(frames[c], 4, "/datas/" + c + ".fl", "/datas/" + c + ".frm");
            int[][] table = GameUtil.loadImageSet(regions[c], 5, "/datas/" + c + ".mou");
            // The first byte of every animation step must be a frame index below that character's
            // frame count.
            for (byte[][] state : GameConstants.CHARACTER_ANIMATIONS[c])
                for (byte[] step : state)
                    assertTrue(step[0] < frames[c]);
            // Each frame has at least two rows, and every row from index 2 starts with an index
            // into the image table.
            for (int[][] frame : data) {
                assertTrue(frame.length >= 2);
                for (int r = 2; r < frame.length; r++)
                    assertTrue(frame[r][0] < table.length);
            }
        }
    }
}
