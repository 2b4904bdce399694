package app.ui;

import android.view.View;

import app.core.AppGlobals;

/**
 * The right soft key strip shown beside a non-full-screen Screen.
 */
public class RightSoftKeyBar extends View {
    public RightSoftKeyBar() {
        super(AppGlobals.activity);
    }
}
