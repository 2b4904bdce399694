package com.app.widget.progress;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.core.AppGlobals;

/**
 * Loading text shown in AppGlobals.layout while the activity starts; ScreenManager clears the
 * layout when the first screen is shown, which removes it.
 */
public class ProgressPanel {
    private final TextView text;

    /** max is the loading range; nothing advances it. */
    public ProgressPanel(Context ctx, int bgColor, int fgColor, int max) {
        text = new TextView(ctx);
        text.setBackgroundColor(bgColor);
        text.setTextColor(fgColor);
        text.setGravity(Gravity.CENTER);
    }

    public void setText(String s) {
        text.setText(s);
    }

    public void show() {
        AppGlobals.layout.addView(text, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
    }
}
