package app.core;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

import app.ui.ScreenManager;

/**
 * MIDlet-style application base: lifecycle hooks called by the activity, and the game's resource
 * files served from the APK assets.
 */
public abstract class MidletApp {
    public ScreenManager screenManager;

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void resumeApp() {
        startApp();
    }

    /**
     * Ends the app as the confirmed exit dialog does. Called from the game thread, so finish()
     * runs on the UI thread.
     */
    public void exitApp() {
        AppGlobals.exitRequested = true;
        final Activity a = AppGlobals.activity;
        a.runOnUiThread(a::finish);
    }

    /** Like MIDP getResourceAsStream: "/datas/ai.dat" is the asset "datas/ai.dat"; null if missing. */
    public static InputStream openResource(Class<?> c, String path) {
        try {
            return AppGlobals.assets.open(path.startsWith("/") ? path.substring(1) : path);
        } catch (IOException e) {
            return null;
        }
    }
}
