package app.ui;

import android.view.View;

/**
 * A screen command, delivered to the CommandListener when its view is clicked.
 */
public class Command {
    public View view;

    public boolean matches(View v) {
        return v == view;
    }
}
