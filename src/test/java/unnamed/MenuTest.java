package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ea.sdk.SDKMIDlet;

/**
 * The menu jobs, run as a user runs them on one start of the program: keys and taps on the canvas,
 * checked by the menu screen shown, the text drawn, the values that result and record 0. Each test
 * leaves the main menu showing for the next; the last one exits and starts the program again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
	static final int MAIN = 1; // main menu screen with "More games" (the stand-in page has text)

	@BeforeAll
	static void start() {
		Emulator.start();
	}

	/** After a failure, backs out to the main menu so the next job starts from there. */
	@AfterEach
	void backToTheMainMenu() {
		for (int k = 0; k < 4 && !(GameScreen.getState() == 4 && MenuScene.menuId == 1 && MenuScene.currentMenu == MAIN); k++)
			Emulator.press(Emulator.SOFT2);
	}

	static int logoIndex() {
		return ((Integer) Emulator.field(GameScreen.class, "logoIndex").get0(null)).intValue();
	}

	/** Notes the logo showing now. */
	static void note(boolean[] seen) {
		int k = logoIndex();
		if (GameScreen.getState() == 2 && k >= 0 && k < 4)
			seen[k] = true;
	}

	static int[] pixels(Image img) {
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	@Test
	@Order(1)
	void startAsksForSoundShowsFourLogosThenTheMainMenuAndPausesWhileLandscape() throws Exception {
		Emulator.waitMenu(2, 2);
		Emulator.waitText(new String[] { "Enable sound?", "Yes", "No" });
		Emulator.press(Emulator.UP); // from "Yes" to "No"
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(2, 5000);
		assertFalse(GameScreen.isSoundOn(), "the answer No turns sound off");
		assertEquals(0, ResourceIndex.loadRaw(0)[1], "the answer is saved in record 0");

		final boolean[] seen = new boolean[4];
		Emulator.waitFor("logo 1", new Emulator.Check() {
			public boolean ok() {
				note(seen);
				return logoIndex() >= 1;
			}
		}, 5000);
		Emulator.resize(640, 360);
		Emulator.waitFor("the rotate hint", new Emulator.Check() {
			public boolean ok() {
				return Emulator.frame().getWidth() == 640;
			}
		}, 3000);
		int logo = logoIndex();
		Emulator.sleep(2600); // longer than a logo shows
		assertEquals(2, GameScreen.getState(), "landscape pauses the start");
		assertEquals(logo, logoIndex());
		InputStream in = MenuTest.class.getResourceAsStream("/flip.png");
		final int[] flip = pixels(Image.createImage(in));
		Emulator.waitFor("the frame to show /flip.png", new Emulator.Check() {
			public boolean ok() {
				return Arrays.equals(flip, pixels(Emulator.frame())); // (read between two draws)
			}
		}, 2000);

		Emulator.resize(360, 640);
		Emulator.waitFor("the end of the logos", new Emulator.Check() {
			public boolean ok() {
				note(seen);
				return GameScreen.getState() != 2;
			}
		}, 12000);
		for (int k = 0; k < 4; k++)
			assertTrue(seen[k], "logo " + k + " shown");
		Emulator.waitMenu(1, MAIN);
		Emulator.waitText(new String[] { "Play", "Options", "Help", "About", "More games", "Exit" });
	}

	@Test
	@Order(2)
	void mainMenuByKeysAndTapsOpensAboutAndTheHelpPages() {
		Emulator.waitMenu(1, MAIN);
		for (int k = 0; k < 3; k++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 3);
		Emulator.waitText(new String[] { "About", "Version 1.0.0" });
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, MAIN);

		Emulator.tap(180, 270); // Help
		Emulator.waitMenu(1, 7);
		Emulator.tap(180, 170); // Classic
		Emulator.waitMenu(1, 16);
		Emulator.waitText(new String[] { "How to play" });
		Emulator.tap(50, 625); // left soft key: Next
		Emulator.waitMenu(1, 17);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 18);
		Emulator.waitText(new String[] { "Monsters", "Ghost: hurts on touch" });
		Emulator.press(Emulator.SOFT1);
		Emulator.waitMenu(1, 19);
		Emulator.tap(50, 625); // Done
		Emulator.waitMenu(1, 7);
		Emulator.tap(180, 320); // Back
		Emulator.waitMenu(1, MAIN);
	}

	@Test
	@Order(3)
	void optionsChangeByKeysAndTapsAndAreSavedInRecord0() {
		Emulator.waitMenu(1, MAIN);
		Emulator.tap(180, 220); // Options
		Emulator.waitMenu(1, 4);
		// each change is waited for on the screen: starting the sound may hold up the main loop
		Emulator.press(Emulator.FIRE); // sound: off -> on
		Emulator.waitText(new String[] { "Sound: On", "Vibration: On" });
		assertTrue(GameScreen.isSoundOn());
		Emulator.press(Emulator.RIGHT); // sound: on -> off
		Emulator.waitText(new String[] { "Sound: Off", "Vibration: On" });
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT); // vibration: on -> off
		Emulator.waitText(new String[] { "Vibration: Off", "Controls: 8-way" });
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.RIGHT); // controls: 8-way -> smooth -> rotate
		Emulator.press(Emulator.RIGHT);
		Emulator.waitText(new String[] { "Controls: Rotate", "Auto-fire: Off" });
		Emulator.swipe(260, 270, 100, 270); // a swipe left across a row is left, not a tap
		Emulator.waitText(new String[] { "Controls: Smooth", "Auto-fire: Off" });
		Emulator.swipe(100, 270, 260, 270);
		Emulator.waitText(new String[] { "Controls: Rotate", "Auto-fire: Off" });
		Emulator.tap(180, 320); // the toggle: off -> on
		Emulator.waitText(new String[] { "Sound: Off", "Vibration: Off", "Controls: Rotate", "Auto-fire: On" });
		assertFalse(GameScreen.isSoundOn());
		assertFalse(GameScreen.isVibrationOn());
		assertEquals(2, MenuScene.difficulty);
		assertTrue(Game.isAutoFire());

		Emulator.tap(180, 370); // Back saves
		Emulator.waitMenu(1, MAIN);
		byte[] saved = ResourceIndex.loadRaw(0);
		assertEquals(0, saved[1], "sound");
		assertEquals(0, saved[3], "vibration");
		assertEquals(2, saved[4], "control scheme");
		assertEquals(1, saved[5], "toggle");
	}

	@Test
	@Order(4)
	void highScoresShowTheClassicAndTheAltTable() {
		Emulator.waitMenu(1, MAIN);
		// the alt table gets scores of its own, so the two tables tell apart
		for (int r = 0; r < 5; r++)
			MenuScene.globals[15 + r] = 950 - 100 * r;
		Emulator.tap(180, 170); // Play
		Emulator.waitMenu(1, 5);
		Emulator.tap(180, 170); // Classic
		Emulator.waitMenu(1, 8);
		Emulator.tap(180, 220); // High scores
		Emulator.waitMenu(1, 14);
		String[] names = { "AAA", "BBB", "CCC", "DDD", "EEE" };
		String[] rows = new String[5];
		for (int r = 0; r < 5; r++)
			rows[r] = (r + 1) + ".\n" + names[r] + "\n" + (5000 - 1000 * r) + "\n";
		Emulator.waitText(rows);
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, 8);
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, 5);

		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // Survival, the alt mode
		Emulator.waitMenu(1, 29);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // High scores
		Emulator.waitMenu(1, 32);
		for (int r = 0; r < 5; r++)
			rows[r] = (r + 1) + ".\n" + names[r] + "\n" + (950 - 100 * r) + "\n";
		Emulator.waitText(rows);
		Emulator.tap(50, 625); // OK
		Emulator.waitMenu(1, 29);
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, 5);
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, MAIN);
	}

	@Test
	@Order(5)
	void moreGamesOpensTheStandInPageAndComesBack() {
		Emulator.waitMenu(1, MAIN);
		Emulator.tap(180, 370); // More games
		Emulator.waitState(8, 3000);
		Emulator.waitText(new String[] { "More games", "This is a stand-in page." });
		Emulator.tap(180, 500);
		Emulator.waitMenu(1, MAIN);
		Emulator.waitText(new String[] { "Play", "More games", "Exit" });

		Emulator.press(Emulator.FIRE); // the selection stayed on More games
		Emulator.waitState(8, 3000);
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, MAIN);
	}

	@Test
	@Order(6)
	void exitSavesTheOptionsAndTheyAreBackAfterARestart() {
		Emulator.waitMenu(1, MAIN);
		ResourceIndex.discard(0);
		Emulator.tap(180, 420); // Exit
		Emulator.waitMenu(1, 2);
		Emulator.press(Emulator.FIRE); // Yes
		Emulator.waitFor("the MIDlet to end", new Emulator.Check() {
			public boolean ok() {
				return !SDKMIDlet.a_2();
			}
		}, 5000);
		assertNotNull(ResourceIndex.loadRaw(0), "exit saved record 0");

		// A new process starts with these defaults; only record 0 may bring the options back.
		GameScreen.setVibrationOn(true);
		MenuScene.difficulty = 0;
		Game.setAutoFire(false);
		Emulator.restart();
		Emulator.waitMenu(2, 2);
		assertFalse(GameScreen.isSoundOn(), "sound");
		assertFalse(GameScreen.isVibrationOn(), "vibration");
		assertEquals(2, MenuScene.difficulty, "control scheme");
		assertTrue(Game.isAutoFire(), "toggle");
	}
}
