package com.renrelix.sos46hdbyyy.game;

import app.core.MidletApp;
import app.ui.ScreenManager;

public class GameScreen2 extends MidletApp
{
    GameScreen engine;
    
    public GameScreen2() {
        this.engine = new GameScreen(this);
        this.engine.enableFullScreen(true);
        ScreenManager.getInstance(this).pushScreen(this.engine);
    }
    
    public void onFocusChanged(final boolean b) {
        // Any focus change, gained or lost, stops the loop and exits the app.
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
