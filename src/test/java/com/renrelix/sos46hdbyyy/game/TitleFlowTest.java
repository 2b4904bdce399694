/*
 * Plays the game through a Host from a fresh start, feeding keys and taps and running frames until
 * the game's phase reaches a target, then checking phases, game fields, audio state and painted
 * pixels. The helpers chain: toPrompt makes a new Host and waits for phase 21, toTitle taps the
 * right soft key to reach phase 7 and skips with key 0 to phase 0, and toPauseMenu starts a fight
 * and reaches phase 9. Pixel checks map 240 x 320 game coordinates onto the host's frame. Audio is
 * read by reflection through the private player fields of soundPlayer.
 */
package com.renrelix.sos46hdbyyy.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.core.AppGlobals;
import app.media.AudioPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, the sound prompt, the story intro, the title ring with its demo, and the help,
 * settings, about and exit screens, each played from the start as a player does.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleFlowTest {
    /**
     * A tap position in view pixels, not game coordinates; a tap here acts as the right soft key
     * on each screen these tests use.
     */
    private static final int SOFT_RIGHT_X = 610, SOFT_Y = 450;
    /** The colour of the game's yellow texts. */
    private static final int TEXT = 16776089;
    /**
     * Replaced by each new Host, so every test starts from a fresh start.
     */
    private Host host;

    @Test
    public void startShowsPanelSplashLoadingAndSoundPrompt() {
        List<View> added = new ArrayList<>();
        // Stops a Host left over from an earlier test before this one installs its own layout.
        Host.stopPrevious();
        // Records every child as it is added, so views that are later removed can still be
        // checked.
        AppGlobals.layout = new AbsoluteLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public void onViewAdded(View child) {
                added.add(child);
            }
        };
        host = new Host();
        // The panel goes up first while the activity starts, and the game's screen replaces it.
        TextView panel = (TextView) added.get(0);
        assertEquals(AppGlobals.lookupString("r^5ts4af"), panel.getText().toString());
        // Two views were added but one remains, so the panel was taken away when the game's screen
        // went up.
        assertEquals(2, added.size());
        assertEquals(1, AppGlobals.layout.getChildCount());
        assertFalse(AppGlobals.layout.getChildAt(0) == panel);

        List<Integer> phases = new ArrayList<>();
        int[] percent = {0};
        // Records each distinct phase in order and the highest loading percentage seen in phase 3,
        // for example frameCounter 50 of a 100-long attackScript gives 50.
        host.until(() -> {
            int p = host.game.phase;
            if (phases.isEmpty() || phases.get(phases.size() - 1) != p) phases.add(p);
            if (p == 3)
                percent[0] = Math.max(percent[0], host.game.frameCounter * 100 / host.game.attackScript.length);
            return p == 21;
        }, 15000);
        // Start goes 2, 3, 21 with no other phase between.
        assertEquals(Arrays.asList(2, 3, 21), phases);
        assertEquals(100, percent[0]);
        host.run(300);
        assertTrue(shows(TEXT, 40, 140, 160, 22));
    }

    @Test
    public void soundPromptTurnsTheTitleMusicOnOrLeavesItOff() {
        toPrompt();
        // MENU answers the prompt by turning music on; the right soft key, below, leaves it off.
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> host.game.phase == 7, 2000);
        // Waits until the AudioPlayer reports state 400.
        host.until(() -> audio() != null && audio().getState() == 400, 2000);
        assertEquals(2, host.game.soundPlayer.volume);
        assertEquals("/datas/05.mid", host.game.soundPlayer.fileName);
        assertTrue(media().isPlaying());
        // The player's volume is volume / 4: 2 gives 0.5, and the settings test shows 1 giving
        // 0.25 and 3 giving 0.75.
        assertEquals(0.5f, shadowOf(media()).getLeftVolume(), 0.001f);

        toPrompt();
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        host.until(() -> host.game.phase == 7, 2000);
        host.run(500);
        assertEquals(0, host.game.soundPlayer.volume);
        // With the sound left off, no AudioPlayer is created.
        assertNull(audio());
    }

    @Test
    public void storyIntroPlaysItsPagesToTheTitleOrIsSkipped() {
        toPrompt();
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        // Pages show from frame 40, one every 40 frames, each for 30 frames.
        boolean[] pages = new boolean[5];
        host.until(() -> {
            int f = host.game.frameCounter;
            // Sampling starts 6 frames into the first page and stops 2 frames before each page
            // ends. (f - 40) / 40 gives the page index: f = 46 is page 0 and f = 229 is page 4.
            if (host.game.phase == 7 && f >= 46 && f < 230 && (f - 40) % 40 < 28 && shows(TEXT, 0, 136, 240, 74))
                pages[(f - 40) / 40] = true;
            return host.game.phase == 0;
        }, 60000);
        assertArrayEquals(new boolean[] {true, true, true, true, true}, pages);

        toPrompt();
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        host.until(() -> host.game.phase == 7, 2000);
        // Key 0 skips the intro straight to the title.
        host.key(KeyEvent.KEYCODE_0);
        host.until(() -> host.game.phase == 0, 2000);
    }

    @Test
    public void titleRingTurnsWithLabelsAndIdleStartsTheDemo() {
        toTitle();
        // The labels are captured at the three ring slots before any turn, so they can be compared
        // after turning back.
        int[] top = label(50), middle = label(90), bottom = label(130);
        // DOWN and 8 each step the cursor forward; UP and 2 step it back.
        turn(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, host.game.menuCursor);
        turn(KeyEvent.KEYCODE_8);
        assertEquals(2, host.game.menuCursor);
        // Item 1 moved from the bottom slot to the top one.
        assertArrayEquals(bottom, label(50));
        turn(KeyEvent.KEYCODE_DPAD_UP);
        turn(KeyEvent.KEYCODE_2);
        assertEquals(0, host.game.menuCursor);
        assertArrayEquals(top, label(50));
        assertArrayEquals(middle, label(90));
        assertArrayEquals(bottom, label(130));
        // Past the first item the ring wraps to the last.
        turn(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(9, host.game.menuCursor);

        // The demo must start only after more than 8 seconds of real time without input; it passes
        // through phase 8, subPhase 5, before the fight in phase 5.
        long idleFrom = System.currentTimeMillis();
        host.until(() -> host.game.phase == 8, 25000);
        assertTrue(System.currentTimeMillis() - idleFrom > 8000);
        assertEquals(5, host.game.subPhase);
        host.until(() -> host.game.phase == 5, 10000);
        assertTrue(host.game.leftFighter.characterId >= 0 && host.game.leftFighter.characterId < 5);
        assertTrue(host.game.rightFighter.characterId >= 0 && host.game.rightFighter.characterId < 5);
        // Key 0 leaves the demo for the title.
        host.key(KeyEvent.KEYCODE_0);
        host.until(() -> host.game.phase == 0, 3000);
    }

    @Test
    public void helpTurnsPagesAndReturnsToTitleOrPauseMenu() {
        toTitle();
        turnTo(6);
        // Item 6 is the help; DOWN and UP change optionIndex and the painted page.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> host.game.phase == 11, 1000);
        int[] page0 = picture();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, host.game.optionIndex);
        assertFalse(Arrays.equals(page0, picture()));
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, host.game.optionIndex);
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        host.until(() -> host.game.phase == 0, 2000);

        toPauseMenu();
        // In the pause menu one step down and key 5 open the help; back then returns to the pause
        // menu (9), not the title.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_5);
        host.until(() -> host.game.phase == 11, 1000);
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        host.until(() -> host.game.phase == 9, 1000);
    }

    @Test
    public void settingsChangeVolumeBarsAndMusicAndReturn() {
        toTitle();
        turnTo(7);
        // Item 7 is the settings, opened by key 5.
        host.key(KeyEvent.KEYCODE_5);
        host.until(() -> host.game.phase == 4, 1000);
        // Raising the volume from 0 to 1 is what creates the AudioPlayer, so the test waits for
        // it.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.until(() -> audio() != null && audio().getState() == 400, 2000);
        assertEquals(1, host.game.soundPlayer.volume);
        assertEquals(0.25f, shadowOf(media()).getLeftVolume(), 0.001f);
        for (int i = 0; i < 4; i++) host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The fifth step right stays at the top.
        assertEquals(4, host.game.soundPlayer.volume);
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(3, host.game.soundPlayer.volume);
        assertEquals(0.75f, shadowOf(media()).getLeftVolume(), 0.001f);
        assertEquals(3, litBars());
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> host.game.phase == 0, 2000);

        // toPauseMenu keeps the same Host, so the volume set above (3) carries over, and one step
        // left gives 2.
        toPauseMenu();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_5);
        host.until(() -> host.game.phase == 4, 1000);
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, host.game.soundPlayer.volume);
        assertEquals(2, litBars());
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> host.game.phase == 9, 1000);
    }

    @Test
    public void aboutShowsAndReturns() {
        toTitle();
        turnTo(8);
        // MENU also selects: item 8 opens the about screen, phase 23.
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> host.game.phase == 23, 1000);
        host.run(300);
        assertTrue(shows(TEXT, 30, 50, 120, 140));
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        host.until(() -> host.game.phase == 0, 2000);
    }

    @Test
    public void exitStopsTheLoopAndFinishesTheApp() {
        toTitle();
        turnTo(9);
        try {
            // This view position is the control on the exit screen that finishes the activity.
            host.tap(690, 380);
            host.until(() -> host.activity.isFinishing(), 2000);
            assertTrue(AppGlobals.exitRequested);
            // idleTimer stays the same while more time runs, which shows the game loop has
            // stopped.
            int idle = host.game.idleTimer;
            host.run(500);
            assertEquals(idle, host.game.idleTimer);
        } finally {
            // first.onDestroy would end the process while this is set.
            AppGlobals.exitRequested = false;
        }
    }

    private void toPrompt() {
        host = new Host();
        host.until(() -> host.game.phase == 21, 15000);
    }

    /** Leaves the sound off and skips the story intro. */
    private void toTitle() {
        toPrompt();
        host.tap(SOFT_RIGHT_X, SOFT_Y);
        host.until(() -> host.game.phase == 7, 2000);
        host.key(KeyEvent.KEYCODE_0);
        host.until(() -> host.game.phase == 0, 3000);
    }

    /** Starts a quick fight from the title and opens the pause menu. */
    private void toPauseMenu() {
        // The title ignores selection during a ring turn, so the test waits for the cooldown to
        // end before pressing CENTER.
        host.until(() -> !host.game.inCooldown, 1000);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> host.game.phase == 5, 12000);
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> host.game.phase == 9, 1000);
    }

    /** One step of the ring; it takes new steps again once the turn has settled. */
    private void turn(int keyCode) {
        // Waiting before and after the key, plus 300 more, lets the ring finish redrawing before
        // labels are sampled.
        host.until(() -> !host.game.inCooldown, 1000);
        host.key(keyCode);
        host.until(() -> !host.game.inCooldown, 1000);
        host.run(300);
    }

    private void turnTo(int item) {
        while (host.game.menuCursor != item) turn(KeyEvent.KEYCODE_DPAD_UP);
    }

    /** The label of the ring slot at game y dy. */
    private int[] label(int dy) {
        return pixels(90, dy + 86, 60, 16);
    }

    private int[] picture() {
        return pixels(0, 0, 240, 320);
    }

    private int litBars() {
        int lit = 0;
        for (int i = 0; i < 4; i++)
            if ((pixels(i * 14 + 88, 157, 1, 1)[0] & 0xFFFFFF) == 3329215) lit++;
        return lit;
    }

    private boolean shows(int rgb, int x, int y, int w, int h) {
        for (int p : pixels(x, y, w, h))
            if ((p & 0xFFFFFF) == rgb) return true;
        return false;
    }

    /** The painted pixels of a rectangle in the 240 x 320 game's coordinates. */
    private int[] pixels(int x, int y, int w, int h) {
        // The game is scaled to fill the frame's height and centred across its width; for an 800 x
        // 480 frame the scale is 1.5, the game is 360 wide and x starts at 220 + x * 1.5.
        float scale = host.frame.getHeight() / 320f;
        int left = Math.round((host.frame.getWidth() - 240 * scale) / 2 + x * scale);
        int top = Math.round(y * scale), width = Math.round(w * scale), height = Math.round(h * scale);
        int[] out = new int[width * height];
        // The row stride equals width, so out holds the rectangle row after row with no gaps.
        host.frame.getPixels(out, 0, width, left, top, width, height);
        return out;
    }

    private AudioPlayer audio() {
        // Reads the private field player of soundPlayer; it stays null until sound is turned on.
        return (AudioPlayer) field(host.game.soundPlayer, "player");
    }

    private MediaPlayer media() {
        return (MediaPlayer) field(audio(), "player");
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses; any
            // reflection failure becomes an AssertionError so the test fails.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
