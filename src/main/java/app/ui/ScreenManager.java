/*
 * Keeps one manager per app, created on first getInstance, and a stack of shown screens.
 * showScreen detaches the top screen, pushes the new one, puts its root and any soft-key bar into
 * the app layout, then attaches it. switchScreen shows at once when the stack is empty or
 * immediate is set, and otherwise posts this object to the current root so run shows the screen
 * later; run instead re-adds the soft-key bar when relayoutPending is set. pendingTasks is a
 * static queue that GameCanvas drains one task at a time.
 */
package app.ui;

import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.AbsoluteLayout;

import java.util.LinkedList;
import java.util.Stack;

import app.core.AppGlobals;
import app.core.MidletApp;

public class ScreenManager implements Runnable {

    Stack screenStack = new Stack();
    Screen pendingScreen;
    public static long t;

    protected ScreenManager() {
    }

    public static ScreenManager getInstance(MidletApp app) {
        if (app.screenManager == null) {
            t = System.currentTimeMillis();
            app.screenManager = new ScreenManager();
        }
        return app.screenManager;
    }

    boolean relayoutPending;

    /**
     * Width of the left margin beside the scaled game: half the spare display width, for example
     * (800 - 480) * 8 / 16 = 160, or 0 when unscaled.
     */
    protected int getLayoutWidth() {
        float scaleX = AppGlobals.getScaleX(), scaleY = AppGlobals.getScaleY();
        boolean scaled = AppGlobals.isScaled();
        int width = AppGlobals.getBaseWidth();
        int height = AppGlobals.getBaseHeight();
        if (scaled) {


            width *= scaleX;
            height = (int) (scaleY * height);

        }

        DisplayMetrics dm = new DisplayMetrics();
        AppGlobals.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;
        return scaled ? (displayWidth - width) * 8 / 16 : 0;
    }

    protected void showScreen(Screen screen) {
        // The old top screen is detached before the new one is pushed, so a GameCanvas goes to
        // background first.
        if (!screenStack.empty()) {
            ((Screen) screenStack.peek()).onDetach(this);
        }

        if (screen != null) {
            screenStack.push(screen);

            try {
                AppGlobals.layout.removeAllViews();
                AppGlobals.layout.addView(screen.root);

                if (AppGlobals.softKeyBar != null) {
                    // A 110 px wide, 70 px tall bar is centred in the left margin; a margin of 110
                    // or less pins it at x 0 and narrows it to the margin, down to 0 width when
                    // unscaled.
                    int barWidth = 110;
                    int layoutWidth = getLayoutWidth();
                    if (layoutWidth > barWidth) AppGlobals.softKeyBarX = (layoutWidth - barWidth) / 2;
                    else {
                        AppGlobals.softKeyBarX = 0;
                        barWidth = layoutWidth;
                    }
                    AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(barWidth, 70, AppGlobals.softKeyBarX, AppGlobals.softKeyBarY);
                    AppGlobals.layout.addView(AppGlobals.softKeyBar, p);
                    layoutAttached = true;
                }


            } catch (Exception ex) {
                Log.e("MIDlet ", "kaka " + ex.toString() + " , " + ex.getMessage());
            }

            // Attached after the views are in place, even when adding them threw.
            screen.onAttach(this);

        }
    }

    public void switchScreen(Screen screen, boolean immediate) {
        if (screenStack.empty() || immediate) {
            showScreen(screen);
        } else {
            // Defer the switch; run() shows the pending screen
            pendingScreen = screen;
            ((Screen) screenStack.peek()).root.post(this);
        }
    }

    public void onScreenChanged() {
    }

    public void pushScreen(Screen screen) {
        switchScreen(screen, false);
    }

    public Screen currentScreen() {
        return screenStack.empty() ? null : (Screen) screenStack.peek();
    }

    public void run() {

        if (relayoutPending) {
            int barWidth = 110;
            int layoutWidth = getLayoutWidth();
            if (layoutWidth > barWidth) AppGlobals.softKeyBarX = (layoutWidth - barWidth) / 2;
            else {
                AppGlobals.softKeyBarX = 0;
                barWidth = layoutWidth;
            }
            AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(barWidth, 70, AppGlobals.softKeyBarX, AppGlobals.softKeyBarY);
            AppGlobals.layout.addView(AppGlobals.softKeyBar, p);
            layoutAttached = true;

            relayoutPending = false;
        } else {
            showScreen(pendingScreen);
        }
    }

    public static LinkedList pendingTasks = new LinkedList();
    public static boolean layoutAttached;
}
