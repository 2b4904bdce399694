package app.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.app.widget.progress.ProgressPanel;

/**
 * Process-wide state shared by the launcher activity, the screens and the game canvas, plus the
 * rule that fits the 240 x 320 game into the view.
 */
public class AppGlobals {
    public static Activity activity;
    public static AbsoluteLayout layout;
    public static AssetManager assets;
    public static AudioManager audioManager;
    public static PackageManager packageManager;

    /** The running app. */
    public static MidletApp app;
    public static boolean exitRequested;
    public static boolean renderingPaused;

    public static ProgressPanel progressBar;
    public static int progress, progressMax;

    /** Never set, so ScreenManager places no soft key bar. */
    public static View softKeyBar;
    public static int softKeyBarX, softKeyBarY;

    // Decoded by first.onCreate and drawn by GameCanvas.
    public static Bitmap[] flashBitmaps = new Bitmap[3];
    public static Bitmap[] keypadIcons = new Bitmap[12];
    public static Bitmap dpadCenter, dpadUp, dpadDown, dpadLeft, dpadRight;
    public static Bitmap softLeft, softLeftAlt, softRight, softRightAlt;
    public static Bitmap okIcon, buttonLeft, buttonRight;

    /** Hidden strings are not decoded: the key is returned as it is. */
    public static String lookupString(String key) {
        return key;
    }

    public static int getBaseWidth() {
        return 240;
    }

    public static int getBaseHeight() {
        return 320;
    }

    /**
     * The game always fills the display's height with one uniform scale, so a 1280 x 960 display
     * gives scale 3 and a 720 x 960 game.
     */
    public static float getScaleX() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels / (float) getBaseHeight();
    }

    public static float getScaleY() {
        return getScaleX();
    }

    /** Always true: the game is always fitted and centred, even when the scale comes out as 1. */
    public static boolean isScaled() {
        return true;
    }
}
