/*
 * Plays sound data through javax.microedition.media. createPlayer picks a MIME type from the
 * data's first byte and builds a Player, prepare realizes and prefetches the selected player, play
 * rewinds and starts it, and stop tears it down. The inherited current index is -1 while nothing
 * plays; play sets it and stop clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.m;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends m
{
	private boolean	wavSupported;

	/**
	 * Checks once whether the device lists WAV among its supported content types.
	 */
	SoundPlayer()
	{
		String[] types = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < types.length; i++)
		{
			if (types[i].equals("audio/x-wav"))
			{
				wavSupported = true;
				return;
			}
		}
	}

	public final void setVolume(int level)
	{
		super.setVolume(level);
		// With nothing playing, only the inherited level is stored; it reaches the player's
		// VolumeControl here or on the next play.
		if (current == -1)
			return;
		Player player;
		if ((player = (Player) currentPlayer()) == null)
		{
			return;
		}
		((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
	}

	protected final Object createPlayer(byte[] data)
	{
		String mime = null;
		{
			switch (data[0])
			{
				case 35:
				{
					mime = "audio/amr";
					break;
				}
				case 82:
				{
					if (this.wavSupported)
					{
						mime = "audio/x-wav";
						break;
					}
					mime = "audio/x-wav";
				}
				break;
				case 77:
				{
					mime = "audio/midi";
					break;
				}
			}
		}
		// A first byte other than the three handled ones gives no player.
		if (mime == null)
		{
			return null;
		}
		Object player = null;
		try
		{
			ByteArrayInputStream stream;
			player = Manager.createPlayer(stream = new ByteArrayInputStream(data), mime);
			stream.close();
		}
		catch (Throwable e)
		{
		}
		// Null when the Player could not be created, since that error is swallowed.
		return player;
	}

	public final void prepare(int index)
	{
		super.prepare(index);
		try
		{
			Player player;
			(player = (Player) currentPlayer()).realize();
			// A failed prefetch is caught on its own, so the realized player is still kept.
			try
			{
				player.prefetch();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
		}
	}

	protected final void play(int index)
	{
		Object player;
		if ((player = currentPlayer()) == null)
		{
			return;
		}
		try
		{
			((Player) player).setLoopCount(loopCount);
			((Player) player).setMediaTime(0L);
		}
		catch (Exception e)
		{
		}
		try
		{
			((Player) player).start();
			((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(getVolume());
			// Set only after start succeeds, so a failed start leaves the previous index.
			this.current = index;
		}
		catch (Exception e)
		{
		}
	}

	protected final void stop()
	{
		if (current == -1)
			return;
		Player player;
		if ((player = (Player) currentPlayer()) == null)
		{
			return;
		}
		try
		{
			// 400 is STARTED and 300 PREFETCHED, so a running player is stopped and a prefetched
			// one deallocated before close.
			if (player.getState() == 400)
			{
				player.stop();
			}
			if (player.getState() == 300)
			{
				player.deallocate();
			}
			player.close();
			playerObj = null;
		}
		catch (Exception e)
		{
			return;
		}
		// Reached only when closing succeeded; on an exception current keeps its index.
		current = -1;
	}

	public final void vibrate2(int duration)
	{
		Display.getDisplay(SDKMIDlet.midlet).vibrate(duration);
	}

	protected final boolean isPlaying()
	{
		if (current == -1)
			return false;
		// True only in the STARTED state; a paused or prefetched player counts as idle.
		if (((Player) currentPlayer()).getState() == 400)
			return true;
		return false;
	}
}
