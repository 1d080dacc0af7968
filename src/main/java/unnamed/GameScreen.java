/*
 * Runs the game as a numbered state machine: update and render both branch on the static state to
 * the menu, level, logo, loading or extra-content code. setState prepares each state. The loading
 * states (0, 3, 5, 9, 12, 13) advance stateTimer through updateTransition, which frees old data on
 * tick 0, runs one loader step per tick and then switches to nextState. Key and pointer callbacks
 * collect into static bitmasks and coordinates, and update maps and clears them once per tick.
 * Sounds are registered during the state-0 load, fetched through d, and started only after a
 * priority and duration check against the last sound played.
 */
package unnamed;

import com.ea.sdk.l;
import com.ea.sdk.m;
import com.ea.sdk.n;
import com.ea.sdk.p;

public class GameScreen implements p {
	
	/**
	 * Static, yet set from the constructor, so the last GameScreen built supplies the display to
	 * every static method.
	 */
	private static n display;
	
	/**
	 * Changed only by setState. update, render, mapKeys and the input callbacks all branch on it.
	 */
	private static int state;
	public static int getState() {
		return state;
	}
	
	private com.ea.sdk.e cachedSprite = null;
	private int[] cachedInts1 = null;
	private int[] cachedInts2 = null;
	private boolean cachedFlag = false;
	
	com.ea.sdk.e fb = l.a(360, 640);
	private static Sprite logo;
	private static int logoIndex;
	private static int logoTime;
	/**
	 * Loading counters: stateTimer starts at -2, load steps run while it is in 0 to stateEnd-1,
	 * and setState(nextState) runs when it reaches stateEnd+2. menuToLoad is handed to
	 * MenuScene.loadStep.
	 */
	private static int stateTimer;
	private static int stateEnd;
	private static int nextState;
	private static int menuToLoad;
	/**
	 * -1 means none. It is set to 20 or 15 before a load, passed to MenuScene.loadStep, and reset
	 * when that load finishes.
	 */
	private static int startScreen = -1;
	/**
	 * A nonzero value restarts a load: updateTransition sets stateTimer to -1, so the next tick
	 * reaches 0 again, repeats the freeing and clears the flag.
	 */
	public static int waitFlag;
	private static boolean moreGamesReady;
	private static long lastTime;
	/**
	 * pressedKeys holds the keys currently down. pressedKeysFrame and releasedKeys hold the keys
	 * that went down or came up since the last update, which clears both.
	 */
	private static int pressedKeys;
	private static int pressedKeysFrame;
	private static int releasedKeys;
	public static int pointerX;
	public static int pointerY;
	public static boolean pointerDown;
	public static boolean pointerEvent;
	// Where the pointer went down: drags move pointerX and pointerY, a swipe is measured from here.
	private static int pressX;
	private static int pressY;
	private static boolean initialized = false;
	private static boolean soundEnabledFlag = true;
	/**
	 * True while the last update saw width greater than height. It lets pause and resume fire once
	 * per orientation change.
	 */
	private static boolean landscape = false;
	private static Sprite flipImage;
	private static boolean unusedFlag = false;
	boolean pausedOnce = false;
	boolean resumedOnce = false;
	public static int reservedCount = 0;
	public static int reservedIndex = 0;
	public GameScreen(n display) {
		this.display = display;
	}
	
	/**
	 * The resource table loads first because the later loaders and the sound lookups go through
	 * ResourceIndex. initSound must create player and soundFormat before the state-0 load steps in
	 * update reach loadSound.
	 */
	public void init() {
		display.b(0);
		ResourceIndex.load();
		MathUtil.init();
		MenuScene.initialize(display);
		Game.initCheat();
		SkirmishBattle.loadStatTables();
		LevelRenderer.loadTables();
		setState(0);
		initSound();
	}
	
	/**
	 * loadSound tries these in order. The index it picks is kept in soundFormat so that d rebuilds
	 * the same file name.
	 */
	private static final String[] soundExtensions = new String[] { ".mid", ".wav", ".qcp" };
	/**
	 * A sound id is an index into these 18 names, and startSound ignores ids of 18 or more. Ids 6
	 * (theme) and 15 (qtheme) loop.
	 */
	public static final String[] soundNames = new String[] { 
		"elf", "valkyrie", "warrior", "wizard", "welcome", "shoot",
		"theme", "door", "haha", "needfood", "abouttodie", 
			
		"someoneshotfood", "dontshootfood", "bravery", "pickup",
		"qtheme", "dmg1", "dmg2" };
	
	/**
	 * For sound id, entry 2*id is its priority and entry 2*id+1 is how many milliseconds it holds
	 * off sounds of equal or lower priority. For example, id 6 has priority 5 and holds for 33500.
	 */
	private static final int[] soundLimits = new int[] { 
		// pairs of priority and duration
		2, 550, 2, 980, 2, 670, 2, 670, 9, 760, 
		0, 230, 5, 33500, 4, 150, 8, 480, 6, 1550, 
		6, 1280, 3, 1780, 3, 1950, 3, 2200, 4, 1400,
		5, 26500, 1, 1000, 1, 1000
	};

	private static boolean soundEnabled = true;
	
	private static m player;

	/**
	 * d sets an entry to true when it finds the sound's bytes. startSound skips any id whose entry
	 * is still false.
	 */
	public static boolean[] soundLoaded;
	private static int[] soundFormat;
	
	private static int lastPlayed = -1;
	/**
	 * Milliseconds since the last sound started. Each update adds dt, and startSound sets it back
	 * to 0.
	 */
	private static long soundElapsed;
	private static boolean vibrationOn = true;
	
	private static SafeLayer moreGames;
	
	/**
	 * After this call, initSound must run again before isSoundLoaded, startSound or d can be used.
	 */
	public void releaseSounds() {
		soundLoaded = null;
		soundFormat = null;
	}

	/**
	 * Id of a sound to restart after resume, or -1. setState clears it on every state change
	 * except 11 to 6.
	 */
	static int queuedSound = -1;
	static int queueDelay;
	
	public void update(long currentTime) {
		// While the screen is wider than tall, nothing updates. pause() runs once on entering
		// landscape and resume() once on leaving it.
		if (display.getWidth() > display.getHeight()) {
			if (!landscape) {
				pause();
				landscape = true;
			}
			return;
		}
		if (landscape) {
			resume();
		}
		landscape = false;
		
		// lastTime starts at 0, so the first tick's dt is the whole currentTime value.
		int dt = (int)(currentTime - lastTime);
		boolean updatedAnimation = false;
		
		// These are keys pressed and released within one tick. pressedKeys has already lost them,
		// so this puts them back for a single frame.
		int tappedKeys = pressedKeysFrame & releasedKeys;
		// input holds held keys plus such taps, while newInput holds only keys that went down since
		// the last tick.
		int input = mapKeys(pressedKeys | tappedKeys);
		int newInput = mapKeys(pressedKeysFrame);
		// Clearing right after reading makes each press or release count in one update only.
		releasedKeys = 0;
		pressedKeysFrame = 0;
		
		// queueDelay counts down every tick. After resume() sets it to 10, the queued sound starts on
		// the eleventh tick.
		if (queueDelay-- == 0 && queuedSound != -1) {
			playSound(queuedSound);
			queuedSound = -1;
		}
		
		switch (state) {
		case 0:
		case 3:
		case 5:
		case 9:
		case 12:
		case 13:
			updateTransition();
			break;
		case 1:
		case 4:
		case 7:
		case 10:
			// Menu states see only fresh presses, and resetInput also drops the held keys, so
			// holding a key never repeats in a menu.
			MenuScene.handleInput(dt, newInput, updatedAnimation);
			resetInput();
			break;
		case 2: // logo
			updateLogo(currentTime, newInput);
			break;
		case 6: // level 
			Game.update(dt, input, newInput, updatedAnimation);
			LevelRenderer.tick(dt, input, updatedAnimation);
			break;
		case 8: // moregames 
			// If the more-games layer is not ready, the game falls back to state 4.
			if (moreGames.isReady())
				moreGames.tick();
			else {
				l.b(5);
				setState(4);
			}
			break;
		case 11:
			// State 11 feeds held keys to the menu and keeps at least one redraw frame pending,
			// while render draws the level beneath it.
			MenuScene.handleInput(dt, input, updatedAnimation);
			resetInput();
			MenuScene.redrawFrames = MathUtil.max(MenuScene.redrawFrames, 1);
			break;
		}
		
		// This line is skipped while in landscape, so the first portrait tick afterwards gets a dt
		// covering the whole landscape period.
		lastTime = currentTime;
		soundElapsed += dt;
		pointerEvent = false;
	}

	/**
	 * Mirrors update's state branches. In landscape it paints over the screen and draws the flip
	 * image instead, loading that image the first time it is needed.
	 */
	public void render(com.ea.sdk.i g) {
		if (display.getWidth() > display.getHeight()) {
			if (flipImage == null)
				flipImage = Sprite.load("/flip.png");
			g.a(0);
			g.c(0, 0, display.getWidth(), display.getHeight());
			if ("NOKIA_N97".equals("HTC_TOUCHPRO2HALF"))
				flipImage.drawFrame(g, 20, 20, 0, 0, 3, 0);
			else
				flipImage.drawFrame(g, 0, 0, 0, 0, 20, 0);

			return;
		}
		try {
			switch (state) {
			case 0:
			case 3:
			case 5:
			case 9:
			case 12:
			case 13:
				MenuScene.paintLoading(g, stateTimer, stateEnd);
				break;
			case 1:
			case 4:
			case 7:
			case 10:
				MenuScene.render(g);
				break;
			case 2: // logo
				renderLogo(g);
				break;
			case 6: // level
				LevelRenderer.render(g, false);
				break;
			case 8: // moregames 
				if (moreGames.isReady())
					moreGames.draw(g);
				break;
			case 11:
				LevelRenderer.render(g, true);
				MenuScene.render(g);
				break;
			}
		} catch(Exception e) {
			return;
		}
	}
	

	/**
	 * Input and pointer are cleared first so that a key or touch from the old state never reaches
	 * the new one. In the loading states stateEnd comes from menuToLoad: state 0 gives 17*2+1 =
	 * 35, states 5 and 9 give 10*3+2 = 32, and states 3, 12 and 13 give 17.
	 */
	public static void setState(int newState) {
		resetInput();
		resetPointer();
		
		// Moving from state 11 back to 6 keeps any queued sound. Every other change drops it.
		if (state == 11 && newState == 6) {
			// do nothing
		} else
			queuedSound = -1;
		state = newState;
		switch(state) { 
		case 0:
			stateTimer = -2;
			menuToLoad = 2;
			stateEnd = 17 * menuToLoad + 1;
			nextState = 1;
			break;
		case 2: // logo
			resetLogo();
			break;
		case 10:
			MenuScene.showMenu(1);
			break;
		case 4:

			break;
		case 5:
		case 9:
			stopSound();
			stateTimer = -2;
			menuToLoad = 3;
			stateEnd = 10 * menuToLoad + 2;
			nextState = 10;
			break;
		// After showing menu 3, this case falls into default and breaks.
		case 11:
				MenuScene.showMenu(3);
		default:
			break;
		// States 13 and 3 fall into case 12. All three load menu 1 over 17 ticks and then go to
		// state 4.
		case 13:
			
		case 3:
			
		case 12:
			stopSound();
			stateTimer = -2;
			menuToLoad = 1;
			stateEnd = 17 * menuToLoad;
			nextState = 4;
			// State 13 opens start screen 20. State 12 opens 15 only when the high-score table
			// accepts the result: the points in classic mode, otherwise the score. State 3 falls
			// through to the break of case 6.
			if (newState == 13) {
				startScreen = 20;
				break;
			} else if (newState == 12) {
				if (Game.isClassicMode()) {
					if (MenuScene.insertHighScore(Game.getPoints())) {
						startScreen = 15;
					}
				} else {
					if (MenuScene.insertHighScore(Game.getScore())) {
						startScreen = 15;
					}
				}
				break;
			}
			// fall through
		case 6: // level
			break;
		case 7:
			MenuScene.showMenu(0);
			break;
		case 8: // moregames 
			l.b(8);
			moreGames.load("mnu");
			break;
		}
	}
	
	/**
	 * Example for state 12: stateTimer goes -1, then 0, where the old data is freed. Load steps
	 * run at 0 to 16, ticks 17 and 18 idle, and setState(4) runs at 19. A nonzero waitFlag sends
	 * the timer back to -1, which restarts the whole sequence.
	 */
	private static void updateTransition() {
		stateTimer++;
		if (stateTimer == 0) {
			switch (state) {
			case 0:
			case 3:
			case 5:
			case 9:
			case 12:
			case 13:
				MenuScene.releaseMenuData();

				LevelRenderer.unloadLevel();
				Game.releaseMaps();
				SkirmishBattle.freeAll();
				disposeMoreGames();
				break;
			}
			waitFlag = 0;
		}
		if (waitFlag != 0) {
			stateTimer = -1;
		} else if (stateTimer == stateEnd + 2) {
			startScreen = -1;
			setState(nextState);
		} else if (stateTimer >= 0 && stateTimer < stateEnd) {
		switch (state) {
		case 5:
		case 9:
			// States 5 and 9 give every loader the same step number, from 0 to 31.
			MenuScene.loadStep(menuToLoad, stateTimer, startScreen);
			
			// Loads the leveldata
			Game.loadLevel(stateTimer);
			SkirmishBattle.init(stateTimer);
			
			LevelRenderer.loadStep(stateTimer);
			break;
		case 0:
			MenuScene.loadStep(menuToLoad, stateTimer, startScreen);
			// With stateEnd at 35, timer values 17 to 34 register sound ids 0 to 17, one per tick.
			// Earlier values give negative ids, which loadSound ignores.
			loadSound(stateTimer - 17);
			break;
		case 3:
		case 12:
		case 13:
			MenuScene.loadStep(menuToLoad, stateTimer, startScreen);
			break;
		}
		}
	}
	
	
	/**
	 * Exceptions are ignored. If obtaining the player fails, player stays null, and stopSound
	 * checks for that.
	 */
	private void initSound() {
		soundLoaded = new boolean[soundNames.length];
		soundFormat = new int[soundNames.length];
		try {
			player = m.a();
			player.a(this);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Uses the first extension whose file is in the resource index, records its position and
	 * registers the id with the player. If no extension matches, the sound is never registered and
	 * soundLoaded stays false.
	 */
	private static void loadSound(int id) {
		if (id < 0 || id >= soundNames.length)
			return;
		String file = null;
		int i;
		for (i = 0; i < soundExtensions.length; i++) {
			file = new StringBuffer().append("/").append(soundNames[id])
							.append(soundExtensions[i]).toString();
			if (ResourceIndex.exists(file)) {
				soundFormat[id] = i;
				player.b(id);
				return;
			}
		}
		return;
	}

	/**
	 * Sound id 14 plays only if sound is on at that point, because playSound checks isSoundOn. If
	 * sound ends up off, everything is stopped.
	 */
	public static void switchSound(boolean on, boolean playPickup) {
		m.a().a(on);
		if (playPickup) {
			playSound(14);
		}
		if(!isSoundOn()) {
			stopSound();
		}
	}

	public static boolean isSoundOn() {
		return m.a().d();
	}
	
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
	
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	public static boolean canPlaySound() {
		return false;
	}
	
	public static boolean isSoundLoaded(int id) {
		return soundLoaded[id];
	}
	
	/**
	 * Since canPlaySound returns false, only ids 6, 14 and 15 reach startSound.
	 */
	public static void playSound(int id) {
		if (!isSoundOn())
			return;
		
		if (id == 6 || id == 15 || id == 14) {
			startSound(id);
		} else {
			if (canPlaySound()) {
				startSound(id);
			}
		}
	}
	
	public static void vibrate(int ms) {
		if (isVibrationOn()) {
			m.a().e(ms);
		}
	}

	
	private static void resetLogo() {
		logoIndex = -1;
		logo = null;
	}
	
	/**
	 * On the first call (logoIndex -1) it frees the menu data and shows logo0. Each logo is
	 * replaced once more than 2000 ms have passed, and after logo3 the index reaches 4 and the
	 * state moves to 3. While logo3 is showing, every tick also blocks for 2000 ms in
	 * Thread.sleep.
	 */
	private static void updateLogo(long currentTime, int input) {
		// showing logos
		int nextState = -1;
		int elapsedTime = (int)currentTime - logoTime;
		if (logoIndex < 0) {
			MenuScene.releaseMenuData();
			
		}
		
		if (logoIndex == 3) {
			try {
				Thread.sleep(2000);
			} catch(Exception ex) { 
				
			}
		}
		
		if (elapsedTime > 2000 || logoIndex < 0 || (logoIndex > 0 && ((0 & 0x50) != 0))) {
			logoIndex++;
			logo = null;
			if (logoIndex >= 4) {
				nextState = 3;
			} else {
				logo = Sprite.load(new StringBuffer().append("/logo").append(logoIndex).append(".png").toString());
			}
			logoTime = (int)currentTime;
		}
		
		if (nextState >= 0) {
			setState(nextState);
		}
	}

	private static void renderLogo(com.ea.sdk.i g) {
		g.a(0);
		g.c(0, 0, 360, 640);
		// The point 180, 320 is the centre of the 360 by 640 area filled above.
		if (logo != null)
			logo.draw(g, 180, 320, 3);
	}

	
	public static boolean isMoreGamesReady() {
		return moreGamesReady;
	}
	

	/**
	 * Builds the layer from the menu font and the raw /moregames bytes, and moreGamesReady records
	 * whether it loaded. Every loading state drops the layer on tick 0, so this must run again
	 * before state 8 calls moreGames.load.
	 */
	public static void initMoreGames() {
		moreGames = new SafeLayer(360, 640);
		moreGames.setItems(MenuScene.getFontGlyphs());
		
		moreGames.setData(ResourceIndex.getRawBytes("/moregames"));
		
		moreGamesReady = moreGames.isLoaded();
	}

	private static void disposeMoreGames() {
		moreGames = null;
	}

	public void pause() {
		turnSoundOff();
		// Looping tracks are remembered so that resume() can queue them again. Leaving a level drops
		// the queue once more.
		if (lastPlayed == 6 || lastPlayed == 15) {
			queuedSound = lastPlayed;
		}
		stopSound();
		if (state == 6) {
			setState(7);
			queuedSound = -1;
		}
	}

	/**
	 * Forces at least two redraw frames and clears the keys, so input held across the pause is not
	 * seen.
	 */
	public void resume() {
		if (queuedSound != -1) {
			queueDelay = 10;
		}
		MenuScene.redrawFrames = MathUtil.max(MenuScene.redrawFrames, 2);
		resetInput();
	}

	/**
	 * Settings are saved first. ResourceIndex.unload comes after the modules that load through it,
	 * and the final calls reset Sprite and MathUtil.
	 */
	public void destroy() {
		MenuScene.saveSettings();
		SkirmishBattle.freeAll();
		LevelRenderer.unloadLevel();
		Game.releaseMaps();
		
		
		MenuScene.releaseMenuData();
		LevelRenderer.clearTables();
		
		Game.releaseArrays();

		SkirmishBattle.freeStatTables();
		MenuScene.release();
		releaseSounds();
		ResourceIndex.unload();
		Sprite.init();
		MathUtil.release();
	}

	public void sizeChanged(int width, int height) {
	}

	public static void resetInput() {
		pressedKeys = 0;
		pressedKeysFrame = 0;
		releasedKeys = 0;
	}
	
	/**
	 * Turns raw key bits into action bits: four direction groups give 4, 8, 1 and 2, and single
	 * keys give 16, 64, 32 and 0x80 to 0x800. In state 6 each direction group takes extra raw
	 * bits, so raw 0x100 gives 4 in a level but nothing elsewhere.
	 */
	private static int mapKeys(int input) {
		int i = 0;
		if (state == 6) {
			if ((input & 0x701) != 0) i |= 4;
			if ((input & 0x1c002) != 0) i |= 8;
			if ((input & 0x4904) != 0) i |= 1;
			if ((input & 0x12408) != 0) i |= 2;
		} else {
			if ((input & 0x201) != 0) i |= 4;
			if ((input & 0x8002) != 0) i |= 8;
			if ((input & 0x804) != 0) i |= 1;
			if ((input & 0x2008) != 0) i |= 2;
		}
		if ((input & 0x1010) != 0) i |= 16;
		if ((input & 32) != 0) i |= 64;
		if ((input & 64) != 0) i |= 32;
		
		if ((input & 0x80000) != 0) i |= 0x400;
		if ((input & 0x800000) != 0) i |= 0x800;
		if ((input & 0x20000) != 0) i |= 0x80;
		if ((input & 0x40000) != 0) i |= 0x100;
		if ((input & 0x80) != 0) i |= 0x200;
		return i;
	}
	
	/**
	 * The key is added to both the held mask and the per-tick mask. State 8 hands it to the
	 * more-games layer, and every other state passes it to Game.handleKey right away, outside
	 * update.
	 */
	public void keyPressed(int key, long time) {
		pressedKeys |= key;
		pressedKeysFrame |= key;
		if (state == 8)
			moreGames.pressKey(key);
		else
			Game.handleKey(key);
	}
	/**
	 * releasedKeys lets update catch a key that was pressed and released between two ticks.
	 */
	public void keyReleased(int key, long time) {
		pressedKeys &= ~key;
		releasedKeys |= key;
	}	
	
	/**
	 * Also tells the menu that the touch ended, at 0, 0.
	 */
	public static void resetPointer() {
		pointerDown = false;
		pointerEvent = false;
		MenuScene.onTouch(0, 0, false);
	}
	
	public void pointerPressed(int x, int y, long time) {
		MenuScene.onTouch(x, y, true);
		
		pointerX = x;
		pointerY = y;
		pressX = x;
		pressY = y;
		pointerDown = true;
		pointerEvent = true;
		if (state == 8) {
			moreGames.pressAt(x, y);
		}
	}


	public void pointerReleased(int x, int y, long time) {
		int dx = x - pressX;
		int dy = y - pressY;
		int ax = dx;
		int ay = dy;
		if (ax < 0)
			ax = -ax;
		if (ay < 0)
			ay = -ay;
		int key = 0;
		// Swipe: the larger axis decides, and it needs more than 8 pixels, e.g. dx 20, dy -5 gives
		// 8. Equal magnitudes count as vertical. The menu takes the key in its own bits.
		if (ax > ay) {
			if (dx > 8)
				key = 8;
			else if (dx < -8)
				key = 4;
		} else {
			if (dy > 8)
				key = 2;
			else if (dy < -8)
				key = 1;
		}
		
		if (key != 0)
			MenuScene.setTouchKey(mapKeys(key));
		
		// The release is reported at the last pressed or dragged position, not at x, y.
		MenuScene.onTouch(pointerX, pointerY, false);
		pointerDown = false;
		if (state == 8) {
			moreGames.releaseAt(x, y);
		}
	}

	public void pointerDragged(int x, int y, long time) {
		MenuScene.onTouch(x, y, true);
		pointerX = x;
		pointerY = y;
		pointerDown = true;
		if (state == 8) {
			moreGames.moveTo(x, y);
		}
	}

	public static void setVibrationOn(boolean on) {
		vibrationOn = on;
	}
	
	public static boolean isVibrationOn() {
		return vibrationOn;
	}
	
	/**
	 * In states 6 and 11 only the looping ids 6 and 15 get past the first check. A loaded sound
	 * then competes with the last one: if the last is still within its duration or is looping, the
	 * new sound stops it only with strictly higher priority and is dropped otherwise. For example,
	 * 100 ms after id 4 (priority 9, 760 ms), id 5 (priority 0) is dropped.
	 */
	private static void startSound(int id) {
		if (!canPlaySound() && (state == 6 || state == 11) && id != 6 && id != 15) {
			return;
		}
		boolean play = true;
		
		int idPair = id * 2;
		// This is -2 when lastPlayed is -1, and it is read only after lastPlayed >= 0 is checked.
		int lastPair = lastPlayed * 2;
		
		if (id < 18) {
			if (soundLoaded[id]) {
				if (lastPlayed >= 0 && (soundElapsed < soundLimits[lastPair + 1] || lastPlayed == 6 || lastPlayed == 15)) {
					if (soundLimits[lastPair] < soundLimits[idPair]) {
						player.d(lastPlayed);
					} else {
						play = false;
					}
				}
				if (play) {
					if (id == 6 || id == 15) {
						player.a(-1); // loop
					} else {
						player.a(1); // play
					}
					soundElapsed = 0;
					player.c(id);
					lastPlayed = id;
				}
			}
		}
	}
	
	public static void stopSound() {
		if (player != null) {
			player.c();
			lastPlayed = -1;
		}
	}
	
	/**
	 * Rebuilds the path loadSound found, using the recorded extension. The sound is marked loaded
	 * only when bytes come back; a null result leaves it unplayable.
	 */
	public byte[] d(int id) {
		byte[] data = ResourceIndex.getBytes(new StringBuffer().append("/")
						.append(soundNames[id]).append(soundExtensions[soundFormat[id]]).toString());
		if (data != null) {
			soundLoaded[id] = true;
			return data;
		}
		return null;
	}
	
	public static void setSoundOn(boolean on) {
		player.a(on);
	}
	
	public static void turnSoundOff() {
		// Both branches clear globals[1] and turn sound off. Only the listed menu positions also clear
		// menuValues[0] (the sound option shown) and force one redraw.
		if ((MenuScene.menuValues != null)
				&& ((MenuScene.menuId == 1 && MenuScene.currentMenu == 4) || (MenuScene.menuId == 3 && MenuScene.currentMenu == 0))) {
			MenuScene.menuValues[0] = 0;
			MenuScene.globals[1] = 0;
			MenuScene.redrawFrames = 1;
			setSoundOn(false);
		} else {
			MenuScene.globals[1] = 0;
			setSoundOn(false);
		}
	}
}
