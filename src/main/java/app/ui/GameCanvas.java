/*
 * Runs a game screen on a GameSurface, mapping Android keys to phone-style codes and turning
 * touches on on-screen controls (a direction panel, two soft keys, an OK icon and a keypad placed
 * around the scaled game area) into key down, repeat and up events. requestRepaint marks the
 * canvas dirty and arms RepaintHandler, whose message leads through repaintIfVisible and
 * renderToSurface to paintFrame, where the subclass draws via onPaint. paintFrame also recomputes
 * the static control positions that drawControls and handleTouch read, so hit tests match the
 * screen only once a frame has painted. Key events, visibility changes and handler messages each
 * run at most one task from ScreenManager.pendingTasks.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppGlobals;

public abstract class GameCanvas extends Screen implements CanvasCallbacks {

    /**
     * Digit codes equal the digits' character codes, so KEY_NUM0 is '0' (48) and KEY_NUM9 is '9'
     * (57), like KEY_STAR and KEY_POUND.
     */
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = '*';
    public static final int KEY_POUND = '#';
    /**
     * Soft keys use negative codes, like the -1 to -5 direction codes from mapKeyCode, so they
     * never clash with character codes.
     */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_0 = KEY_NUM0;
    private static final int KEY_1 = KEY_NUM1;
    private static final int KEY_2 = KEY_NUM2;
    private static final int KEY_3 = KEY_NUM3;
    private static final int KEY_4 = KEY_NUM4;
    private static final int KEY_5 = KEY_NUM5;
    private static final int KEY_6 = KEY_NUM6;
    private static final int KEY_7 = KEY_NUM7;
    private static final int KEY_8 = KEY_NUM8;
    private static final int KEY_9 = KEY_NUM9;
    private static final int KEY_HASH = KEY_POUND;

    /**
     * These are static, so all instances share them: paintFrame rewrites these positions from
     * bitmap sizes on each redrawn frame, and drawControls and handleTouch read them; offsetX and
     * offsetY locate the game area's top-left corner on the view.
     */
    static int softKeyWidth, softKeyHeight, okWidth, okHeight, leftIcon_x, leftIcon_y, rightIcon_x, rightIcon_y, keypadX, keypadY, okX, okY, offsetX = 0, offsetY = 0;
    /**
     * The 120 px panel size holds only until the first redrawn frame takes the dpadCenter bitmap's
     * size. Keypad records below are 4 ints and side-icon records 6, so loops step by those
     * counts.
     */
    static int dpadWidth = 120, dpadHeight = 120, dpadX = 0, dpadOffset = 0, dpadY = 0;
    // Keypad layout: x, y, key code, key code per button
    static int[] keypadLayout = {
            -48, 0, KEY_NUM1, KEY_NUM1,
            -15, 0, KEY_NUM2, KEY_NUM2,
            18, 0, KEY_NUM3, KEY_NUM3,

            -48, 32, KEY_NUM4, KEY_NUM4,
            -15, 32, KEY_NUM5, KEY_NUM5,
            18, 32, KEY_NUM6, KEY_NUM6,

            -48, 64, KEY_NUM7, KEY_NUM7,
            -15, 64, KEY_NUM8, KEY_NUM8,
            18, 64, KEY_NUM9, KEY_NUM9,


            -48, 96, KEY_STAR, KEY_STAR,
            -15, 96, KEY_NUM0, KEY_NUM0,
            18, 96, KEY_POUND, KEY_POUND,

    };
    // Side icons: x, y, key code, key code, side (-1 left, 1 right), enabled
    static int[] iconScreenMap = {
            0, 0, KEY_NUM1, KEY_NUM1, -1, 1,
            0, 0, KEY_NUM7, KEY_NUM7, -1, 1,
            0, 0, KEY_STAR, KEY_STAR, -1, 1,

            0, 0, KEY_NUM3, KEY_NUM3, 1, 1,
            0, 0, KEY_NUM9, KEY_NUM9, 1, 1,
            0, 0, KEY_POUND, KEY_POUND, 1, 1,
            0, 0, KEY_NUM0, KEY_NUM0, 1, 1,};

    /**
     * activeControl holds the active touch control: 128, 256, 512 or 1024 for the direction panel,
     * 2048 and 4096 for the soft keys, 0x2000 for the centre icon, a key code for a keypad cell, or
     * 0 for none.
     */
    static int repeatHoldTime = 0, activeControl = 0, activeKey = 0;
    static boolean repaintPending = false;
    /**
     * Touch flash frames left: a release over a control sets 3, and paintFrame draws
     * flashBitmaps[flashFrame - 1] and counts down, showing indexes 2, 1 and 0 in turn.
     */
    int flashFrame = 0;
    int tx = 0, ty = 0;
    private RepaintHandler repaintHandler = null;
    /**
     * When true, each paintFrame call marks the canvas dirty again and schedules another repaint
     * 10 ms later.
     */
    boolean continuousRepaint = false;
    /**
     * Counts repaint requests since the last paint, guarded by repaintLock.
     */
    int repaints = 0;
    Object repaintLock = new Object();
    int heldKey = 0;
    long lastEvent = 0L;
    int repeatCount = 0;

    /**
     * The screen is not attached yet, so setFullScreen and setSoftKeysVisible only store their
     * flags until onAttach rebuilds the layout.
     */
    public GameCanvas() {
        // A thread without a looper gets one prepared, but the handler is bound to the main looper
        // whichever thread builds the canvas.
        Looper mainLooper = Looper.myLooper();
        if (mainLooper == null) Looper.prepare();
        mainLooper = Looper.getMainLooper();
        repaintHandler = new RepaintHandler(this, mainLooper);
        content = new GameSurface(this);
        setFullScreen(false);
        setSoftKeysVisible(false);
        visible = true;
    }

    /**
     * Runs at most one queued task on the calling thread; the size check keeps poll from returning
     * null.
     */
    void runNextTask() {
        if (ScreenManager.pendingTasks.size() > 0) {
            Runnable temp = (Runnable) ScreenManager.pendingTasks.poll();
            temp.run();
        }
    }


    /**
     * BACK and MENU become the right and left soft keys, the direction pad gives -1 to -5, DEL
     * also gives '0', and volume down and up give star and pound, so KEYCODE_VOLUME_UP returns 35.
     * Unlisted keys return 0, which is still passed to the hooks.
     */
    private int mapKeyCode(int androidKeyCode) {
        int keyCode = 0;
        switch (androidKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                keyCode = KEY_SOFT_RIGHT;
                break;
            case KeyEvent.KEYCODE_MENU:
                keyCode = KEY_SOFT_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                keyCode = -1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCode = -2;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCode = -3;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCode = -4;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                keyCode = -5;
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_DEL:
                keyCode = KEY_0;
                break;
            case KeyEvent.KEYCODE_1:
                keyCode = KEY_1;
                break;
            case KeyEvent.KEYCODE_2:
                keyCode = KEY_2;
                break;
            case KeyEvent.KEYCODE_3:
                keyCode = KEY_3;
                break;
            case KeyEvent.KEYCODE_4:
                keyCode = KEY_4;
                break;
            case KeyEvent.KEYCODE_5:
                keyCode = KEY_5;
                break;
            case KeyEvent.KEYCODE_6:
                keyCode = KEY_6;
                break;
            case KeyEvent.KEYCODE_7:
                keyCode = KEY_7;
                break;
            case KeyEvent.KEYCODE_8:
                keyCode = KEY_8;
                break;
            case KeyEvent.KEYCODE_9:
                keyCode = KEY_9;
                break;
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                keyCode = KEY_STAR;
                break;
            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_VOLUME_UP:
                keyCode = KEY_HASH;
                break;
            default:
        }
        return keyCode;
    }

    protected void onHideContent() {
    }

    protected void onShowContent() {
    }

    public void repaintIfVisible() {
        if (!AppGlobals.renderingPaused) {
            if (visible) {
                renderToSurface();
            }
        }
    }


    /**
     * Posts in the finally block so the canvas is unlocked even if painting throws; a null canvas
     * from lockCanvas means nothing is drawn or posted.
     */
    public void renderToSurface() {
        Canvas c = null;
        try {
            c = ((GameSurface) content).getHolder().lockCanvas(null);
            if (c != null) {
                paintFrame(c, null);
            }
        } finally {
            if (c != null) {
                ((GameSurface) content).getHolder().unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Acts only when the surface exists and onBackground has set paused; paused starts false, so
     * earlier calls do nothing. Errors from onShowContent or the task are logged, and the canvas
     * still resumes and repaints.
     */
    protected void onForeground() {

        Log.e("MIDlet ", "Inner_showNotify " + ((GameSurface) content).surfaceCreated + " , " + paused);
        if (((GameSurface) content).surfaceCreated) {
            if (paused) {

                try {
                    onShowContent();
                    runNextTask();
                } catch (Exception ex) {
                    Log.e("MIDLet ", "showNotify error");
                }
                paused = false;
                requestRepaint();


            }
        }
    }

    /**
     * The paused flag makes repeated calls run onHideContent once; its errors are ignored so the
     * queued task still runs.
     */
    protected void onBackground() {
        if (!paused) {
            paused = true;

            try {
                onHideContent();
            } catch (Exception ex) {
            }
            runNextTask();

        }
    }

    public int getBottomOffset() {
        return isFullScreen() ? 0 : 50;
    }

    protected void onKeyDown(int keyCode) {
    }

    /**
     * Physical keys go straight to the hooks, without the held-key tracking and repeat timing that
     * pressKey gives.
     */
    public void handleKeyDown(int androidKeyCode, KeyEvent event) {
        int keyCode = mapKeyCode(androidKeyCode);
        fireKeyDown(keyCode);
    }

    public void handleKeyUp(int androidKeyCode, KeyEvent event) {
        int keyCode = mapKeyCode(androidKeyCode);
        fireKeyUp(keyCode);
    }

    /**
     * Draws through a Graphics wrapping the canvas after it has been translated to the game area
     * and clipped to it.
     */
    protected abstract void onPaint(Graphics g);

    protected void paintOverlay(Canvas c) {
    }

    /**
     * Game and controls are redrawn only when the view and canvas are visible and dirty; the
     * flash, counter reset, continuous repaint and overlay run on every call. When scaled, the
     * game area is the base size times the scale, centred: a 240 x 320 base at scale 2 is 480 x
     * 640, and on an 800 px wide view offsetX = (800 - 480) * 8 / 16 = 160.
     */
    protected void paintFrame(Canvas c, Bitmap bitmap) {
        AppGlobals.app.screenManager.onScreenChanged();
        if ((content.getVisibility() == View.VISIBLE) && visible && dirty) {
            float scaleX = AppGlobals.getScaleX(), scaleY = AppGlobals.getScaleY();
            boolean scaled = AppGlobals.isScaled();
            int width = AppGlobals.getBaseWidth();
            int height = AppGlobals.getBaseHeight();
            if (scaled) {


                height = (int) (scaleY * height);
                width = (int) (scaleX * width);

            }
            // save and restore bracket the translation and clip, so the margins and controls drawn
            // afterwards use view coordinates.
            c.save();


            offsetX = 0;
            offsetY = 0;
            if (scaled) {
                offsetX = (content.getWidth() - width) * 8 / 16;
                offsetY = (content.getHeight() - height) / 2;
                c.translate(offsetX, offsetY);
            }
            c.clipRect(0, 0, width, height, Region.Op.REPLACE);
            // Cleared before painting, so a requestRepaint made inside onPaint leaves dirty set
            // and gets another frame.
            dirty = false;

            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            } else {
                Graphics g = new Graphics(c);
                try {
                    // Errors are logged and swallowed so the controls still draw and the canvas
                    // still posts.
                    onPaint(g);
                } catch (Exception ex) {
                    Log.e("MIDlet", "paint error");
                }
            }
            c.restore();
            // With the clip reset to the whole view, the strips above and below the game area are
            // filled black and the side columns get the button bitmaps stretched to fit, or black
            // when a bitmap is absent.
            if (AppGlobals.isScaled()) {
                // Space right of and below the game area; with the numbers above, rightCorner =
                // 800 - 480 - 160 = 160.
                int rightCorner = content.getWidth() - width - offsetX;
                int bottomCorner = content.getHeight() - height - offsetY;
                c.clipRect(0, 0, content.getWidth(), content.getHeight(), Region.Op.REPLACE);

                // Fill the margins around the scaled game area
                Paint p1 = new Paint();
                p1.setColor(0xff000000);
                p1.setStyle(Paint.Style.FILL);
                c.drawRect(offsetX, 0, offsetX + width, offsetY, p1);
                c.drawRect(offsetX, offsetY + height, offsetX + width, offsetY + height + bottomCorner, p1);
                if (AppGlobals.buttonLeft != null) {

                    RectF ds = new RectF(0 + 0, 0, offsetX + 0, content.getHeight() + 0);
                    c.drawBitmap(AppGlobals.buttonLeft, null, ds, null);
                } else c.drawRect(0, 0, offsetX + 0, content.getHeight() + 0, p1);
                if (AppGlobals.buttonRight != null) {
                    RectF ds = new RectF(offsetX + width, 0, offsetX + width + rightCorner, content.getHeight() + 0);
                    c.drawBitmap(AppGlobals.buttonRight, null, ds, null);
                } else c.drawRect(offsetX + width, 0, offsetX + width + rightCorner, content.getHeight() + 0, p1);
            }

            // softLeft, okIcon, dpadCenter, softRight and keypadIcons[0] must be loaded before
            // the first painted frame.
            softKeyWidth = AppGlobals.softLeft.getWidth();
            softKeyHeight = AppGlobals.softLeft.getHeight();
            okWidth = AppGlobals.okIcon.getWidth();
            okHeight = AppGlobals.okIcon.getHeight();
            dpadWidth = AppGlobals.dpadCenter.getWidth();
            dpadHeight = AppGlobals.dpadCenter.getHeight();
            // The panel sits 15 px above the left icon. With game bottom 960, panel height 120 and
            // icon height 60, dpadY = 960 - 195 = 765.
            dpadOffset = dpadHeight + 15 + softKeyHeight;
            dpadY = offsetY + height - dpadOffset;
            // Centred in the left margin when it fits, else at the left edge: offsetX 160 and a
            // 120 px panel give dpadX = 20.
            if (dpadWidth < offsetX)
                dpadX = (offsetX - dpadWidth) / 2;
            else dpadX = 0;
            // Just left of the game area with its bottom on the game's bottom edge, clamped to x 0
            // when the margin is narrower than the icon; the right key mirrors this at the game's
            // right edge.
            leftIcon_x = offsetX - softKeyWidth;
            if (leftIcon_x < 0)
                leftIcon_x = 0;
            leftIcon_y = offsetY + height - softKeyHeight;
            rightIcon_x = offsetX + width;
            if (rightIcon_x + softKeyWidth > content.getWidth())
                rightIcon_x = content.getWidth() - softKeyWidth;
            rightIcon_y = offsetY + height - AppGlobals.softRight.getHeight();
            // Midway between the game's right edge and the view's: (800 + 160 + 480) / 2 = 720,
            // then clamped so the icon's right half stays inside the view.
            okX = (content.getWidth() + offsetX + width) / 2;
            if (okX + okWidth / 2 > content.getWidth())
                okX = content.getWidth() - okWidth / 2;
            okY = offsetY + height - 10 - softKeyHeight - okHeight / 2;
            // The keypad shares OK's centre line, with record x offsets -48 to 18 spreading the
            // columns around it; its top is four keypad icon heights plus 15 px above the OK icon.
            keypadX = (content.getWidth() + offsetX + width) / 2;
            keypadY = offsetY + height - 10 - softKeyHeight - okHeight - AppGlobals.keypadIcons[0].getHeight() * 4 - 15;
            int leftStackY = 5, rightStackY = 5, ix1 = 0;

            // Each enabled 6-int record is placed at x 0 for side -1 or flush right for side 1,
            // stacked one icon height plus 5 px apart: with 60 px icons the left ones land at
            // offsetY + 5, 70 and 135.
            for (ix1 = 0; ix1 < iconScreenMap.length; ix1 += 6) {
                if (iconScreenMap[ix1 + 5] != 0) {
                    if (iconScreenMap[ix1 + 4] == -1) {//left
                        iconScreenMap[ix1 + 0] = 0;
                        iconScreenMap[ix1 + 1] = offsetY + leftStackY;
                        leftStackY += softKeyHeight + 5;
                    } else if (iconScreenMap[ix1 + 4] == 1) {
                        iconScreenMap[ix1 + 0] = content.getWidth() - softKeyWidth;
                        iconScreenMap[ix1 + 1] = offsetY + rightStackY;
                        rightStackY += softKeyHeight + 5;
                    }
                }
            }

            drawControls(c);

            repaintPending = false;

        }

        // Drawn on every call at the raw touch point; a missing bitmap skips the image but the
        // countdown still runs.
        if (flashFrame > 0) {
            if (AppGlobals.flashBitmaps[flashFrame - 1] != null)
                c.drawBitmap(AppGlobals.flashBitmaps[flashFrame - 1], tx - AppGlobals.flashBitmaps[flashFrame - 1].getWidth() / 2, ty - AppGlobals.flashBitmaps[flashFrame - 1].getHeight() / 2, null);
            flashFrame--;
        }
        // Zeroing the counter on every call is what lets waitForRepaint return.
        synchronized (repaintLock) {
            repaints = 0;
        }
        if (continuousRepaint) {
            dirty = true;
            repaintHandler.scheduleRepaint(10);
        }
        paintOverlay(c);
    }

    public void handleTouchEvent(MotionEvent event) {
        handleTouch((int) event.getX(), (int) event.getY(), event.getAction());
    }

    /**
     * scheduleRepaint drops any pending message before re-arming it 3 ms out, so a burst of
     * requests yields one repaint timed from the last.
     */
    public void requestRepaint() {
        synchronized (repaintLock) {
            repaints++;
        }
        dirty = true;
        repaintHandler.scheduleRepaint(3);
    }

    /**
     * Yields up to five times, returning once paintFrame has zeroed the counter; after five it
     * returns anyway, so a frame may not have been drawn.
     */
    public final void waitForRepaint() {
        int t = 0;
        while (t < 5) {
            int r = 0;
            synchronized (repaintLock) {
                r = repaints;
            }
            if (r == 0) return;
            Thread.yield();
            t++;
        }
    }

    protected void onKeyUp(int keyCode) {
    }

    /**
     * A new key releases any held key, then fires key down. The same key fires a repeat only after
     * 250 ms for panel keys or 350 ms otherwise, minus the call count capped at 4: 249 ms after
     * one repeat call, 246 ms from the fourth. Repeats come only from further calls, one per touch
     * event from handleTouch.
     */
    public void pressKey(int keyCode) {
        int dx = 0;
        if (keyCode == heldKey) {
            // Repeat the held key; direction pad keys repeat faster
            dx = activeControl == 128 || activeControl == 256 || activeControl == 512 || activeControl == 1024 ? 250 : 350;
            repeatCount++;
            if (System.currentTimeMillis() - lastEvent >= (dx - (repeatCount > 4 ? 4 : repeatCount))) {
                lastEvent = System.currentTimeMillis();
                fireKeyRepeat(keyCode);
            }
        } else {
            if (heldKey != 0) releaseKey(heldKey);
            repeatCount = 0;
            heldKey = keyCode;
            lastEvent = System.currentTimeMillis();
            fireKeyDown(keyCode);
        }
    }


    /**
     * The argument is ignored: the key in heldKey is released, then heldKey and the repeat count
     * are cleared.
     */
    public void releaseKey(int keyCode) {
        fireKeyUp(heldKey);
        heldKey = 0;
        repeatCount = 0;
    }

    /**
     * Each fire method runs the subclass hook, then one queued task.
     */
    protected void fireKeyDown(int keyCode) {
        onKeyDown(keyCode);
        runNextTask();
    }

    protected void fireKeyUp(int keyCode) {
        onKeyUp(keyCode);
        runNextTask();
    }

    protected void fireKeyRepeat(int keyCode) {
        onKeyRepeat(keyCode);
        runNextTask();

    }

    protected void onKeyRepeat(int keyCode) {
    }

    public void run() {
        Log.e("MIDlet ", "canvas run");
    }

    public void drawFrame(Canvas c) {
        paintFrame(c, null);
    }

    /**
     * The direction panel bitmap shows which direction is held. Each keypad cell draws
     * keypadIcons[i], so 12 images are needed.
     */
    public void drawControls(Canvas c) {


        // Soft keys, OK, keypad cells and no control all show the centre image.
        if (activeControl == 512) {
            c.drawBitmap(AppGlobals.dpadLeft, dpadX, dpadY, null);
        } else if (activeControl == 1024) {
            c.drawBitmap(AppGlobals.dpadRight, dpadX, dpadY, null);
        } else if (activeControl == 128) {
            c.drawBitmap(AppGlobals.dpadUp, dpadX, dpadY, null);
        } else if (activeControl == 256) {
            c.drawBitmap(AppGlobals.dpadDown, dpadX, dpadY, null);
        } else
            c.drawBitmap(AppGlobals.dpadCenter, dpadX, dpadY, null);
        c.drawBitmap(AppGlobals.softLeft, leftIcon_x, leftIcon_y, null);
        c.drawBitmap(AppGlobals.softRight, rightIcon_x, rightIcon_y, null);
        c.drawBitmap(AppGlobals.okIcon, okX - AppGlobals.okIcon.getWidth() / 2, okY - AppGlobals.okIcon.getHeight() / 2, null);
        int i = 0;

        for (i = 0; i < keypadLayout.length / 4; i++)
            c.drawBitmap(AppGlobals.keypadIcons[i], keypadX + keypadLayout[i * 4 + 0], keypadY + keypadLayout[i * 4 + 1], null);
    }

    boolean visible = true, paused = false, dirty = true;

    @Override
    public void onVisibilityChanged(boolean shown) {
        if (shown) {
            onForeground();
            visible = true;
        } else {
            onBackground();
            visible = false;
        }
    }

    public void enableFullScreen(boolean enable) {
        setFullScreen(enable);
    }

    /**
     * Kind of control the touch is over: 0 none, 1 direction panel, 2 soft key, OK or keypad;
     * moving off every control keeps the last value until release.
     */
    static int touchIn = 0;
    static int touchstate = 0;

    /**
     * Resolves an event in two passes: the first sets touchIn from the control under the point,
     * the second sets activeControl and activeKey, testing soft keys, keypad and OK only when
     * touchIn is 2; a hit presses the key and returns. Hit tests exclude left and top edges and
     * include right and bottom ones.
     */
    public void handleTouch(int x, int y, int action) {

        if (action == MotionEvent.ACTION_UP && touchIn != 0) {
            tx = x;
            ty = y;
            flashFrame = 3;
        }
        boolean found = false;
        repeatHoldTime = 0;
        touchstate = 0;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (x > dpadX && x <= dpadX + dpadWidth && y > dpadY && y <= dpadY + dpadHeight) {
                touchIn = 1;
            } else if (x > leftIcon_x && x <= leftIcon_x + softKeyWidth && y > leftIcon_y && y <= leftIcon_y + softKeyHeight) {
                touchIn = 2;
            } else if (x > rightIcon_x && x <= rightIcon_x + softKeyWidth && y > rightIcon_y && y <= rightIcon_y + softKeyHeight) {
                touchIn = 2;
            } else if (x > okX - okWidth / 2 && x <= okX + okWidth / 2 && y > okY - okHeight / 2 && y <= okY + okHeight / 2) {
                touchIn = 2;
            } else {
                int i = 0;
                for (i = 0; i < keypadLayout.length / 4; i++) {

                    if (x > keypadX + keypadLayout[i * 4 + 0] && x <= keypadX + keypadLayout[i * 4 + 0] + AppGlobals.keypadIcons[0].getWidth() && y > keypadY + keypadLayout[i * 4 + 1] && y <= keypadY + keypadLayout[i * 4 + 1] + AppGlobals.keypadIcons[0].getHeight()) {

                        touchIn = 2;
                        break;
                    }

                }


            }
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
            if (x > dpadX && x <= dpadX + dpadWidth && y > dpadY && y <= dpadY + dpadHeight) {
                touchIn = 1;
                int cx = dpadX + dpadWidth / 2;
                int cy = dpadY + dpadHeight / 2;
                // Screen y grows downward, so 0 is right, 90 below, 180 left and 270 above; a
                // touch straight below the centre gives 90, activeControl 256 and key 8.
                int angle = calcAngle(cx, cy, x, y);
                if (angle > 315 || angle <= 45) {
                    activeControl = 1024;
                    activeKey = KEY_NUM6;
                } else if (angle > 45 && angle <= 135) {
                    activeControl = 256;
                    activeKey = KEY_NUM8;
                } else if (angle > 135 && angle <= 225) {
                    activeControl = 512;
                    activeKey = KEY_NUM4;
                } else {
                    activeControl = 128;
                    activeKey = KEY_NUM2;
                }

                repeatHoldTime = 10;
                found = true;
            }
            // These tests don't exclude each other, so the last match wins and OK overrides an
            // overlapping keypad cell.
            if (touchIn == 2) {
                if (x > leftIcon_x && x <= leftIcon_x + softKeyWidth && y > leftIcon_y && y <= leftIcon_y + softKeyHeight) {
                    activeControl = 2048;
                    activeKey = KEY_SOFT_LEFT;
                    found = true;
                }

                if (x > rightIcon_x && x <= rightIcon_x + softKeyWidth && y > rightIcon_y && y <= rightIcon_y + softKeyHeight) {
                    activeControl = 4096;
                    activeKey = KEY_SOFT_RIGHT;
                    found = true;
                }

                int i = 0;
                for (i = 0; i < keypadLayout.length / 4; i++) {

                    if (x > keypadX + keypadLayout[i * 4 + 0] && x <= keypadX + keypadLayout[i * 4 + 0] + AppGlobals.keypadIcons[0].getWidth() && y > keypadY + keypadLayout[i * 4 + 1] && y <= keypadY + keypadLayout[i * 4 + 1] + AppGlobals.keypadIcons[0].getHeight()) {
                        activeControl = keypadLayout[i * 4 + 3];
                        activeKey = activeControl;
                        found = true;
                    }

                }
                if (x > okX - okWidth / 2 && x <= okX + okWidth / 2 && y > okY - okHeight / 2 && y <= okY + okHeight / 2) {
                    activeControl = 0x2000;
                    activeKey = KEY_NUM5;
                    found = true;
                }
            }
            if (found) {
                repaintPending = true;
                pressKey(activeKey);
                return;
            }
        }
        // Clearing activeControl returns the panel to its centre image on the next redrawn frame.
        if (action == MotionEvent.ACTION_UP) {
            touchIn = 0;
            if (activeControl != 0) releaseKey(activeKey);
            activeControl = 0;
        }

        // Maps the point to base game coordinates: with offsetX 160 and scale 2, x 360 becomes
        // 100.
        x -= offsetX;
        y -= offsetY;

        if (AppGlobals.isScaled()) {
            x = (int) (x / AppGlobals.getScaleX());
            y = (int) (y / AppGlobals.getScaleY());
        }
    }


    // Angle in degrees from (cx, cy) to (x, y), looked up in steps of 5 degrees
    static public final int calcAngle(int cx, int cy, int x, int y) {
        // sign and base fold the first-quadrant angle: right and below gives angle, right and
        // above 360 - angle, left and above 180 + angle, left and below 180 - angle.
        int sign = 0, base = 0;
        // A vertical line is handled first, so dx below is never zero.
        if (cx == x) {
            if (y < cy) return 270;
            else return 90;
        }
        if (x > cx) {
            base = 0;
            if (y < cy) {
                sign = -1;
                base = 360;
            } else {
                sign = 1;
                base = 0;
            }
        } else {
            if (y < cy) {
                sign = 1;
                base = 180;
            } else {
                sign = -1;
                base = 180;
            }
        }

        int dx = Math.abs(x - cx), dy = Math.abs(y - cy);
        // dx 100 and dy 50 give ratio 500; the search below stops at 466, index 5, so 25 degrees,
        // which stays 25 below and right of the centre.
        int ratio = (dy * 1000) / dx;
        int angle = 90;
        // Finds the largest entry not above ratio and rounds down to 5-degree steps. A ratio of 1000
        // gives index 9, which is 45 degrees. That becomes 45 below and right of the centre, 315
        // above right, 225 above left and 135 below left.
        int i = angleIndexes.length - 1;
        while (i >= 0) {
            if (ratio >= angleIndexes[i]) {
                angle = i * 5;
                break;
            }
            i--;
        }

        return base + angle * sign;


    }

    /**
     * Ascending thresholds, one per 5 degrees from index 0 (0 degrees) to 17 (85 degrees); ratios
     * past the last still give 85.
     */
    public static final int[] angleIndexes = new int[]{0, 87, 176, 267, 363, 466, 577, 700, 839, 1000, 1191, 1428, 1732, 2144, 2747, 3732, 5671, 11430};
    public static final int[] curveValues = new int[]{0, 87, 173, 258, 342, 422, 500, 573, 642, 707, 766, 819, 866, 906, 939, 965, 984, 996, 1000};
}
