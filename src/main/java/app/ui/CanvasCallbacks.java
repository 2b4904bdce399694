/*
 * Declares what a drawing surface hands to its screen: Android key and touch events, frame
 * drawing, visibility changes and a bottom offset.
 */
package app.ui;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface CanvasCallbacks {
    int getBottomOffset();

    void handleKeyDown(int androidKeyCode, KeyEvent event);

    void handleTouchEvent(MotionEvent event);

    void handleKeyUp(int androidKeyCode, KeyEvent event);

    void drawFrame(Canvas canvas);

    void onVisibilityChanged(boolean shown);
}
