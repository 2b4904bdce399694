/*
 * Keeps key presses and releases as static bit masks and freezes them once per period with latch.
 * press and release turn a key code into one bit with keyToMask and update the pending masks.
 * latch copies the pending masks into the ones that wasHeld and isDown read, then clears the
 * pressed and released masks. While enabled is false, each press or release wipes the pending
 * masks instead of recording anything.
 */
package com.renrelix.sos46hdbyyy.engine;

public class KeyState
{
	public static boolean enabled = true;

	private static int currentKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;

	private static int previousKeys = 0;

	private static int stableKeys = 0;
	private static int changedKeys = 0;

	/**
	 * Leaves the latched masks alone, so wasHeld and isDown keep answering from the last latch.
	 */
	public static final void clearPending()
	{
		currentKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Takes a bit mask, not a key code: ask with the bit keyToMask gives, such as 1 << 5 for '5'.
	 * With several bits set, it is true if any of them was pressed.
	 */
	public static final boolean wasHeld( int key )
	{
		return ( stableKeys & key ) != 0;
	}

	public static final void latch()
	{
		// After this, wasHeld reports keys pressed at any time in the last period, even if already
		// released, and isDown reports keys still down at latch time.
		stableKeys = pressedKeys;
		previousKeys = currentKeys;
		changedKeys = releasedKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	public static final boolean isDown( int key )
	{
		return ( previousKeys & key ) != 0;
	}

	public static final void press( int key )
	{
		if ( !enabled )
		{
			clearPending();
			return;
		}
		key = keyToMask( key );
		pressedKeys |= key;
		currentKeys |= key;
	}

	public static final void release( int key )
	{
		if ( !enabled )
		{
			clearPending();
			return;
		}
		key = keyToMask( key );
		releasedKeys |= key;
		currentKeys &= ~key;
	}

	// maps a key code to its bit in the key masks
	private static final int keyToMask( int key )
	{
		// Several codes share one bit, so any of them counts as the same key, and '0' to '9' take
		// bits 0 to 9. An unknown code gives 0, so press and release then leave the masks
		// unchanged.
		switch( key )
		{
			case -22:
			case -7:
			case 22:
				return 1 << 17;

			case -21:
			case -6:
			case 21:
				return 1 << 16;

			case -20:
			case -5:
			case 20:
				return 1 << 18;

			case -4:
			case 5:
				return 1 << 15;

			case -3:
			case 2:
				return 1 << 14;

			case -2:
			case 6:
				return 1 << 13;

			case -1:
			case 1:
				return 1 << 12;

			case '#':
				return 1 << 10;

			case '*':
				return 1 << 11;

			case '0':
				return 1 << 0;

			case '1':
				return 1 << 1;

			case '2':
				return 1 << 2;

			case '3':
				return 1 << 3;

			case '4':
				return 1 << 4;

			case '5':
				return 1 << 5;

			case '6':
				return 1 << 6;

			case '7':
				return 1 << 7;

			case '8':
				return 1 << 8;

			case '9':
				return 1 << 9;

			default:
				return 0;
		}
	}
}
