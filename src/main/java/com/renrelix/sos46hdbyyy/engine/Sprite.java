/*
 * Holds an animated figure whose current frame, from frameData, gives a hitbox, an attack box and
 * a list of parts. Row 0 of a frame is the hitbox and row 1 the attack box, each as left, top,
 * right and bottom offsets from (x, y). Later rows are parts drawn from entries in regions and
 * images. flipped decides whether horizontal offsets apply as stored or are mirrored around x.
 * setData or the three setters must fill images, regions and frameData before any update or draw
 * call.
 */
package com.renrelix.sos46hdbyyy.engine;

public class Sprite
{
	public Position[] images;
	public int[][] regions;
	public int[][][] frameData;
	public int x;
	public int y;
	public int frame;
	public boolean flipped;
	public boolean hitActive;
	public boolean attackActive;
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
	public int attackLeft;
	public int attackTop;
	public int attackRight;
	public int attackBottom;
	public int frameTimer = 0;

	public void updateHitbox()
	{
		// Frames below -1 switch the box off. Math.abs turns -1 into 1 and writes it back to
		// frame.
		if ( frame >= -1 )
		{
			frame = Math.abs( frame );

			// All four offsets being zero means the frame has no hitbox.
			if ( frameData[ frame ][ 0 ][ 0 ] == 0 &&
					frameData[ frame ][ 0 ][ 1 ] == 0 &&
					frameData[ frame ][ 0 ][ 2 ] == 0 &&
					frameData[ frame ][ 0 ][ 3 ] == 0 )
				hitActive = false;
			else
			{
				// When flipped the offsets apply as stored; otherwise they are mirrored around x,
				// so left and right swap. Offsets -10 and 20 at x = 100 give 90 to 120 when
				// flipped and 80 to 110 when not.
				if ( flipped )
				{
					hitLeft = x + frameData[ frame ][ 0 ][ 0 ];
					hitRight = x + frameData[ frame ][ 0 ][ 2 ];
				}
				else
				{
					hitLeft = x - frameData[ frame ][ 0 ][ 2 ];
					hitRight = x - frameData[ frame ][ 0 ][ 0 ];
				}
				hitTop = frameData[ frame ][ 0 ][ 1 ] + y;
				hitBottom = frameData[ frame ][ 0 ][ 3 ] + y;
				hitActive = true;
			}
		}
		else
			hitActive = false;

		// An inactive hitbox reads as all zeros.
		if ( !hitActive )
			hitLeft = hitRight = hitBottom = hitTop = 0;
	}

	public void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public void drawParts( Viewport viewport )
	{
		// Each part row holds a region index, a transform, an x offset and a y offset. The y
		// offset is added here, while the x offset goes on separately so drawPart can mirror it.
		for ( int i = 2; i < frameData[ frame ].length; i++ )
			drawPart( viewport, frameData[ frame ][ i ][ 0 ], frameData[ frame ][ i ][ 1 ], x, frameData[ frame ][ i ][ 2 ], y + frameData[ frame ][ i ][ 3 ], flipped );
	}

	public void drawPart( Viewport viewport, int frame, int transform, int originX, int partX, int y, boolean flipped )
	{
		int x, y2, h, w, img;

		// A five-value region starts with an index into images, while a four-value one always uses
		// images[0]. The last two values go on as the width and height arguments of inClip and
		// drawRegion.
		if ( regions[ frame ].length == 5 )
		{
			img = regions[ frame ][ 0 ];
			x = regions[ frame ][ 1 ];
			y2 = regions[ frame ][ 2 ];
			h = regions[ frame ][ 3 ];
			w = regions[ frame ][ 4 ];
		}
		else
		{
			x = regions[ frame ][ 0 ];
			y2 = regions[ frame ][ 1 ];
			h = regions[ frame ][ 2 ];
			w = regions[ frame ][ 3 ];
			img = 0;
		}

		// Unflipped parts sit at originX - partX and use the paired transform, like
		// Renderer.drawMirrored. inClip gets the same transform as drawRegion, so the tested
		// rectangle matches the drawn one.
		if ( flipped )
		{
			if ( viewport.inClip( originX + partX, y, h, w, transform ) )
				viewport.renderer.drawRegion( images[ img ], x, y2, h, w, transform, viewport.toScreenX( originX + partX ), viewport.toScreenY( y ) );
		}
		else if ( transform < 4 )
		{
			if ( viewport.inClip( originX - partX, y, h, w, transform ^ 2 ) )
				viewport.renderer.drawRegion( images[ img ], x, y2, h, w, transform ^ 2, viewport.toScreenX( originX - partX ), viewport.toScreenY( y ) );
		}
		else
			if ( viewport.inClip( originX - partX, y, h, w, transform ^ 1 ) )
				viewport.renderer.drawRegion( images[ img ], x, y2, h, w, transform ^ 1, viewport.toScreenX( originX - partX ), viewport.toScreenY( y ) );
	}

	public void setImages( Position[] images )
	{
		this.images = images;
	}

	public void setData( Position[] images, int[][] regions, int[][][] frameData )
	{
		this.images = images;
		this.regions = regions;
		this.frameData = frameData;
	}

	public void setRegions( int[][] regions )
	{
		this.regions = regions;
	}

	public void setFrameData( int[][][] frameData )
	{
		this.frameData = frameData;
	}

	public void updateAttackbox()
	{
		if ( frame >= -1 )
		{
			frame = Math.abs( frame );

			// Same calculation as updateHitbox, using row 1 of the frame.
			if ( frameData[ frame ][ 1 ][ 0 ] == 0 &&
					frameData[ frame ][ 1 ][ 1 ] == 0 &&
					frameData[ frame ][ 1 ][ 2 ] == 0 &&
					frameData[ frame ][ 1 ][ 3 ] == 0 )
				attackActive = false;
			else
			{
				if ( flipped )
				{
					attackLeft = x + frameData[ frame ][ 1 ][ 0 ];
					attackRight = x + frameData[ frame ][ 1 ][ 2 ];
				}
				else
				{
					attackLeft = x - frameData[ frame ][ 1 ][ 2 ];
					attackRight = x - frameData[ frame ][ 1 ][ 0 ];
				}
				attackTop = frameData[ frame ][ 1 ][ 1 ] + y;
				attackBottom = frameData[ frame ][ 1 ][ 3 ] + y;
			}
		}
		else
			attackActive = false;
	}
}
