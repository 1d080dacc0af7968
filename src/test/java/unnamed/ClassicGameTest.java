/*
 * Plays one classic game as seven tests in @Order sequence on a single program start, so each test
 * depends on the screen and game state its predecessor left and cannot run alone. Input reaches
 * the game through Emulator key presses, holds and taps, and through ClassicPlay's touch calls on
 * the canvas. Outcomes are read from drawn frames and text, and from static accessors of Game,
 * SkirmishBattle, GameScreen and MenuScene. Some tests also write lives, score, health, tile codes
 * or the Device directly and then let the running loop react.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.ea.sdk.Application;

/**
 * The classic game's jobs, played on one start of the program from the main menu to game over:
 * keys and taps on the canvas, checked by the screens, the text drawn and the game's values. Each
 * test leaves the game where the next one goes on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClassicGameTest {
	@BeforeAll
	static void start() {
		// Runs once for the whole class, so every test shares the same running program and its
		// static game state.
		Emulator.start();
	}

	/**
	 * Wraps the two expected strings into the array form Emulator.waitText takes.
	 */
	static void waitText(String a, String b) {
		Emulator.waitText(new String[] { a, b });
	}

	@Test
	@Order(1)
	void aChosenHeroStartsLevel1AfterItsIntroAndTheMapFillsTheView() {
		// Pairs of waitMenu and press step from the sound question through the menus to New game,
		// checking the menu id and screen before each key.
		Emulator.waitMenu(2, 2);
		Emulator.press(Emulator.FIRE); // sound: Yes
		Emulator.waitMenu(1, 1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 8);
		Emulator.press(Emulator.FIRE); // New game
		Emulator.waitMenu(1, 12);
		String[] heroes = { "Elf", "Valkyrie", "Warrior", "Wizard" };
		// The first pass checks the default hero with no press and each later pass presses RIGHT
		// once, so after three presses the fourth name, Wizard, is selected; that is why the
		// hero's unit kind is expected to be 3.
		for (int k = 0; k < 4; k++) {
			if (k > 0)
				Emulator.press(Emulator.RIGHT);
			waitText(heroes[k], "Start");
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(3, 1);
		waitText("Level 1", "Lives: 10");
		Emulator.press(Emulator.FIRE);
		// Play has begun once GameScreen reports state 6, the same state later tests wait for
		// after leaving the pause menu; the wait gives up after 3000 ms.
		Emulator.waitState(6, 3000);
		assertEquals(3, SkirmishBattle.getUnitKind(0));
		// A new hero starts at full health, the first entry of its playerStats row.
		assertEquals(SkirmishBattle.playerStats[3][0], SkirmishBattle.getUnitHealth(0));
		waitText("Wizard", "HEALTH");

		// the hero starts in the middle of the map, so the view (8, 8, 344 x 524) shows map only
		// (a frame read while the loop draws may be half done: some frame must show it)
		Emulator.waitFor("a view without black", new Emulator.Check() {
			public boolean ok() {
				// Reads the view rectangle of the latest frame, 344 by 524 pixels from (8, 8) with
				// a scan length of 344, which is 180256 pixels; the check passes when fewer than
				// 180256 / 20 = 9012 of them are black, which leaves room for some black in a
				// partly drawn frame.
				Image frame = Emulator.frame();
				int[] rgb = new int[344 * 524];
				frame.getRGB(rgb, 0, 344, 8, 8, 344, 524);
				int black = 0;
				// The 0xFFFFFF mask drops the alpha byte, so a pixel counts as black whatever its
				// alpha.
				for (int i = 0; i < rgb.length; i++)
					if ((rgb[i] & 0xFFFFFF) == 0)
						black++;
				return black < rgb.length / 20;
			}
		}, 3000);
	}

	@Test
	@Order(2)
	void keysAndTouchMoveTheHeroWhoShootsPicksUpOpensAndTheHudFollows() {
		ClassicPlay.quiet();
		// openRow(7) needs eight free tiles from row[0]; placing the hero three tiles in leaves
		// three free tiles to its left and four to its right for the key walk and the drag left.
		int[] row = ClassicPlay.openRow(7);
		ClassicPlay.putHero(row[0] + 3, row[1]);
		int x = SkirmishBattle.getUnitCurX(0);
		Emulator.hold(Emulator.RIGHT, 250);
		assertTrue(SkirmishBattle.getUnitCurX(0) > x, "walks right by key");
		x = SkirmishBattle.getUnitCurX(0);
		// The finger goes down 60 pixels left of the hero's screen position and drags to 120 left;
		// touch splits the 300 ms into two 150 ms holds.
		ClassicPlay.touch(ClassicPlay.HERO_X - 60, ClassicPlay.HERO_Y, ClassicPlay.HERO_X - 120, ClassicPlay.HERO_Y, 300);
		assertTrue(SkirmishBattle.getUnitCurX(0) < x, "walks left towards the finger");

		// a ghost four tiles right; the fire button shoots it
		ClassicPlay.putHero(row[0], row[1]);
		// The short RIGHT hold before the ghost is placed turns the hero toward the ghost's tile,
		// so the shot from the fire button goes that way.
		Emulator.hold(Emulator.RIGHT, 60);
		// allocEnemy gives a free enemy slot, and initEnemy puts a type 0, level 0 ghost four
		// tiles right on the hero's row.
		int ghost = SkirmishBattle.allocEnemy();
		SkirmishBattle.initEnemy(ghost, 0, 0, row[0] + 4, row[1], false, row[0] + 4);
		int score = Game.getScore();
		Emulator.tap(60, 562);
		// 600 ms leaves time for the shot to cross the four tiles.
		Emulator.sleep(600);
		// -1 is the type of an empty enemy slot, the same test quiet uses.
		assertEquals(-1, SkirmishBattle.getEnemyType(ghost), "the ghost is shot");
		assertTrue(Game.getScore() > score);

		// This score covers the key and the treasure below, and the door, food and potion add
		// nothing to it, so the later check expects the two to add 200 in all.
		score = Game.getScore();
		ClassicPlay.walkInto(100);
		assertEquals(1, Game.getKeys(), "a key");
		ClassicPlay.walkInto(42);
		assertEquals(0, Game.getKeys(), "the door took the key");
		assertEquals(0, Game.getTileCode(ClassicPlay.heroTileX() + 1, ClassicPlay.heroTileY()), "the door opened");
		int health = SkirmishBattle.getUnitHealth(0);
		ClassicPlay.walkInto(94);
		// The tolerance of 3 allows for health drained during the walk.
		assertEquals(health + 100, SkirmishBattle.getUnitHealth(0), 3, "food");
		ClassicPlay.walkInto(98);
		assertEquals(score + 200, Game.getScore(), "the key and the treasure score");
		ClassicPlay.walkInto(102);
		assertEquals(1, Game.getPotions(), "a potion");
		// closePopup returns the popup text when the potion use raises one, which is how the blast
		// message is checked.
		Emulator.tap(180, 562); // the potion button
		assertTrue(ClassicPlay.closePopup().indexOf("Potion blast!") >= 0);
		assertEquals(0, Game.getPotions());
		score = Game.getScore();
		ClassicPlay.walkInto(1); // a ghost generator of level 0 falls to one blow
		assertEquals(0, Game.getTileCode(ClassicPlay.heroTileX() + 1, ClassicPlay.heroTileY()), "the generator is destroyed");
		// One blow on a level 0 generator scores 10 and clears its tile.
		assertEquals(score + 10, Game.getScore());
		Emulator.sleep(200);
		// After a 200 ms pause the HUD shows the new values, so the score and health are matched
		// as drawn text.
		waitText("" + Game.getScore(), "" + SkirmishBattle.getUnitHealth(0));
	}

	@Test
	@Order(3)
	void theExitLoadsTheNextLevelAndLevel10IsATreasureLevel() {
		ClassicPlay.takeExit();
		Emulator.waitMenu(3, 1);
		// The intro shows the level one-based: Level 2 here, while getLevel reports 1.
		waitText("Level 2", "Lives: 10");
		ClassicPlay.startLevel();
		assertEquals(1, Game.getLevel());

		// With the level set to index 8, the exit loads index 9, shown as Level 10; because (9 +
		// 1) % 10 == 0, it is a treasure level.
		Game.setLevel(8);
		ClassicPlay.takeExit();
		Emulator.waitMenu(3, 1);
		waitText("Level 10", "Treasure room");
		ClassicPlay.startLevel();
		assertTrue(Game.isBonusLevel());
		waitText("TIME", "20");
		int score = Game.getScore();
		ClassicPlay.walkInto(98);
		// Treasure on a treasure level is held back until the level ends; leaving by the exit in
		// time adds it as the bonus of 100 on the next screen.
		assertEquals(score, Game.getScore(), "treasure counts when the level ends in time");
		ClassicPlay.takeExit();
		Emulator.waitMenu(3, 2);
		waitText("Treasure room over", "Bonus 100");
		assertEquals(score + 100, Game.getScore());
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(3, 1);
		// FIRE on the bonus screen goes on to the next level's intro: index 10, shown as Level 11.
		waitText("Level 11", "Lives: 10");
		ClassicPlay.startLevel();
		assertFalse(Game.isBonusLevel());
	}

	@Test
	@Order(4)
	void theSoftKeyThePauseIconAndLosingFocusPauseWithResumeSoundAndMainMenu() {
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(3, 0);
		Emulator.waitText(new String[] { "Paused", "Resume", "Sound: On", "Main menu" });
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(6, 3000);

		// The 300 ms wait checks that the tap which paused, falling where the pause menu's Resume
		// soft key is, is not also taken as Resume; state 7 is what the paused game reports.
		Emulator.tap(344, 624); // the pause icon, under the menu's Resume soft key
		Emulator.waitMenu(3, 0);
		Emulator.sleep(300);
		assertEquals(7, GameScreen.getState(), "the tap that paused does not resume");
		Emulator.press(Emulator.SOFT2);
		Emulator.waitState(6, 3000);

		// Calling hideNotify on the current Application pauses the game, and showNotify afterwards
		// does not resume it.
		Application.current().hideNotify();
		Emulator.waitMenu(3, 0);
		Application.current().showNotify();
		Emulator.sleep(300);
		assertEquals(7, GameScreen.getState(), "shown again, the game stays paused");

		waitText("Sound: Off", "Main menu"); // losing focus turns sound off
		assertFalse(GameScreen.isSoundOn());
		// DOWN then FIRE turns sound back on; a second DOWN and FIRE picks Main menu, and Yes on
		// its confirm screen returns to the main menu and saves the game to record 1 for the next
		// test.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitText("Sound: On", "Main menu");
		assertTrue(GameScreen.isSoundOn());
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(3, 5);
		Emulator.press(Emulator.FIRE); // Yes
		Emulator.waitMenu(1, 1);
	}

	@Test
	@Order(5)
	void continueBringsTheLeftGameBack() {
		// Level and score are taken before Continue; because the score is zeroed next, equal
		// values afterwards can only have been reloaded.
		int level = Game.getLevel();
		int score = Game.getScore();
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 9);
		waitText("Continue", "New game");
		Game.setScore(0); // what Continue shows comes from record 1
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(3, 1);
		waitText("Level " + (level + 1), "Lives: 10");
		ClassicPlay.startLevel();
		assertEquals(level, Game.getLevel());
		assertEquals(score, Game.getScore());
		// The restored hero is still the wizard chosen in the first test.
		assertEquals(3, SkirmishBattle.getUnitKind(0));
	}

	@Test
	@Order(6)
	void soundPlaysOnlyWhenOnVibrationOnlyWhenOnAndTheKeyCombosWork() {
		// lastPlayed reads GameScreen's private lastPlayed field by reflection.
		assertEquals(6, ClassicPlay.lastPlayed(), "the level's theme plays");
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(3, 0);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // sound off
		Emulator.press(Emulator.SOFT2);
		Emulator.waitState(6, 3000);
		// The combo ends the level, moving from index 10 to 11, and with sound off the next
		// level's start leaves lastPlayed at -1.
		int[] combo = { '#', '9', '9', '0', '1' }; // ends the level
		for (int k = 0; k < combo.length; k++)
			Emulator.press(combo[k]);
		ClassicPlay.startLevel();
		assertEquals(-1, ClassicPlay.lastPlayed(), "silent with sound off");
		assertEquals(11, Game.getLevel());

		final int[] vibrated = new int[1];
		// The Device is wrapped in a proxy that adds the integer first argument of each vibrate
		// call to vibrated[0] and passes every call on to the original; the finally block puts the
		// original back even when an assertion fails.
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("vibrate"))
							vibrated[0] += ((Integer) args[0]).intValue();
						return m.invoke(device, args);
					}
				}));
		try {
			ClassicPlay.quiet();
			int score = Game.getScore();
			combo[4] = '2'; // 50000 points, each time it is typed
			for (int n = 1; n <= 2; n++) {
				for (int k = 0; k < combo.length; k++)
					Emulator.press(combo[k]);
				// Typed twice, the combo adds 50000 both times: score + 50000 after the first,
				// score + 100000 after the second.
				assertEquals(score + 50000 * n, Game.getScore());
			}
			combo[4] = '3'; // five keys and potions
			for (int k = 0; k < combo.length; k++)
				Emulator.press(combo[k]);
			// The third combo sets the keys to 5, enough for both doors below.
			assertEquals(5, Game.getKeys());
			vibrated[0] = 0;
			ClassicPlay.walkInto(42);
			// Opening one door adds 300 to the vibrated total.
			assertEquals(300, vibrated[0], "a door vibrates with vibration on");
			GameScreen.setVibrationOn(false); // the vibration option
			ClassicPlay.walkInto(42);
			// The second door still takes a key (5 - 2 = 3) but leaves the total at 300.
			assertEquals(3, Game.getKeys());
			assertEquals(300, vibrated[0], "and not with it off");
		} finally {
			DeviceFactory.setDevice(device);
		}
	}

	@Test
	@Order(7)
	void healthDrainsDeathCostsALifeAndTheLastEndsInNameEntryAndTheTable() {
		// The level was quieted in the previous test, so nothing attacks, and the drop over 2500
		// ms comes from health draining by itself.
		int health = SkirmishBattle.getUnitHealth(0);
		Emulator.sleep(2500);
		assertTrue(SkirmishBattle.getUnitHealth(0) < health, "health drains");
		// Health 1 drains to 0 at once, giving the death screen; its Lives: 10 is the count before
		// the lost life, and Continue restarts the same level, Level 12, with 9 lives and full
		// health.
		SkirmishBattle.setUnitHealth(0, 1);
		Emulator.waitMenu(3, 4);
		waitText("You died", "Lives: 10");
		Emulator.press(Emulator.FIRE); // Continue
		Emulator.waitMenu(3, 1);
		waitText("Level 12", "Lives: 9");
		ClassicPlay.startLevel();
		assertEquals(SkirmishBattle.getStatMaxHealth(0), SkirmishBattle.getUnitHealth(0));

		// Score per life used is score / (11 - lives); with lives 0 that is 66000 / 11 = 6000, the
		// score the name entry shows.
		Emulator.field(Game.class, "lives").set0(null, new Integer(0));
		Game.setScore(66000); // the classic table takes the score per life used: 66000 / 11
		SkirmishBattle.setUnitHealth(0, 1);
		Emulator.waitMenu(1, 15);
		waitText("New high score!", "Score 6000");
		// Game over deletes the saved game.
		assertFalse(Game.hasSavedGame());
		Emulator.press(Emulator.UP); // the first letter: A -> B
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 14);
		// The new entry takes first place, and the AAA entry with 5000 drops to second.
		Emulator.waitText(new String[] { "1.\nBAA\n6000\n", "2.\nAAA\n5000\n" });
	}
}
