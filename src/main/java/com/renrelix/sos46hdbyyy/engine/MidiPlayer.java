/*
 * Wraps one AudioPlayer for a MIDI resource. play builds and prepares the player, resume starts it
 * looping, and pause and stop halt or release it. volume both sets the level and decides whether
 * resume and restartIfLooping do anything.
 */
package com.renrelix.sos46hdbyyy.engine;

import app.core.MidletApp;
import app.media.AudioPlayer;
import app.media.MediaFactory;
import app.media.control.VolumeController;

public class MidiPlayer
{
	/**
	 * volume is also an on switch: level is volume * 25, so 4 gives 100, and resume stops
	 * playback when it is 0 or less.
	 */
	public boolean looping = false;
	public int volume;
	public String fileName;
	AudioPlayer player = null;
	public VolumeController volumeControl = null;

	public void applyVolume()
	{
		if ( player != null )
		{
			// Fetches the control from the current player on every call and keeps it in
			// volumeControl. With no player, nothing changes.
			volumeControl = ( VolumeController ) player.getControl( "VolumeControl" );
			volumeControl.setLevel( volume * 25 );
		}
	}

	public void play( String fileName )
	{
		stop();
		try
		{
			this.fileName = fileName;
			// Any exception here or below is swallowed. If createPlayer throws, player stays null
			// while fileName keeps the requested name.
			player = MediaFactory.createPlayer( MidletApp.openResource( getClass(), fileName ), "audio/midi" );
			if ( player != null && player.getState() != 0 )
			{
				player.realize();
				player.prefetch();
			}

			applyVolume();
		}
		catch ( Exception e )
		{
		}
	}

	public void resume()
	{
		if ( volume <= 0 )
		{
			stop();
			return;
		}

		try
		{
			if ( player != null && player.getState() == 300 )
			{
				// Loops indefinitely.
				player.setLoopCount( -1 );
				player.start();
			}
		}
		catch ( Exception e )
		{
		}
	}

	public void pause()
	{
		try
		{
			if ( player != null && player.getState() == 400 )
				player.stop();
		}
		catch ( Exception e )
		{
		}
	}

	public void stop()
	{
		if ( player != null )
		{
			player.close();
			player = null;
			System.gc();
			fileName = null;
		}
	}

	public void restartIfLooping()
	{
		// play receives fileName as an argument, so the name survives the stop() inside play that
		// clears the field.
		if ( player != null && player.getState() != 400 && volume > 0 )
			play( fileName );
	}
}
