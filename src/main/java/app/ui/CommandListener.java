package app.ui;

/**
 * Receives the commands of a Screen.
 */
public interface CommandListener {
    void onCommand(Command c, Screen s);
}
