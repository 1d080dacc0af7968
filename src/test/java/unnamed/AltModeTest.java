package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The alt mode as a user plays it: started from the main menu by keys, played wave
 * after wave, and ended by the hero's death in its own high-score table after the name entry.
 */
class AltModeTest {
	@BeforeAll
	static void start() {
		QuestTest.start();
	}

	@Test
	void anAltRunGoesWaveAfterWaveAndEndsInItsOwnTable() {
		// as after a classic game in the same session: lives left and a saved game in record 1
		Emulator.field(Game.class, "lives").set0(null, new Integer(10));
		ResourceIndex.store(1, new byte[100], 100);
		int[] classic = new int[5];
		for (int r = 0; r < 5; r++)
			classic[r] = MenuScene.globals[10 + r];

		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // Survival
		Emulator.waitMenu(1, 29);
		Emulator.press(Emulator.FIRE); // Play
		Emulator.waitMenu(1, 31);
		Emulator.press(Emulator.RIGHT); // the valkyrie
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(3, 13);
		Emulator.waitText(new String[] { "Wave 1" });
		Emulator.press(Emulator.FIRE);
		QuestTest.waitPlay();
		assertTrue(Game.isAltMode());
		assertEquals(1, SkirmishBattle.getUnitCount());
		assertEquals(1, SkirmishBattle.getUnitKind(0));
		assertEquals(0, Game.getLevel());
		int time = Game.getTimeLeft();
		Emulator.sleep(500);
		assertTrue(time > 0 && Game.getTimeLeft() < time, "the wave's TIME counts down");

		// the wave's end, the plain exit and the time running out bring the next wave
		QuestTest.walkOnto(QuestTest.find(92));
		Emulator.waitMenu(3, 13);
		Emulator.waitText(new String[] { "Wave 2", "Score 1000" });
		assertEquals(1000, Game.getScore());
		Emulator.press(Emulator.FIRE);
		QuestTest.waitPlay();
		QuestTest.keys("#9901");
		Emulator.waitMenu(3, 13);
		Emulator.waitText(new String[] { "Wave 3" });
		Emulator.press(Emulator.FIRE);
		QuestTest.waitPlay();
		Emulator.field(Game.class, "timeLeft").set0(null, new Integer(2));
		Emulator.waitMenu(3, 13);
		Emulator.waitText(new String[] { "Wave 4", "Score 3000" });
		Emulator.press(Emulator.FIRE);
		QuestTest.waitPlay();

		// death ends the run at once: name entry, then the alt table with the new score
		SkirmishBattle.setUnitHealth(0, 0);
		Emulator.waitMenu(1, 15);
		Emulator.waitText(new String[] { "New high score!", "Score 3000" });
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 32);
		assertEquals(3000, MenuScene.globals[15 + 3]);
		assertEquals(2000, MenuScene.globals[15 + 4], "moved down by the new score");
		for (int r = 0; r < 5; r++)
			assertEquals(classic[r], MenuScene.globals[10 + r], "the classic table");
		assertTrue(Game.hasSavedGame(), "the classic game's save stays");
	}
}
