package com.renrelix.sos46hdbyyy.engine;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import app.core.AppGlobals;
import app.core.MidletApp;
import app.ui.display.ImageData;

/**
 * Static helpers: box overlap, random numbers, sin and cos, the save store and the data loaders.
 * All numbers in the data files are big-endian, read with DataInputStream:
 * - N.mou (loadImageSet): count rows of width signed shorts, row = {image, x, y, w, h}.
 * - N.fl (loadFrameSet): one unsigned byte per frame, the number of rows in that frame.
 * - N.frm (loadFrameSet): each frame's rows in order, width signed shorts per row.
 * - packed image (loadPackedImage): imgLen bytes of a PNG with every byte stored + shift; its .dat
 *   holds datLen bytes of 6-byte colour pairs (from R, G, B, to R, G, B), trailing bytes ignored.
 * The save store is the file <files dir>/<name>: an int n, then the int values of records 1..n.
 */
public class GameUtil
{
	private static final Random random = new Random();

	private static File storeFile;
	private static int[] records;

	/**
	 * Boxes are (left, top, right, bottom) corners. Edges are strict, so boxes that only touch
	 * and a zeroed inactive box (0, 0, 0, 0) overlap nothing.
	 */
	public static boolean rectsOverlap( int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2 )
	{
		return Math.max( l1, l2 ) < Math.min( r1, r2 ) && Math.max( t1, t2 ) < Math.min( b1, b2 );
	}

	public static boolean intersects( int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2 )
	{
		return rectsOverlap( l1, t1, r1, b1, l2, t2, r2, b2 );
	}

	public static int midpoint( int a, int b )
	{
		return ( a + b ) / 2;
	}

	/** Degrees in, sine times 256 out. */
	public static int sin( int deg )
	{
		return ( int ) Math.round( Math.sin( Math.toRadians( deg ) ) * 256 );
	}

	/** Degrees in, cosine times 256 out. */
	public static int cos( int deg )
	{
		return ( int ) Math.round( Math.cos( Math.toRadians( deg ) ) * 256 );
	}

	/** 0 to n - 1. */
	public static int randomBelow( int n )
	{
		return random.nextInt( n );
	}

	/** lo to hi - 1. */
	public static int randomRange( int lo, int hi )
	{
		return lo + random.nextInt( hi - lo );
	}

	/** 0 to 99, the scale of the AI move weights. */
	public static int nextRandom()
	{
		return random.nextInt( 100 );
	}

	/**
	 * Opens the store and keeps it open until closeStore, which writes it back. Returns 1 when the
	 * store did not exist and was created with records 1..count set to 0, and 0 otherwise.
	 */
	public static int readMarker( String name, int count )
	{
		storeFile = new File( AppGlobals.activity.getFilesDir(), name );
		if ( !storeFile.exists() )
		{
			records = new int[ count + 1 ];
			return 1;
		}

		try
		{
			DataInputStream in = new DataInputStream( new FileInputStream( storeFile ) );
			int n = in.readInt();
			records = new int[ Math.max( n, count ) + 1 ];
			for ( int i = 1; i <= n; i++ )
				records[ i ] = in.readInt();
			in.close();
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
		return 0;
	}

	public static byte readByte( int rec )
	{
		return ( byte ) records[ rec ];
	}

	public static int readInt( int rec )
	{
		return records[ rec ];
	}

	public static void writeByte( byte value, int rec )
	{
		records[ rec ] = value;
	}

	public static void writeInt( int value, int rec )
	{
		records[ rec ] = value;
	}

	public static void closeStore()
	{
		try
		{
			DataOutputStream out = new DataOutputStream( new FileOutputStream( storeFile ) );
			out.writeInt( records.length - 1 );
			for ( int i = 1; i < records.length; i++ )
				out.writeInt( records[ i ] );
			out.close();
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
		records = null;
	}

	/** A plain PNG of any length. */
	public static Position loadImage( String path )
	{
		try
		{
			InputStream in = MidletApp.openResource( GameUtil.class, path );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 4096 ];
			int n;
			while ( ( n = in.read( buffer ) ) > 0 )
				out.write( buffer, 0, n );
			in.close();
			byte[] b = out.toByteArray();
			ImageData img = ImageData.decode( b, 0, b.length );
			return new Position( img, img.width(), img.height() );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * Decodes the shifted image, then gives every pixel whose RGB matches a .dat `from` colour the
	 * pair's `to` colour, keeping its alpha.
	 */
	public static ImageData loadPackedImage( String img, String dat, int imgLen, int datLen, byte shift )
	{
		try
		{
			DataInputStream in = new DataInputStream( MidletApp.openResource( GameUtil.class, img ) );
			byte[] b = new byte[ imgLen ];
			in.readFully( b );
			in.close();
			for ( int i = 0; i < imgLen; i++ )
				b[ i ] -= shift;

			in = new DataInputStream( MidletApp.openResource( GameUtil.class, dat ) );
			byte[] colours = new byte[ datLen ];
			in.readFully( colours );
			in.close();

			Bitmap bitmap = ImageData.decode( b, 0, imgLen ).bitmap.copy( Bitmap.Config.ARGB_8888, true );
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[ w * h ];
			bitmap.getPixels( pixels, 0, w, 0, 0, w, h );
			for ( int p = 0; p + 6 <= datLen; p += 6 )
			{
				int from = ( colours[ p ] & 0xff ) << 16 | ( colours[ p + 1 ] & 0xff ) << 8 | colours[ p + 2 ] & 0xff;
				int to = ( colours[ p + 3 ] & 0xff ) << 16 | ( colours[ p + 4 ] & 0xff ) << 8 | colours[ p + 5 ] & 0xff;
				for ( int i = 0; i < pixels.length; i++ )
					if ( ( pixels[ i ] & 0xffffff ) == from )
						pixels[ i ] = pixels[ i ] & 0xff000000 | to;
			}
			bitmap.setPixels( pixels, 0, w, 0, 0, w, h );
			return new ImageData( bitmap );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	/** count rows of width signed shorts. */
	public static int[][] loadImageSet( int count, int width, String path )
	{
		try
		{
			DataInputStream in = new DataInputStream( MidletApp.openResource( GameUtil.class, path ) );
			int[][] table = new int[ count ][ width ];
			for ( int i = 0; i < count; i++ )
				for ( int j = 0; j < width; j++ )
					table[ i ][ j ] = in.readShort();
			in.close();
			return table;
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	/** Row counts from flPath (a byte per frame), then each frame's rows from frmPath. */
	public static int[][][] loadFrameSet( int frames, int width, String flPath, String frmPath )
	{
		try
		{
			DataInputStream in = new DataInputStream( MidletApp.openResource( GameUtil.class, flPath ) );
			int[][][] data = new int[ frames ][][];
			for ( int f = 0; f < frames; f++ )
				data[ f ] = new int[ in.readUnsignedByte() ][ width ];
			in.close();

			in = new DataInputStream( MidletApp.openResource( GameUtil.class, frmPath ) );
			for ( int f = 0; f < frames; f++ )
				for ( int r = 0; r < data[ f ].length; r++ )
					for ( int j = 0; j < width; j++ )
						data[ f ][ r ][ j ] = in.readShort();
			in.close();
			return data;
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	/** The loaders close their own streams, so nothing is left to free. */
	public static void finishLoading()
	{
	}

	/** loadImage keeps no cache, so there is nothing to drop. */
	public static void clearCache()
	{
	}
}
