/*
 * Delivers a GameCanvas's repaint requests on the given looper as message 0; scheduleRepaint
 * removes any pending one first, so at most one is queued.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RepaintHandler extends Handler {
    final GameCanvas canvas;

    public RepaintHandler(GameCanvas canvas, Looper looper) {
        super(looper);
        this.canvas = canvas;
    }

    public void scheduleRepaint(long delayMs) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMs);
    }

    /**
     * Retries every 10 ms until the surface exists.
     */
    public void handleMessage(Message msg) {
        if (((GameSurface) canvas.content).surfaceCreated) {
            if (canvas.dirty) canvas.repaintIfVisible();
            canvas.runNextTask();
        } else {
            scheduleRepaint(10);
        }
    }

}
