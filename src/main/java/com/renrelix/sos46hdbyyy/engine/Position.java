/*
 * Holds a frame image with integer x and y coordinates, set once by the constructor and read
 * through getters.
 */
package com.renrelix.sos46hdbyyy.engine;

import app.platform.ui.FrameImage;

public class Position
{
    int x;
    int y;
    public FrameImage frame;
    
    public Position(FrameImage frame, int x, int y) {
        this.frame = frame;
        this.x = x;
        this.y = y;
    }
    
    public int getX() {
        return this.x;
    }
    
    public int getY() {
        return this.y;
    }
}
