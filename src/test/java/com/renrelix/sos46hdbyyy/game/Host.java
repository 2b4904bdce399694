package com.renrelix.sos46hdbyyy.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppGlobals;
import app.ui.GameCanvas;
import com.renrelix.sos46hdbyyy.engine.KeyState;
import com.renrelix.sos46hdbyyy.first;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part under Robolectric: launches first as Android would, creates the game's
 * surface, pumps the main looper while the game's own thread runs, and paints each shown frame
 * into a bitmap of the view's size.
 */
public class Host {
    public final ActivityController<first> controller;
    public final first activity;
    public final GameScreen screen;
    public final BattleScene game;
    public final SurfaceView surface;
    public final Bitmap frame;
    private final Canvas canvas;

    public Host() {
        stopPrevious();
        // Robolectric's MediaPlayer plays any source as a 10 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        controller = Robolectric.buildActivity(first.class).setup();
        activity = controller.get();
        screen = ((GameMidlet) first.canvas).engine;
        game = screen.game;
        surface = find(activity.getWindow().getDecorView());
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        frame = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
    }

    /** The app's statics outlive a test: the previous game's loop is stopped before a new start. */
    static void stopPrevious() {
        if (first.canvas != null) {
            ((GameMidlet) first.canvas).engine.stopLoop();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            first.canvas = null;
            AppGlobals.layout = null;
            AppGlobals.exitRequested = false;
        }
        KeyState.clearPending();
    }

    private static SurfaceView find(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SurfaceView s = find(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    /** Runs the app for ms of real time, painting what it shows. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs the app until the condition holds; fails after timeoutMs. */
    public void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
    }

    void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        screen.drawFrame(canvas);
    }

    /** Runs check while the game's thread waits at the end of a frame for the repaint lock, so
     *  it sees and changes the game between two frames, never in the middle of one. */
    public boolean betweenFrames(BooleanSupplier check) {
        Object lock;
        try {
            Field f = GameCanvas.class.getDeclaredField("repaintLock");
            f.setAccessible(true);
            lock = f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        long end = System.currentTimeMillis() + 5000;
        synchronized (lock) {
            while (!gameWaits()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("game loop not running");
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            return check.getAsBoolean();
        }
    }

    /** True while a thread is blocked where the game loop requests or awaits a repaint. */
    private static boolean gameWaits() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0
                    && t.getValue()[0].getMethodName().endsWith("Repaint"))
                return true;
        return false;
    }

    /** Presses and releases an Android key on the current activity, as a keypad would, held for
     *  about two game frames. */
    public void key(int keyCode) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run(250);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(150);
    }

    public void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Touches the view at (x, y) for about two game frames. On 800 x 480 the soft keys sit at
     *  (190, 450) and (610, 450), the direction panel's centre at (110, 345), OK at (690, 380). */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(250);
        touch(MotionEvent.ACTION_UP, x, y);
        run(150);
    }
}
