/*
 * Builds the full-screen GameScreen engine and pushes it onto the ScreenManager when constructed;
 * destroyApp stops the engine's loop, then ends the app.
 */
package com.renrelix.sos46hdbyyy.game;

import app.core.MidletApp;
import app.ui.ScreenManager;

public class GameMidlet extends MidletApp
{
    GameScreen engine;
    
    public GameMidlet() {
        this.engine = new GameScreen(this);
        this.engine.enableFullScreen(true);
        ScreenManager.getInstance(this).pushScreen(this.engine);
    }
    
    public void destroyApp(final boolean unconditional) {
        // This runs before exitApp, which only posts finish to the UI thread.
        this.engine.stopLoop();
        this.exitApp();
    }
    
    @Override
    public void pauseApp() {
    }
    
    @Override
    public void startApp() {
    }
}
