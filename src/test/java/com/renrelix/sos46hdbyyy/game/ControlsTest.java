package com.renrelix.sos46hdbyyy.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import app.core.AppGlobals;
import com.renrelix.sos46hdbyyy.engine.KeyState;
import com.renrelix.sos46hdbyyy.first;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Keys, touch controls, Back, the app's lifecycle and its music, each started as a user starts
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private Host host;
    private BattleScene game;
    private final List<MediaPlayer> players = new ArrayList<>();

    private void start() {
        if (host == null) host = new Host();
        game = host.game;
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        host.until(() -> game.phase == 21, 15000);
    }

    /** Sound on at the prompt, story skipped with DEL (the '0' key), title reached. */
    private void toTitle() {
        start();
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> game.phase == 7, 2000);
        host.key(KeyEvent.KEYCODE_DEL);
        host.until(() -> game.phase == 0, 3000);
    }

    /** Picks the title's training with ok, then both fighters; its CPU stands still, so the
     *  player's moves are not cut short by a hit. */
    private void toTraining(Runnable ok) {
        host.until(() -> !game.inCooldown, 1000);
        game.menuCursor = 4;
        ok.run();
        host.until(() -> game.phase == 6, 3000);
        ok.run();
        ok.run();
        host.until(() -> game.phase == 5 && game.roundState == 2, 30000);
    }

    /** Picks the title's quick versus with the centre key and waits for the fight. */
    private void toFight() {
        host.until(() -> !game.inCooldown, 1000);
        game.menuCursor = 0;
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> game.phase == 5 && game.roundState == 2, 30000);
    }

    private void down(int keyCode) {
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void up(int keyCode) {
        host.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Fires the surface's callbacks, as SurfaceView does when its window's surface comes or goes. */
    private void surface(boolean created) {
        for (SurfaceHolder.Callback c : shadowOf(host.surface).getFakeSurfaceHolder().getCallbacks())
            if (created) c.surfaceCreated(host.surface.getHolder());
            else c.surfaceDestroyed(host.surface.getHolder());
    }

    private static boolean yellow(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 180 && Color.blue(pixel) < 100;
    }

    @Test
    public void hardwareKeysMoveTitleCursorAndFighter() {
        toTitle();
        int[][] moves = {{KeyEvent.KEYCODE_DPAD_DOWN, 1}, {KeyEvent.KEYCODE_DPAD_UP, -1},
                {KeyEvent.KEYCODE_8, 1}, {KeyEvent.KEYCODE_2, -1}};
        for (int[] m : moves) {
            host.until(() -> !game.inCooldown, 1000);
            int want = (game.menuCursor + m[1] + 10) % 10;
            host.key(m[0]);
            host.until(() -> game.menuCursor == want, 1000);
        }
        // Star, pound and the volume keys arrive as the keypad's '*' (bit 11) and '#' (bit 10).
        int[][] codes = {{KeyEvent.KEYCODE_STAR, 1 << 11}, {KeyEvent.KEYCODE_VOLUME_DOWN, 1 << 11},
                {KeyEvent.KEYCODE_POUND, 1 << 10}, {KeyEvent.KEYCODE_VOLUME_UP, 1 << 10}};
        for (int[] c : codes) {
            down(c[0]);
            host.until(() -> KeyState.isDown(c[1]), 1000);
            up(c[0]);
            host.until(() -> !KeyState.isDown(c[1]), 1000);
        }
        toTraining(() -> host.key(KeyEvent.KEYCODE_DPAD_CENTER));
        Fighter f = game.leftFighter;
        int x = f.x;
        down(KeyEvent.KEYCODE_DPAD_LEFT);
        host.until(() -> f.state == 2, 2000);
        // The held key's repeats are no new presses: the fighter walks on and does not dash.
        host.controller.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1));
        host.until(() -> f.x < x - 10, 2000);
        assertEquals(2, f.state);
        up(KeyEvent.KEYCODE_DPAD_LEFT);
        int x2 = f.x;
        down(KeyEvent.KEYCODE_6);
        host.until(() -> f.x > x2 + 10, 2000);
        up(KeyEvent.KEYCODE_6);
        host.until(() -> f.state == 0, 2000);
        down(KeyEvent.KEYCODE_7);
        host.until(() -> f.state == 11, 1000);
        up(KeyEvent.KEYCODE_7);
    }

    @Test
    public void touchControlsPressHoldAndRelease() {
        start();
        host.tap(190, 450);                                  // soft-left: sound on
        host.until(() -> game.phase == 7, 2000);
        host.tap(690, 326);                                  // keypad '0': skips the story
        host.until(() -> game.phase == 0, 3000);
        toTraining(() -> host.tap(690, 380));                // centre key

        Fighter f = game.leftFighter;
        int x = f.x;
        host.touch(MotionEvent.ACTION_DOWN, 150, 345);       // right arm of the direction panel
        host.until(() -> f.x > x + 10 && yellow(host.frame.getPixel(150, 345)), 2000);
        int x2 = f.x;
        host.touch(MotionEvent.ACTION_MOVE, 152, 347);
        host.run(300);
        host.touch(MotionEvent.ACTION_MOVE, 154, 343);
        host.until(() -> f.x > x2 + 10, 2000);
        assertTrue(yellow(host.frame.getPixel(150, 345)));
        host.touch(MotionEvent.ACTION_MOVE, 70, 345);        // slides onto the left arm
        int x3 = f.x;
        host.until(() -> f.x < x3 - 10 && yellow(host.frame.getPixel(70, 345))
                && !yellow(host.frame.getPixel(150, 345)), 2000);
        int before = host.frame.getPixel(70, 345);
        host.touch(MotionEvent.ACTION_UP, 70, 345);
        host.step();
        assertNotEquals(before, host.frame.getPixel(70, 345));   // the flash
        host.until(() -> f.state == 0 && !yellow(host.frame.getPixel(70, 345)), 2000);

        host.touch(MotionEvent.ACTION_DOWN, 400, 240);       // the game picture is no control
        host.run(300);
        assertFalse(KeyState.isDown(-1) || KeyState.wasHeld(-1));
        host.touch(MotionEvent.ACTION_UP, 400, 240);
    }

    @Test
    public void backAsksBeforeExit() {
        toTitle();
        host.key(KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("否", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(200);
        assertFalse(dialog.isShowing());
        assertFalse(host.activity.isFinishing());
        host.until(() -> !game.inCooldown, 1000);
        int want = (game.menuCursor + 1) % 10;
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.until(() -> game.menuCursor == want, 1000);

        host.key(KeyEvent.KEYCODE_BACK);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(dialog, again);
        assertEquals("是", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertTrue(AppGlobals.exitRequested);
        assertTrue(host.activity.isFinishing());
    }

    /** Stopped, a device hides the activity's window and its surface goes away. */
    private void hide() {
        host.controller.pause().stop();
        host.activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        surface(false);
    }

    /** Back in front: the window shows again, then the surface comes back. */
    private void show() {
        host.controller.restart().resume().visible();
        host.run(100);
        surface(true);
    }

    @Test
    public void backgroundPausesFightAndMusicAndRecreateShowsSameScreen() {
        // Hidden late in the splash and shown again while the art loads, the app still loads it all.
        host = new Host();
        host.until(() -> host.game.phase > 2 || host.game.phase == 2 && host.game.frameCounter > 15, 15000);
        hide();
        host.until(() -> host.game.phase != 2, 3000);
        show();
        toTitle();
        assertNotNull(host.screen.uiImages);
        toFight();
        hide();
        host.until(() -> host.screen.isPaused() && game.phase == 10 && !playing(), 2000);
        show();
        host.until(() -> !host.screen.isPaused() && playing(), 2000);
        host.tap(610, 450);                                  // soft-right leaves the pause
        host.until(() -> game.phase == 5, 2000);

        // Rotation: a new activity takes over the same game screen; its fight waits paused, as after
        // any hide.
        first old = host.activity;
        surface(false);
        host.controller.recreate();
        host.run(100);
        surface(true);
        first now = host.controller.get();
        assertNotEquals(old, now);
        assertSame(now.getWindow().getDecorView(), host.surface.getRootView());
        host.until(() -> !host.screen.isPaused() && playing() && game.phase == 10, 2000);
        host.tap(610, 450);
        host.until(() -> game.phase == 5, 2000);
        int clock = game.timeLeft;
        host.until(() -> game.timeLeft < clock, 2500);
        // Keys reach the game on the new activity: the d-pad and '5' take the pause menu's main
        // menu item, and '8' turns the title ring.
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> game.phase == 9, 2000);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.until(() -> game.pauseIndex == 3, 2000);
        host.key(KeyEvent.KEYCODE_5);
        host.until(() -> game.phase == 0 && !game.inCooldown, 3000);
        host.key(KeyEvent.KEYCODE_8);
        host.until(() -> game.menuCursor == 1, 2000);
    }

    private boolean playing() {
        return !players.isEmpty() && players.get(players.size() - 1).isPlaying();
    }

    @Test
    public void musicFollowsScreenAndSettings() {
        start();
        host.tap(610, 450);                                  // soft-right: no sound
        host.until(() -> game.phase == 7, 2000);
        host.run(500);
        for (MediaPlayer p : players) assertFalse(p.isPlaying());
        host.key(KeyEvent.KEYCODE_DEL);
        host.until(() -> game.phase == 0, 3000);

        host.until(() -> !game.inCooldown, 1000);
        game.menuCursor = 7;                                 // settings
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.until(() -> game.phase == 4, 1000);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.until(this::playing, 1000);
        MediaPlayer title = players.get(players.size() - 1);
        assertEquals("/datas/05.mid", game.soundPlayer.fileName);
        assertTrue(title.isLooping());
        assertEquals(0.5f, shadowOf(title).getLeftVolume(), 0.001f);
        host.key(KeyEvent.KEYCODE_MENU);
        host.until(() -> game.phase == 0, 3000);
        assertTrue(title.isPlaying());

        toFight();
        host.until(this::playing, 1000);
        MediaPlayer fight = players.get(players.size() - 1);
        assertNotEquals(title, fight);
        assertEquals("/datas/0" + game.rightFighter.characterId + ".mid", game.soundPlayer.fileName);
        assertTrue(fight.isLooping());
        assertEquals(0.5f, shadowOf(fight).getLeftVolume(), 0.001f);
    }
}
