/*
 * Holds a screen's content view, commands and listener, and a root container that rebuildLayout
 * fills with the content alone in full-screen mode, or with soft-key bars around it otherwise.
 * setFullScreen and setSoftKeysVisible rebuild only while attached; before that they just store
 * the flag that onAttach uses. Attaching and detaching also move a GameCanvas to foreground or
 * background.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Vector;

public abstract class Screen implements View.OnClickListener {

    protected View content;
    protected Vector commands = new Vector();
    protected ScreenRoot root;
    protected LeftSoftKeyBar leftSoftKey;
    protected RightSoftKeyBar rightSoftKey;
    protected CommandListener commandListener;
    boolean attached = false;

    private boolean fullScreen = true;
    private boolean softKeysVisible = true;

    public Screen() {
        root = new ScreenRoot();
        leftSoftKey = new LeftSoftKeyBar();
        rightSoftKey = new RightSoftKeyBar();

        leftSoftKey.setBackgroundColor(0xff808080);
        rightSoftKey.setBackgroundColor(0xff202020);
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    protected void onAttach(ScreenManager manager) {
        attached = true;
        rebuildLayout(fullScreen);
        if (this instanceof GameCanvas) {
            ((GameCanvas) this).onForeground();
        }
    }

    public final void setSoftKeysVisible(boolean visible) {
        softKeysVisible = visible;
        if (attached) {
            rebuildLayout(fullScreen);
        }
    }

    protected void onDetach(ScreenManager manager) {
        attached = false;
        if (this instanceof GameCanvas) {
            ((GameCanvas) this).onBackground();
        }
    }

    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (attached) {
            rebuildLayout(fullScreen);
        }
    }

    /**
     * content is first removed from any previous parent, since Android rejects adding a view that
     * already has one.
     */
    public final void rebuildLayout(boolean fullScreen) {
        root.removeAllViews();

        // Detach content from any old parent
        if (content != null) {
            ViewParent parent = content.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(content);
            }
        }
        if (fullScreen) {
            root.addView(content);
        } else {
            // Hiding soft keys drops only the left bar; the right bar is added whenever the screen
            // is not full screen.
            if (softKeysVisible) {
                root.addView(leftSoftKey);
            }
            root.addView(content);
            root.addView(rightSoftKey);
        }
    }

    /**
     * Dispatches the first command whose matches accepts the clicked view; without a listener,
     * clicks are ignored.
     */
    public void onClick(View v) {
        if (commandListener != null) {
            final int n = commands.size();
            for (int i = 0; i < n; i++) {
                Command c = (Command) commands.elementAt(i);
                if (c.matches(v)) {
                    commandListener.onCommand(c, this);
                    break;
                }
            }
        }
    }
}
