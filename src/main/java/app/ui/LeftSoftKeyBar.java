package app.ui;

import android.view.View;

import app.core.AppGlobals;

/**
 * The left soft key strip shown beside a non-full-screen Screen.
 */
public class LeftSoftKeyBar extends View {
    public LeftSoftKeyBar() {
        super(AppGlobals.activity);
    }
}
