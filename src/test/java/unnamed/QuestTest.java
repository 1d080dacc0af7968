package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The quest on one start of the program: started from the main menu by keys and
 * played with the party through its stages, objects and bosses, with menu 3's screens between
 * them. To reach an object the leader is put on the cell beside it and walks in with the keys;
 * "#9901" is the key combo that takes the exit. Each test ends on menu 1 screen 5 (choose a mode).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestTest {
	static final int POUND = '#';

	@BeforeAll
	static void start() {
		Emulator.start();
		Emulator.waitMenu(2, 2);
		Emulator.press(Emulator.UP); // sound: No
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", new Emulator.Check() {
			public boolean ok() {
				return GameScreen.getState() == 4 && MenuScene.menuId == 1 && MenuScene.currentMenu <= 1;
			}
		}, 30000);
		Emulator.sleep(100);
		Emulator.press(Emulator.FIRE); // Play
		Emulator.waitMenu(1, 5);
	}

	static int field(String name) {
		return ((Integer) Emulator.field(Game.class, name).get0(null)).intValue();
	}

	static void waitPlay() {
		Emulator.waitState(6, 30000);
		Emulator.sleep(300);
	}

	/** Starts the level shown by menu 3's intro screen. */
	static void play(int screen) {
		Emulator.waitMenu(3, screen);
		Emulator.press(Emulator.FIRE);
		waitPlay();
	}

	/** The first cell in row-major order that holds the object code, as {x, y}. */
	static int[] find(int code) {
		for (int y = 0; y < Game.getMapHeight(); y++)
			for (int x = 0; x < Game.getMapWidth(); x++)
				if (Game.getTileCode(x, y) == code)
					return new int[] { x, y };
		fail("no object " + code + " on the map");
		return null;
	}

	/** Puts the leader on a free cell beside the object and walks it in with the keys. */
	static void walkOnto(int[] cell) {
		int[][] sides = { { -1, 0, Emulator.RIGHT }, { 1, 0, Emulator.LEFT }, { 0, -1, Emulator.DOWN }, { 0, 1, Emulator.UP } };
		for (int k = 0; k < 4; k++) {
			int x = cell[0] + sides[k][0], y = cell[1] + sides[k][1];
			if (!Game.isTileBlocked(x, y) && Game.getTileCode(x, y) == 0) {
				SkirmishBattle.setUnitCurX(0, Game.pixelFromTileX(x));
				SkirmishBattle.setUnitCurY(0, Game.pixelFromTileY(y));
				SkirmishBattle.setUnitTargetX(0, Game.pixelFromTileX(x));
				SkirmishBattle.setUnitTargetY(0, Game.pixelFromTileY(y));
				Emulator.hold(sides[k][2], 400);
				return;
			}
		}
		fail("no way onto " + cell[0] + "," + cell[1]);
	}

	static void keys(String keys) {
		for (int k = 0; k < keys.length(); k++)
			Emulator.press(keys.charAt(k));
	}

	/** From menu 1 screen 5 to Quest's screen (20, or 21 with Continue first), then its item. */
	static void quest(int screen, int item) {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, screen);
		for (int k = 0; k < item; k++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
	}

	/** Pause, main menu, Play: back on menu 1 screen 5. */
	static void leaveForTheModes() {
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(3, 0);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // Main menu
		Emulator.waitMenu(3, 5);
		Emulator.press(Emulator.FIRE); // Yes
		Emulator.waitMenu(1, GameScreen.isMoreGamesReady() ? 1 : 0);
		Emulator.press(Emulator.FIRE); // Play
		Emulator.waitMenu(1, 5);
	}

	@Test
	@Order(1)
	void aQuestIsPlayedWithThePartyThroughStagesAToCAndOfferedAgainByContinue() {
		quest(20, 0);
		play(8);
		// stage A: the party of four, in the castle of theme 0
		assertTrue(Game.isQuestMode() && Game.isStageA());
		assertEquals(0, Game.getThemeId());
		assertEquals(4, SkirmishBattle.getUnitCount());
		for (int u = 0; u < 4; u++) {
			assertEquals(u, SkirmishBattle.getUnitKind(u));
			assertEquals(u == 0 ? 0 : 3, SkirmishBattle.getUnitState(u), "the leader goes by the keys, the others follow");
		}
		assertEquals(0, SkirmishBattle.getFormation());
		Emulator.press(POUND); // the next hero's turn to lead
		assertEquals(1, SkirmishBattle.getUnitKind(0));
		assertEquals(0, SkirmishBattle.getUnitKind(3));
		assertEquals(0, SkirmishBattle.getUnitState(0));

		// doors stay shut until a switch is stepped on; a force field lets one hero kind through
		int[] door = null;
		for (int code = 43; code <= 54 && door == null; code++)
			for (int y = 0; y < Game.getMapHeight() && door == null; y++)
				for (int x = 0; x < Game.getMapWidth(); x++)
					if (Game.getTileCode(x, y) == code)
						door = new int[] { x, y };
		assertNotNull(door, "the map's doors are quest doors");
		assertTrue(Game.isObjectSolid(door[0], door[1]) && !Game.isDoorOpen(door[0], door[1]));
		int[] on = find(75);
		walkOnto(on);
		assertTrue(Game.isSwitchOn(on[0], on[1]));
		assertTrue(!Game.isObjectSolid(door[0], door[1]) && Game.isDoorOpen(door[0], door[1]));
		int[] field = find(9); // the elf's
		assertTrue(Game.isTileBlockedBy(field[0], field[1], 0));
		assertFalse(Game.isTileBlockedBy(field[0], field[1], 3));

		// stage B: the leader alone in the dungeon, a dark zone and its light switch, a power-up
		keys("#9901");
		play(8);
		assertTrue(Game.isStageB());
		assertEquals(1, SkirmishBattle.getUnitCount());
		assertEquals(1, SkirmishBattle.getFormation());
		assertTrue(Game.getZoneW() > 0 && Game.getZoneH() > 0);
		walkOnto(find(124));
		assertTrue(Game.isCharging());
		walkOnto(find(79));
		assertEquals(0, Game.getZoneW());

		// stage C: the party again, and the knight of theme 0 in the top row
		keys("#9901");
		play(8);
		assertTrue(Game.isStageC());
		assertEquals(4, SkirmishBattle.getUnitCount());
		int boss = SkirmishBattle.getBossIndex();
		assertEquals(7, SkirmishBattle.getEnemyType(boss));
		assertEquals(0, SkirmishBattle.getEnemyLevel(boss));
		assertEquals(1, SkirmishBattle.getEnemyTileY(boss));
		assertFalse(Game.hasBoss(), "the dragon's rules are the final stage's only");

		// leaving by the pause menu keeps the quest for Continue (record 2)
		leaveForTheModes();
		quest(21, 0);
		play(8);
		assertTrue(Game.isStageC());
		assertEquals(7, SkirmishBattle.getEnemyType(SkirmishBattle.getBossIndex()));
		leaveForTheModes();
	}

	@Test
	@Order(2)
	void theStageEndsLeadOnAndDeathFailsTheLevelAloneOrEndsTheQuestWithTheParty() {
		quest(21, 1); // New quest: the last test's quest is offered by Continue
		play(8);
		// a pad picks the quest, the way down enters it, its end marks it done back in the castle
		walkOnto(find(65));
		assertEquals(1, field("selectedIndex"));
		assertTrue(Game.isFixtureActive(find(65)[0], find(65)[1]));
		walkOnto(find(62));
		play(8);
		assertTrue(Game.isStageB());
		walkOnto(find(71)); // deeper
		play(8);
		assertEquals(1, Game.getLevel());
		walkOnto(find(72));
		play(8);
		assertTrue(Game.isStageA());
		assertTrue(((boolean[]) Emulator.field(Game.class, "revealed").get0(null))[1]);

		// the leader falls alone in stage B: level failed, and Retry goes on from record 2
		keys("#9901");
		play(8);
		SkirmishBattle.setUnitHealth(0, 0);
		Emulator.waitMenu(3, 7);
		Emulator.waitText(new String[] { "Level failed", "Retry" });
		Emulator.press(Emulator.FIRE); // Retry
		play(8);
		assertTrue(Game.isStageA(), "the quest's last save was made in the castle");
		assertTrue(SkirmishBattle.getUnitHealth(0) > 0);

		// the knight falls, and the stage's end clears the stage: the next stage has theme 1
		keys("#9901");
		play(8);
		keys("#9901");
		play(8);
		int boss = SkirmishBattle.getBossIndex();
		SkirmishBattle.damageEnemy(boss, SkirmishBattle.getEnemyHealth(boss));
		assertEquals(12, SkirmishBattle.getEnemyState(boss), "the knight dies slowly");
		Emulator.waitFor("the knight to go", new Emulator.Check() {
			public boolean ok() {
				return SkirmishBattle.getEnemyType(SkirmishBattle.getBossIndex()) == -1;
			}
		}, 20000);
		walkOnto(find(74));
		Emulator.waitMenu(3, 9);
		Emulator.waitText(new String[] { "Stage cleared!" });
		Emulator.press(Emulator.FIRE);
		play(11);
		assertTrue(Game.isStageA());
		assertEquals(1, Game.getThemeId());

		// the leader falls with the party: game over, the quest is gone, the score goes to the table
		Game.setScore(6000);
		SkirmishBattle.setUnitHealth(0, 0);
		Emulator.waitMenu(3, 6);
		Emulator.waitText(new String[] { "Game over" });
		assertFalse(Game.hasSavedProgress());
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 15); // name entry
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 14);
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 8);
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(1, 5);
	}

	@Test
	@Order(3)
	void theFinalStageIsTheDragonsAndItsDeathEndsTheQuest() {
		Game.setAutoFire(false); // no auto-fire: the dragon falls only when hit below
		quest(20, 0);
		play(8);
		keys("#9901");
		play(8);
		keys("#9901");
		play(8);
		// three stages cleared: the exit of the fourth leads to the final stage
		Emulator.field(Game.class, "stage").set0(null, new Integer(3));
		keys("#9901");
		play(10);
		assertTrue(Game.isStageC() && Game.isFinalStage() && Game.hasBoss());
		assertEquals(4, SkirmishBattle.getUnitCount());
		// map 0's shortcut exit leads on to map 6, whose lobbers the first load (map 0) has art for
		walkOnto(find(58));
		play(10);
		assertEquals(6, Game.getLevel());
		Animation[] art = (Animation[]) Emulator.field(LevelRenderer.class, "monsterSprites").get0(null);
		for (int e = 0; e < 100; e++)
			assertTrue(SkirmishBattle.getEnemyType(e) == -1 || art[SkirmishBattle.getEnemyType(e)] != null, "monster " + e);
		int boss = SkirmishBattle.getBossIndex();
		assertEquals(8, SkirmishBattle.getEnemyType(boss));
		Game.setScore(7000);
		SkirmishBattle.damageEnemy(boss, SkirmishBattle.getEnemyHealth(boss));
		assertEquals(18, SkirmishBattle.getEnemyState(boss), "the dragon's death throes");
		Emulator.waitMenu(3, 6);
		Emulator.waitText(new String[] { "Game over" });
		assertTrue(Game.hasSavedProgress(), "a won quest can be played again from its final stage");
		Emulator.press(Emulator.FIRE);
		Emulator.waitMenu(1, 15);
	}
}
