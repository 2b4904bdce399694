/*
 * Draws images through the GraphicsWrapper in drawer and converts logical coordinates with the
 * Viewport. drawImage first checks the image against the viewport rectangle. drawRegion shifts the
 * target point by the region size according to the transform, and drawAtLogical and drawMirrored
 * build on it. setDrawer must run before any drawing. drawImage, drawAtLogical and drawMirrored
 * also need setViewport.
 */
package com.renrelix.sos46hdbyyy.engine;

import app.ui.GameImage;
import app.ui.GraphicsWrapper;

public class Renderer
{
	public GraphicsWrapper drawer;
	public Viewport viewport;

	public void setDrawer( GraphicsWrapper g )
	{
		drawer = g;
	}

	public void setViewport( Viewport v )
	{
		viewport = v;
	}

	public void drawImage( Position p, int x, int y, int transform )
	{
		boolean visible = false;

		// For transforms 4 and up, getX() and getY() swap roles as width and height in the
		// visibility test.
		if ( transform < 4 )
		{
			if ( GameUtil.intersects( x, y, x + p.getX(),
					y + p.getY(), viewport.cursorX, viewport.cursorY,
					viewport.cursorX + viewport.width,
					viewport.cursorY + viewport.height ) )
				visible = true;
		}
		else
		{
			if ( GameUtil.intersects( x, y, x + p.getY(),
					y + p.getX(), viewport.cursorX, viewport.cursorY,
					viewport.cursorX + viewport.width,
					viewport.cursorY + viewport.height ) )
				visible = true;
		}

		if ( visible )
		{
			drawer.drawRegion( p.frame, 0, 0, p.getX(),
					p.getY(), transform, viewport.toScreenX( x ),
					viewport.toScreenY( y ), 20 );
		}
	}

	public void drawFrame( Position p, int x, int y, int transform, int frame )
	{
		drawRegion( p, 0, 0, p.getX(), p.getY(), transform, x, y );
	}

	public void drawRegion( Position p, int x, int y, int w, int h, int t, int sx, int sy )
	{
		GameImage i = p.frame;

		// Each case moves the target point by the region size. For example, t = 3 with w = 10 and
		// h = 8 at (50, 40) draws at (40, 32). Cases 4 to 7 subtract h from x and w from y, and a
		// t outside 0 to 7 draws nothing.
		switch ( t )
		{
			case 0:
				drawer.drawRegion( i, x, y, w, h, t, sx, sy, 20 );
				break;
			case 1:
				drawer.drawRegion( i, x, y, w, h, t, sx, sy - h, 20 );
				break;
			case 2:
				drawer.drawRegion( i, x, y, w, h, t, sx - w, sy, 20 );
				break;
			case 3:
				drawer.drawRegion( i, x, y, w, h, t, sx - w, sy - h, 20 );
				break;
			case 4:
				drawer.drawRegion( i, x, y, w, h, t, sx, sy, 20 );
				break;
			case 5:
				drawer.drawRegion( i, x, y, w, h, t, sx - h, sy, 20 );
				break;
			case 6:
				drawer.drawRegion( i, x, y, w, h, t, sx, sy - w, 20 );
				break;
			case 7:
				drawer.drawRegion( i, x, y, w, h, t, sx - h, sy - w, 20 );
				break;
		}
	}

	public void drawAnchored( Position p, int x, int y, int w, int h )
	{
		// w is passed where drawImage passes the transform, and h where drawImage passes 20.
		drawer.drawRegion( p.frame, 0, 0, p.getX(), p.getY(), w, x, y, h );
	}

	public void drawAtLogical( Position p, int x, int y, int w, int h, int t, int _x, int _y )
	{
		drawRegion( p, x, y, w, h, t, viewport.toScreenX( _x ), viewport.toScreenY( _y ) );
	}

	public void drawMirrored( Position p, int x, int y, int w, int h, int t, int _x, int _y )
	{
		// Pairs transforms: below 4, XOR 2 swaps 0 with 2 and 1 with 3; from 4 up, XOR 1 swaps 4
		// with 5 and 6 with 7.
		if ( t < 4 )
		{
			drawAtLogical( p, x, y, w, h, t ^ 2, _x, _y );
		}
		else
		{
			drawAtLogical( p, x, y, w, h, t ^ 1, _x, _y );
		}
	}
}
