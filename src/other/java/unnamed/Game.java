/*
 * Runs the application as a state machine, where update advances the current state and paint draws
 * it, with updateAllowed and frameReady making the two alternate. Loading states count frame up
 * from -2, reset the managers at 0, feed one load step per frame to Screens, LevelManager,
 * UnitManager and EffectManager, and then switch to nextState. Raw key bits gathered by keyPressed
 * and keyReleased are turned into game bits by mapKeys on each update. Sounds are ids into
 * soundNames, are loaded during the first loading screen, and are played under the rank and timing
 * rules of soundTiming.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

public final class Game implements GameInterface, GameListener
{
	public static int getState()
	{
		return state;
	}

	private static GameHost				canvas;

	/** Current game state. */
	private static int					state;
	private static Sprite				logo;
	/** Index of the currently displayed logo slide, or -1 if not yet started. */
	private static int					logoIndex;
	/** Timestamp (clock time) when the current logo slide started displaying. */
	private static int					logoTime;
	private static int					frame;
	private static int					frameLimit;
	private static int					nextState;
	private static int					menuLength;
	private static int					selected		= -1;
	/**
	 * Any nonzero value makes a loading screen redo its reset frame; update clears it after that
	 * reset.
	 */
	public static int					transition;
	private static boolean				moreGames;
	private static long					lastTime;
	private static int					heldKeys;
	private static int					pressedKeys;
	private static int					releasedKeys;
	/**
	 * update sets frameReady and clears updateAllowed, and paint does the reverse, so each update
	 * is drawn once before the next runs.
	 */
	private static boolean				frameReady		= false;
	private static boolean				updateAllowed	= true;
	/** Whether the device is currently in landscape orientation. */
	private static boolean				landscape		= false;
	/** Cached "rotate to portrait" hint image used when device is landscape. */
	private static Sprite				flipImage;

	/**
	 * loadSoundFile tries these in order and stores the index of the first one found in
	 * soundFormat.
	 */
	private static final String[]		audioExtensions	= new String[]
	{ ".mid", ".wav", ".qcp" };

	private static String[]				soundNames	=
													{ "elf", "valkyrie", "warrior", "wizard", "welcome", "shoot",
			"theme", "door", "haha", "needfood", "abouttodie", "someoneshotfood", "dontshootfood", "bravery",
			"pickup", "qtheme", "dmg1", "dmg2" };
	/**
	 * Two entries per sound id: a rank, then a time. While a sound is within its time, or while a
	 * theme plays, a new request is dropped unless its rank is higher. For example, sound 14 (rank
	 * 4) is dropped while theme 6 (rank 5) plays.
	 */
	private static final int[]			soundTiming	=
													{ 2, 550, 2, 980, 2, 670, 2, 670, 9, 760, 0, 230, 5, 33500, 4,
			150, 8, 480, 6, 1550, 6, 1280, 3, 1780, 3, 1950, 3, 2200, 4, 1400, 5, 26500, 1, 1000, 1, 1000 };

	private static SoundBase			soundManager;
	private static boolean[]			soundLoaded;
	private static int[]				soundFormat;
	private static int					currentSound	= -1;
	private static long					soundTime;
	private static boolean				soundEnabled	= true;

	private static MenuScreen			menu;

	public Game(GameHost host)
	{
		MidletHost.setSize(240, 320);
		canvas = host;
	}

	public final void init()
	{
		try
		{
			ResourceReader reader;
			int size;
			// The resource size in bytes over 4 gives the int count, and entryCount is half of
			// that, so there are two ints per entry. A read failure is swallowed and leaves the
			// table unset.
			ResourceLoader.entryCount = (size = (reader = new ResourceReader(0)).size() >> 2) >> 1;
			ResourceLoader.table = new int[size];
			for (int i = 0; i < size; i++)
			{
				ResourceLoader.table[i] = reader.readInt();
			}
		}
		catch (Exception e)
		{
		}
		// Sine table: each half runs forward up to the peak and back again, the second half negated
		byte[] sinData;
		int[] sinTable;
		if ((sinData = ResourceLoader.readBytes("/sintab.bin")) == null)
		{
			sinTable = null;
		}
		else
		{
			int[] table = new int[512];
			int pos = 0;
			for (int half = 0; half < 2; half++)
			{
				int step = 2;
				int angle = 0;
				int offset = 0;
				while (angle < 256)
				{
					int value;
					if (angle == 128)
					{
						// The peak 65536 is not read from the file. From here the step is
						// negative, so angles above 128 reuse earlier values in reverse; for
						// example, angle 129 reads offset 254, as angle 127 did.
						value = 65536;
						step = -step;
					}
					else
					{
						value = 0;
						for (int b = 0; b < 2; b++)
						{
							// Two bytes per value, with the high byte first.
							value |= (sinData[offset + b] & 0xff) << (2 - b - 1 << 3);
						}
					}
					if (half == 1)
					{
						value = -value;
					}
					table[pos++] = value;
					angle++;
					offset += step;
				}
			}
			sinTable = table;
		}
		MathTables.sinTable = sinTable;
		// Arctangent table: 8 runs of 64 values built from a start value, a delta and a shared bit mask
		byte[] atanData;
		byte[] atanTable;
		if ((atanData = ResourceLoader.readBytes("/atan.bin")) == null)
		{
			atanTable = null;
		}
		else
		{
			// Eight runs of 64 fill indexes 0 to 511, and the 8 file bytes at offset 24 are copied
			// unchanged into 512 to 519.
			byte[] table = new byte[520];
			System.arraycopy(atanData, 24, table, 512, 8);
			int src = 0;
			int dst = 0;
			while (src < 16)
			{
				byte start = atanData[src];
				byte delta = atanData[src + 1];
				int value = start;
				int maskByte = 16;
				int bit = 7;
				for (int n = 0; n < 64; n++)
				{
					// Each entry is written before its mask bit is tested, so a run's first entry
					// is always its start value and a set bit adds delta to the next entry. Mask
					// bits are read from byte 16 upward, high bit first.
					table[n + dst] = (byte) value;
					if ((atanData[maskByte] & 1 << bit) != 0)
					{
						value += delta;
					}
					if (--bit < 0)
					{
						bit = 7;
						maskByte++;
					}
				}
				src += 2;
				dst += 64;
			}
			atanTable = table;
		}
		MathTables.atanTable = atanTable;
		MathTables.expTable = new byte[1226];
		for (int i = 0; i < 1226; i++)
		{
			MathTables.expTable[i] = (byte) MathTables.computeExp(i, true);
		}
		// The fixed seed is advanced by 0 to 65535 draws taken from the clock's low 16 bits, so
		// the random sequence differs between runs.
		MathTables.seed = -739132197L;
		int i = (int) System.currentTimeMillis() & 0xFFFF;
		while (i-- > 0)
		{
			MathTables.nextRandom();
		}
		Screens.init();
		LevelManager.init();
		UnitManager.init();
		EffectManager.init();
		setState(0);
		soundLoaded = new boolean[18];
		soundFormat = new int[18];
		try
		{
			(soundManager = SoundBase.getInstance()).init(this);
			soundManager.setVolume(70);
		}
		catch (Exception e)
		{
		}
	}

	public final void update(long time)
	{
		if (((Canvas) canvas).getWidth() > ((Canvas) canvas).getHeight())
		{
			// Turning to landscape pauses once. While landscape, no update runs, and the return to
			// portrait resumes.
			if (!landscape)
			{
				pause();
				landscape = true;
			}
			return;
		}
		if (landscape)
		{
			resume();
		}
		landscape = false;
		if (!updateAllowed)
		{
			return;
		}
		int elapsed = (int) (time - lastTime);
		// A key both pressed and released since the last update is added to the held set for this
		// update, so a tap shorter than a frame still counts as held.
		int keys = pressedKeys & releasedKeys;
		int unifiedHeld = mapKeys(heldKeys | keys);
		int unifiedPressed = mapKeys(pressedKeys);
		releasedKeys = 0;
		pressedKeys = 0;
		// resume sets pendingDelay to 10, so the remembered theme replays on the eleventh update
		// after it.
		if (pendingDelay-- == 0 && pendingSound != -1)
		{
			playSound(pendingSound);
			pendingSound = -1;
		}
		switch (state)
		{
			case 2:
			{
				int result = -1;
				int elapsedLogo = (int) time - logoTime;
				if (logoIndex < 0)
				{
					Screens.reset();
				}
				if (logoIndex == 3)
				{
					try
					{
						Thread.sleep(2000L);
					}
					catch (Exception e)
					{
					}
				}
				// Each slide stays for more than 2000 clock units. On the first update logoIndex
				// goes from -1 to 0 and logo0 loads, and once the index reaches 4 the game moves
				// to state 3.
				if (elapsedLogo > 2000 || logoIndex < 0)
				{
					logoIndex++;
					logo = null;
					System.gc();
					if (logoIndex >= 4)
					{
						result = 3;
					}
					else
					{
						logo = Sprite.load("/logo" + logoIndex + ".png");
					}
					logoTime = (int) time;
				}
				if (logoIndex > 0)
				{
					;
				}
				if (result >= 0)
				{
					setState(3);
				}
				break;
			}
			case 1:
			case 4:
			case 7:
			case 10:
			{
				Screens.handleKeys(unifiedPressed);
				resetKeys();
			}
				break;
			case 11:
			{
				Screens.handleKeys(unifiedHeld);
				resetKeys();
				Screens.screenValue = MathTables.scale(Screens.screenValue, 1);
			}
				break;
			case 8: // menu: check availability and advance
			{
				if (menu.isReady())
				{
					menu.advance();
				}
				else
				{
					MidletHost.setMode(5);
					setState(4);
				}
				break;
			}
			case 6: // gameplay: level update + effect tick
			{
				LevelManager.updateLevel(elapsed, unifiedHeld, unifiedPressed);
				EffectManager.tick();
				break;
			}
			case 0:
			case 3:
			case 5:
			case 9:
			case 12:
			case 13:
			{
				// frame starts at -2; at 0 everything is reset, then frames up to frameLimit load step by step
				if (++frame == 0)
				{
					// setState leaves frame at -2, so this reset runs on the second update of a
					// loading state.
					switch (state)
					{
						case 0:
						case 3:
						case 5:
						case 9:
						case 12:
						case 13:
						{
							Screens.reset();
							EffectManager.reset();
							LevelManager.reset();
							UnitManager.reset();
							menu = null;
							break;
						}
					}
					transition = 0;
				}
				if (transition != 0)
				{
					// The next update brings frame back to 0 and resets everything again before
					// loading goes on.
					frame = -1;
				}
				else if (frame == frameLimit + 2)
				{
					// Frames frameLimit and frameLimit + 1 only paint. For example, state 0 loads
					// on frames 0 to 34 and enters state 1 at frame 37.
					selected = -1;
					setState(nextState);
				}
				else if (frame >= 0 && frame < frameLimit)
				{
					switch (state)
					{
						case 0:
						{
							Screens.updateScreen(menuLength, frame, selected);
							// Sounds load one per frame on frames 17 to 34, for ids 0 to 17.
							// Earlier frames pass negative ids, which loadSoundFile ignores.
							loadSoundFile(frame - 17);
							break;
						}
						case 3:
						case 12:
						case 13:
						{
							Screens.updateScreen(menuLength, frame, selected);
							break;
						}
						case 5:
						case 9:
						{
							Screens.updateScreen(menuLength, frame, selected);
							LevelManager.update(frame);
							UnitManager.update(frame);
							EffectManager.update(frame);
							break;
						}
					}
				}
				break;
			}
		}
		lastTime = time;
		soundTime += elapsed;
		updateAllowed = false;
		frameReady = true;
	}

	public final void paint(GraphicsWrapper g)
	{
		if (((Canvas) canvas).getWidth() > ((Canvas) canvas).getHeight())
		{
			if (flipImage == null)
			{
				flipImage = Sprite.load("/flip.png");
			}
			g.setColor(0);
			g.setClip(0, 0, ((Canvas) canvas).getWidth(), ((Canvas) canvas).getHeight());
			if ("NOKIA_6133".equals("HTC_TOUCHPRO2HALF"))
			{
				flipImage.drawFrame(g, 20, 20, 0, 0, 3);
			}
			else
			{
				flipImage.drawFrame(g, 0, 0, 0, 0, 20);
			}
			return;
		}
		if (!frameReady)
		{
			return;
		}
		try
		{
			switch (state)
			{
				case 2:
				{
					g.setColor(0);
					g.setClip(0, 0, 240, 320);
					if (logo != null)
					{
						logo.draw(g, 120, 160, 3);
					}
					break;
				}
				case 1:
				case 4:
				case 7:
				case 10:
				{
					Screens.paintMenu(g);
				}
					break;
				case 6:
				{
					EffectManager.paint(g, false);
				}
					break;
				case 11:
				{
					EffectManager.paint(g, true);
					Screens.paintMenu(g);
				}
					break;
				case 8:
				{
					if (menu.isReady())
					{
						menu.paint(g);
					}
					break;
				}
				case 0:
				case 3:
				case 5:
				case 9:
				case 12:
				case 13:
				{
					Screens.paintScreen(g, frame, frameLimit);
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			// Reached only after drawing; the landscape and not-ready paths return earlier and
			// leave updateAllowed unchanged.
			Thread.sleep(20L);
		}
		catch (Exception e)
		{
		}
		updateAllowed = true;
		frameReady = false;
	}

	public static void setState(int newState)
	{
		resetKeys();
		switch (state)
		{
			case 11:
			{
				// Going from state 11 to 6 keeps a remembered theme; any other change drops it.
				if (newState == 6)
				{
					break;
				}
			}
			default:
			{
				pendingSound = -1;
			}
		}
		state = newState;
		switch (newState)
		{
			case 2:
			{
				logoIndex = -1;
				logo = null;
			}
				break;
			case 0:
			{
				frame = -2;
				menuLength = 2;
				frameLimit = 35;
				nextState = 1;
			}
				break;
			case 12:
			case 13:
			case 3:
			{
				stopSound();
				frame = -2;
				menuLength = 1;
				frameLimit = 17;
				nextState = 4;
				if (newState == 13)
				{
					// States 13 and 12 load the same screen with different selections. 13 always
					// selects 20, while 12 selects 15 only when the level is available and
					// otherwise keeps the earlier selection.
					selected = 20;
					break;
				}
				if (newState == 12)
				{
					if (LevelManager.isFirstLevel())
					{
						if (Screens.isAvailable(LevelManager.nextLevel()))
						{
							selected = 15;
						}
					}
					else
					{
						selected = Screens.isAvailable(LevelManager.currentLevel()) ? 15 : selected;
					}
				}
			}
				break;
			case 5:
			case 9:
			{
				stopSound();
				frame = -2;
				menuLength = 3;
				// Level loading runs 32 steps through the level, unit and effect managers and then
				// enters state 10.
				frameLimit = 32;
				nextState = 10;
				break;
			}
			case 10:
			{
				Screens.openScreen(1);
				break;
			}
			case 11:
			{
				Screens.openScreen(3);
				break;
			}
			case 7:
			{
				Screens.openScreen(0);
				break;
			}
			case 8:
			{
				MidletHost.setMode(8);
				// Needs the menu built by initMenu, and a loading screen's reset frame sets menu
				// back to null.
				menu.show("mnu");
				break;
			}
		}
	}

	private static void loadSoundFile(int index)
	{
		// If no file exists under any extension, the sound is not prepared and its soundFormat
		// keeps its old value.
		if (index >= 0 && index < 18)
		{
			int count = audioExtensions.length;
			for (int i = 0; i < count; i++)
			{
				if (ResourceLoader.findResource("/" + soundNames[index] + audioExtensions[i]) != -1)
				{
					soundFormat[index] = i;
					soundManager.prepare(index);
					return;
				}
			}
		}
	}

	public static void setSound(boolean enabled, boolean confirm)
	{
		SoundBase.getInstance().setEnabled(enabled);
		if (confirm)
		{
			try
			{
				if (enabled)
				{
					// Enabling with confirmation plays a short tone and waits 500 ms. Sound 14 is
					// then requested either way, and playSound drops it while sound is off.
					Manager.playTone(60, 1, 0);
					Thread.sleep(500L);
				}
			}
			catch (Exception e)
			{
			}
			playSound(14);
		}
		if (!SoundBase.getInstance().isEnabled())
		{
			stopSound();
		}
	}

	public static boolean isSoundOn()
	{
		return SoundBase.getInstance().isEnabled();
	}

	public static boolean isSoundLoaded(int index)
	{
		return soundLoaded[index];
	}

	public static void playSound(int sound)
	{
		int play = 1;
		// Only the themes 6 and 15 and sound 14 pass here, and 14 is held back in states 6 and 11.
		if (SoundBase.getInstance().isEnabled() && (sound == 6 || sound == 15 || sound == 14)
				&& (state != 6 && state != 11 || sound == 6 || sound == 15))
		{
			if (sound < 18 && soundLoaded[sound])
			{
				int i = sound << 1;
				int current = currentSound << 1;
				if (currentSound >= 0
						&& (soundTime < soundTiming[current + 1] || currentSound == 6 || currentSound == 15))
				{
					if (soundTiming[current] < soundTiming[i])
					{
						soundManager.stopAll();
					}
					else
					{
						play = 0;
					}
				}
				if (play != 0)
				{
					System.gc();
					soundManager.prepare(sound);
					soundManager.setVolume(70);
					if (sound == 6 || sound == 15)
					{
						soundManager.setLoopCount(-1);
					}
					else
					{
						soundManager.setLoopCount(1);
					}
					soundTime = 0L;
					soundManager.select(sound);
					currentSound = sound;
					soundManager.setVolume(70);
				}
			}
		}
	}

	public static void stopSound()
	{
		if (soundManager != null)
		{
			soundManager.release();
			// Clearing currentSound lets the next playSound start without a rank check.
			currentSound = -1;
		}
	}

	public final byte[] loadSoundData(int index)
	{
		byte[] data;
		if ((data = ResourceLoader.readBytes("/" + soundNames[index] + audioExtensions[soundFormat[index]])) != null)
		{
			// The loaded flag is set only here, on a successful read, and playSound skips any
			// sound without it.
			soundLoaded[index] = true;
			return data;
		}
		return null;
	}

	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	public static void playEffect(int duration)
	{
		if (soundEnabled)
		{
			SoundBase.getInstance().vibrate2(duration);
		}
	}

	public static boolean isMoreGamesEnabled()
	{
		return moreGames;
	}

	public static void initMenu()
	{
		menu = new MenuScreen();
		menu.setItems(Screens.getMenuItems());
		byte[] data = ResourceReader.readResource("/moregames", null);
		menu.setData(data);
		moreGames = menu.isAvailable();
	}

	public final void pause()
	{
		// On the two screens matched here, pausing also clears optionFlags[0] and sets screenValue
		// to 1. Both paths clear values[1] and mute the sound manager.
		if (Screens.optionFlags != null
				&& ((Screens.screenType == 1 && Screens.screenIndex == 4) || (Screens.screenType == 3 && Screens.screenIndex == 0)))
		{
			Screens.optionFlags[0] = 0;
			Screens.values[1] = 0;
			Screens.screenValue = 1;
			soundManager.setEnabled(false);
		}
		else
		{
			Screens.values[1] = 0;
			soundManager.setEnabled(false);
		}
		if (currentSound == 6 || currentSound == 15)
		{
			pendingSound = currentSound;
		}
		stopSound();
		if (state == 6)
		{
			// Pausing during gameplay opens state 7, and the theme is not replayed.
			setState(7);
			pendingSound = -1;
		}
	}

	private static int			pendingSound	= -1;
	private static int			pendingDelay;

	public final void resume()
	{
		if (pendingSound != -1)
		{
			pendingDelay = 10;
		}
		Screens.screenValue = MathTables.scale(Screens.screenValue, 2);
		resetKeys();
	}

	public final void destroy()
	{
		// Managers are reset before they are destroyed, and the shared tables are then dropped.
		Screens.release();
		UnitManager.reset();
		EffectManager.reset();
		LevelManager.reset();
		Screens.reset();
		EffectManager.destroy();
		LevelManager.destroy();
		UnitManager.destroy();
		Screens.clear();
		soundLoaded = null;
		soundFormat = null;
		ResourceLoader.table = null;
		MathTables.sinTable = null;
		MathTables.atanTable = null;
		MathTables.expTable = null;
	}

	private static void resetKeys()
	{
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	private static int mapKeys(int keys)
	{
		int mapped = 0;
		// In gameplay more raw keys count as directions, and some set two direction bits at once.
		// For example, raw 256 sets both 4 and 1 in state 6 but nothing outside it.
		if (state == 6)
		{
			if ((keys & 1793) != 0)
			{
				mapped = 4;
			}
			if ((keys & 114690) != 0)
			{
				mapped |= 8;
			}
			if ((keys & 18692) != 0)
			{
				mapped |= 1;
			}
			if ((keys & 74760) != 0)
			{
				mapped |= 2;
			}
		}
		else
		{
			if ((keys & 513) != 0)
			{
				mapped = 4;
			}
			if ((keys & 32770) != 0)
			{
				mapped |= 8;
			}
			if ((keys & 2052) != 0)
			{
				mapped |= 1;
			}
			if ((keys & 8200) != 0)
			{
				mapped |= 2;
			}
		}
		// Raw 4096 and raw 16 both give 16, while raw 32 and 64 map crosswise to 64 and 32.
		if ((keys & 4112) != 0)
		{
			mapped |= 16;
		}
		if ((keys & 32) != 0)
		{
			mapped |= 64;
		}
		if ((keys & 64) != 0)
		{
			mapped |= 32;
		}
		if ((keys & 524288) != 0)
		{
			mapped |= 1024;
		}
		if ((keys & 8388608) != 0)
		{
			mapped |= 2048;
		}
		if ((keys & 131072) != 0)
		{
			mapped |= 128;
		}
		if ((keys & 262144) != 0)
		{
			mapped |= 256;
		}
		if ((keys & 128) != 0)
		{
			mapped |= 512;
		}
		return mapped;
	}

	public final void keyPressed(int keyCode, long time)
	{
		heldKeys |= keyCode;
		pressedKeys |= keyCode;
		// Besides being stored for the next update, the raw code goes to the menu in state 8 and
		// unmapped to LevelManager otherwise.
		if (state == 8)
		{
			menu.handleKey(keyCode);
		}
		else
		{
			LevelManager.onKey(keyCode);
		}
	}

	public final void keyReleased(int keyCode, long time)
	{
		heldKeys &= ~keyCode;
		// The released bit stays until the next update, which combines it with pressedKeys to keep
		// short taps.
		releasedKeys |= keyCode;
	}
}
