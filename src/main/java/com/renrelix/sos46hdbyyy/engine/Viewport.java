/*
 * Maps a world rectangle that starts at (cursorX, cursorY) and measures width by height onto the
 * screen at (originX, originY). Its drawing helpers forward to renderer.drawer with the origin
 * added. inClip builds a rectangle in the clip fields and tests it against the visible area.
 * moveClamped scrolls the cursor inside the rectangle given to setBounds. setRenderer must run
 * before any drawing call.
 */
package com.renrelix.sos46hdbyyy.engine;

public class Viewport
{
	public int originX;
	public int originY;
	public int cursorX;
	public int cursorY;
	public int width;
	public int height;
	public Renderer renderer;
	public int boundLeft;
	public int boundTop;
	public int boundWidth;
	public int boundHeight;

	int clipLeft;
	int clipRight;
	int clipTop;
	int clipBottom;

	public int toScreenX( int x )
	{
		// For example, cursorX = 100, originX = 8 and x = 130 give 38.
		return x - cursorX + originX;
	}

	public void setSize( int w, int h )
	{
		width = w;
		height = h;
	}

	public void fillRect( int x, int y, int w, int h )
	{
		renderer.drawer.fillRect( originX + x, originY + y, w, h );
	}

	public void setRenderer( Renderer r )
	{
		renderer = r;
	}

	public void drawImage( Position p, int x, int y, int w, int h )
	{
		renderer.drawAnchored( p, originX + x, originY + y, w, h );
	}

	/**
	 * Draws the text twice: first in color2 one pixel right and down, then in color on top. The
	 * drawer is left set to color.
	 */
	public void drawText( String text, int x, int y, int anchor, int color, int color2 )
	{
		setColor( color2 );
		renderer.drawer.drawString( text, originX + x + 1, originY + y + 1, anchor );
		setColor( color );
		renderer.drawer.drawString( text, originX + x, originY + y, anchor );
	}

	public boolean inClip( int x, int y, int w, int h, int transform )
	{
		// The offsets match Renderer.drawRegion for the same transform, so the tested rectangle is
		// where the region will be drawn. An unknown transform keeps the clip fields from the
		// previous call.
		switch ( transform )
		{
			case 0:
				setClip( x, y, w, h );
				break;
			case 1:
				setClip( x, y - h, w, h );
				break;
			case 2:
				setClip( x - w, y, w, h );
				break;
			case 3:
				setClip( x - w, y - h, w, h );
				break;
			case 4:
				setClip( x, y, h, w );
				break;
			case 5:
				setClip( x - h, y, h, w );
				break;
			case 6:
				setClip( x, y - w, h, w );
				break;
			case 7:
				setClip( x - h, y - w, h, w );
				break;
		}

		return GameUtil.intersects( clipLeft, clipTop, clipRight, clipBottom, cursorX, cursorY, cursorX + width, cursorY + height );
	}

	public int toScreenY( int y )
	{
		return y - cursorY + originY;
	}

	public void setCursor( int x, int y )
	{
		cursorX = x;
		cursorY = y;
	}

	public void drawLine( int x, int y, int x2, int y2 )
	{
		renderer.drawer.drawLine( originX + x, originY + y, originX + x2, originY + y2 );
	}

	public void setColor( int color )
	{
		renderer.drawer.setColor( color );
	}

	public void setOrigin( int x, int y )
	{
		originX = x;
		originY = y;
	}

	public void drawRect( int x, int y, int w, int h )
	{
		renderer.drawer.drawRect( originX + x, originY + y, w, h );
	}

	/**
	 * A move that would reach or pass an edge snaps to that edge. With boundLeft = 0, boundWidth =
	 * 320, width = 240 and cursorX = 70, dx = 20 gives a right edge of 330, so cursorX becomes 80.
	 */
	public void moveClamped( int dx, int dy )
	{
		if ( cursorX + dx <= boundLeft )
			cursorX = boundLeft;
		else if ( cursorX + dx + width >= boundLeft + boundWidth )
			cursorX = boundLeft + boundWidth - width;
		else
			cursorX += dx;
		if ( cursorY + dy <= boundTop )
			cursorY = boundTop;
		else if ( cursorY + dy + height >= boundTop + boundHeight )
			cursorY = boundTop + boundHeight - height;
		else
			cursorY += dy;
	}

	public void setBounds( int x, int y, int w, int h )
	{
		boundLeft = x;
		boundTop = y;
		boundWidth = w;
		boundHeight = h;
	}

	/**
	 * Right and bottom are stored as x + w and y + h.
	 */
	public void setClip( int x, int y, int w, int h )
	{
		clipLeft = x;
		clipRight = x + w;
		clipTop = y;
		clipBottom = y + h;
	}
}
