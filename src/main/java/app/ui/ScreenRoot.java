package app.ui;

import android.widget.FrameLayout;

import app.core.AppGlobals;

/**
 * The root view of a Screen, placed into AppGlobals.layout by ScreenManager.
 */
public class ScreenRoot extends FrameLayout {
    public ScreenRoot() {
        super(AppGlobals.activity);
    }
}
