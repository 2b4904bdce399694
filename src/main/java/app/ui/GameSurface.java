package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.core.AppGlobals;

/**
 * The view a GameCanvas paints into. It passes keys, touches and window visibility to the
 * canvas. Keys are not consumed, so they also reach the activity (Back opens its exit dialog).
 */
public class GameSurface extends SurfaceView implements SurfaceHolder.Callback {
    public boolean surfaceCreated;
    private final CanvasCallbacks callbacks;

    public GameSurface(CanvasCallbacks callbacks) {
        super(AppGlobals.activity);
        this.callbacks = callbacks;
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
        // A shown window gets its surface only after the visibility change, so the canvas resumes here.
        if (getWindowVisibility() == VISIBLE) callbacks.onVisibilityChanged(true);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceCreated = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held key's repeats are no new presses, as on the touch controls.
        if (event.getRepeatCount() == 0) callbacks.handleKeyDown(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        callbacks.handleKeyUp(keyCode, event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        callbacks.handleTouchEvent(event);
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A recreated activity's window takes over this surface without focusing it; keys need focus.
        if (visibility == VISIBLE) requestFocus();
        callbacks.onVisibilityChanged(visibility == VISIBLE);
    }
}
