/*
 * Tests the classic game's rules in one elf game started once in start, through nine ordered tests
 * that read and write Game and SkirmishBattle state directly and then check what the program made
 * of it. The pickup, door and score tests let the running loop do the walking and shooting. Tests
 * 4 to 7 pause the level first, so the loop does not touch health, enemies or shots between a
 * direct call and its check; tests 4 to 6 then drive single ticks themselves through updateTurn
 * and monstersTick. The two map tests call loadLevel and the private parseMap, replace the level's
 * map, and run last.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rules the classic game rests on, in a level of the running program: pickups, doors and
 * keys, damage and health, scoring, the save record, and the maps (parsing, tile codes, mirroring
 * and which file each level plays). The hero is an elf; the level has no monsters but the test's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClassicRulesTest {
	@BeforeAll
	static void start() {
		Emulator.start();
		// The first FIRE answers the sound question; newGame(0) presses no RIGHT, so the first
		// hero, unit kind 0, is played, as the save test checks.
		Emulator.waitMenu(2, 2);
		Emulator.press(Emulator.FIRE);
		ClassicPlay.newGame(0);
		ClassicPlay.startLevel();
	}

	/**
	 * Sets Game's static lives field by reflection through Emulator.field.
	 */
	static void setLives(int lives) {
		Emulator.field(Game.class, "lives").set0(null, new Integer(lives));
	}

	/**
	 * Waits for menu 3 screen 0, the pause menu, before the test changes state; the tests resume
	 * with another SOFT2.
	 */
	static void pause() {
		Emulator.press(Emulator.SOFT2);
		Emulator.waitMenu(3, 0);
	}

	@Test
	@Order(1)
	void pickupsAddTheirValueAndKeysWithPotionsStopAtTwelve() {
		// With none held before, the single pickups of codes 101 and 103 show three keys and three
		// potions, and the score check counts the keys pickup and the treasure at 100 apiece.
		int score = Game.getScore();
		ClassicPlay.walkInto(101);
		assertEquals(3, Game.getKeys(), "keys: three");
		ClassicPlay.walkInto(103);
		assertEquals(3, Game.getPotions(), "potions: three");
		ClassicPlay.walkInto(99);
		assertEquals(score + 200, Game.getScore(), "keys and treasure score 100");

		// Keys and potions share a limit of twelve: from 10 keys and 1 potion, the three-key
		// pickup adds just one (10 + 1 + 1 = 12), after which neither a single key nor a potion is
		// taken and both stay on their tiles.
		Game.setKeys(10);
		Game.setPotions(1);
		ClassicPlay.walkInto(101);
		assertEquals(11, Game.getKeys(), "only one more fits");
		int[] key = ClassicPlay.walkInto(100);
		assertEquals(11, Game.getKeys());
		assertEquals(100, Game.getTileCode(key[0], key[1]), "a key that does not fit stays");
		int[] potion = ClassicPlay.walkInto(102);
		assertEquals(1, Game.getPotions());
		assertEquals(102, Game.getTileCode(potion[0], potion[1]));

		// Setting health to the maximum first shows that food adds 100 beyond it; the tolerance of
		// 2 allows for drain during the walk.
		int max = SkirmishBattle.getStatMaxHealth(0);
		SkirmishBattle.setUnitHealth(0, max);
		ClassicPlay.walkInto(95);
		assertEquals(max + 100, SkirmishBattle.getUnitHealth(0), 2, "food heals past the maximum");
		// The two pickups set upgrade flags on the hero, checked together through the mask 0x22.
		ClassicPlay.walkInto(104);
		ClassicPlay.walkInto(107);
		assertEquals(0x22, SkirmishBattle.getUnitFlags(0) & 0x22, "shot power and armour upgrades");
	}

	@Test
	@Order(2)
	void aDoorNeedsAKeyAndOpensWithItsWholeGroup() {
		Game.setKeys(0);
		// openRow(4) gives the hero's tile, the two door tiles 33 and 29 of one group, and free
		// tiles past them.
		int[] at = ClassicPlay.openRow(4);
		ClassicPlay.putHero(at[0], at[1]);
		Game.setTileCode(at[0] + 1, at[1], 33); // a door with a door right of it
		Game.setTileCode(at[0] + 2, at[1], 29);
		// Without keys, the 300 ms hold leaves the hero on its tile and the door in place; with
		// two keys, the next hold spends one and clears both door tiles.
		Emulator.hold(Emulator.RIGHT, 300);
		assertEquals(at[0], ClassicPlay.heroTileX(), "no key: the door holds");
		assertEquals(33, Game.getTileCode(at[0] + 1, at[1]));
		Game.setKeys(2);
		Emulator.hold(Emulator.RIGHT, 300);
		assertEquals(1, Game.getKeys(), "one key for the group");
		assertEquals(0, Game.getTileCode(at[0] + 1, at[1]));
		assertEquals(0, Game.getTileCode(at[0] + 2, at[1]));
	}

	@Test
	@Order(3)
	void scoresComeFromMonstersGeneratorsAndTreasureLevelsAndTheTableTakesScorePerLife() {
		// Six free tiles right of the hero's tile leave room for the ghost four tiles away and,
		// later, for the generator next to the hero.
		int[] row = ClassicPlay.openRow(6);
		ClassicPlay.putHero(row[0], row[1]);
		Emulator.hold(Emulator.RIGHT, 60);
		int ghost = SkirmishBattle.allocEnemy();
		SkirmishBattle.initEnemy(ghost, 0, 0, row[0] + 4, row[1], false, row[0] + 4);
		int score = Game.getScore();
		// Holding FIRE for 400 ms shoots the ghost, closePopup clears a popup if one is up, and
		// the kill adds enemyStats[0][4] to the score.
		Emulator.hold(Emulator.FIRE, 400);
		ClassicPlay.closePopup();
		assertEquals(-1, SkirmishBattle.getEnemyType(ghost));
		assertEquals(score + SkirmishBattle.enemyStats[0][4], Game.getScore(), "a level-0 ghost: one shot");

		// a generator's level is its hit points: level 1 takes two blows of the elf
		ClassicPlay.putHero(row[0], row[1]);
		// Generator tile 1 with meta byte 1: each blow scores 10; the first 200 ms hold lands one
		// blow and leaves the tile, and a further 1200 ms brings the second, which clears it for a
		// total of 20.
		Game.setTileCode(row[0] + 1, row[1], 1);
		Game.setMetaByte(row[0] + 1, row[1], 1);
		score = Game.getScore();
		Emulator.hold(Emulator.RIGHT, 200);
		assertEquals(1, Game.getTileCode(row[0] + 1, row[1]));
		assertEquals(score + 10, Game.getScore());
		Emulator.hold(Emulator.RIGHT, 1200);
		assertEquals(0, Game.getTileCode(row[0] + 1, row[1]));
		assertEquals(score + 20, Game.getScore());

		// treasure taken on a treasure level is lost when its time runs out
		Game.setLevel(8);
		// From index 8 the exit loads treasure level 9; the treasure picked up stays in pending
		// score, and setting timeLeft to 1 runs the time out, so the bonus screen shows 0 and the
		// score is unchanged.
		ClassicPlay.takeExit();
		ClassicPlay.startLevel();
		score = Game.getScore();
		ClassicPlay.walkInto(98);
		assertEquals(100, Game.getPendingScore());
		Emulator.field(Game.class, "timeLeft").set0(null, new Integer(1));
		Emulator.waitMenu(3, 2);
		Emulator.waitText(new String[] { "Bonus 0" });
		assertEquals(score, Game.getScore());
		Emulator.press(Emulator.FIRE);
		// FIRE on the bonus screen leads to the next level's intro, which startLevel then starts.
		ClassicPlay.startLevel();

		// getPoints divides the score by the lives used, 11 - lives, rounding down: 1000 / 1 =
		// 1000 with 10 lives and 1000 / 3 = 333 with 8.
		Game.setScore(1000);
		setLives(10);
		assertEquals(1000, Game.getPoints());
		setLives(8);
		assertEquals(333, Game.getPoints());
	}

	@Test
	@Order(4)
	void armourCutsDamageHealthDrainsAndHealingIsNotCapped() {
		pause();
		SkirmishBattle.setUnitHealth(0, 500);
		int armour = SkirmishBattle.getStatArmor(0);
		SkirmishBattle.dealDamage(0, 20, false, false, false);
		// Damage after armour is ((100 - armour) * 20 + 50) / 100, rounded to nearest; with armour
		// 10 that is (90 * 20 + 50) / 100 = 18, leaving 482.
		assertEquals(500 - ((100 - armour) * 20 + 50) / 100, SkirmishBattle.getUnitHealth(0));
		SkirmishBattle.setUnitHealth(0, 500);
		SkirmishBattle.dealDamage(0, 7, true, false, false);
		assertEquals(493, SkirmishBattle.getUnitHealth(0), "a drain ignores armour");
		// Forty-one calls of updateTurn with no keys take one point of health, from 493 to 492.
		for (int k = 0; k < 41; k++)
			SkirmishBattle.updateTurn(0, 0);
		assertEquals(492, SkirmishBattle.getUnitHealth(0), "one point each 41 ticks");
		// A drain larger than health stops it at 0, and addUnitHealth then raises it from 0 to
		// exactly 50.
		SkirmishBattle.dealDamage(0, 1000, true, false, false);
		assertEquals(0, SkirmishBattle.getUnitHealth(0), "health stops at 0");
		SkirmishBattle.addUnitHealth(0, 50);
		assertEquals(50, SkirmishBattle.getUnitHealth(0));
		// SOFT2 resumes the level with the hero alive at 50.
		Emulator.press(Emulator.SOFT2);
	}

	/** One tick of the monsters, as Game.update runs it, while the level is paused. */
	static void monstersTick() {
		// Each call of monstersTick is one tick, and the paused loop adds none in between.
		LevelRenderer.updateViewport();
		SkirmishBattle.collectActiveEnemies();
		SkirmishBattle.updateEnemies(0);
	}

	/** A free 3 x 3 block of floor, as its centre. */
	static int[] openSquare() {
		// Scanning from 2 keeps the whole block inside the map; d runs over the nine cells with d
		// % 3 and d / 3 as offsets from -1 to 1, so d = 5 is (x + 1, y).
		for (int y = 2; y < Game.getMapHeight() - 2; y++)
			for (int x = 2; x < Game.getMapWidth() - 2; x++) {
				boolean free = true;
				for (int d = 0; d < 9 && free; d++)
					free = !Game.isTileBlocked(x - 1 + d % 3, y - 1 + d / 3) && Game.getTileCode(x - 1 + d % 3, y - 1 + d / 3) == 0;
				if (free)
					return new int[] { x, y };
			}
		throw new AssertionError("no open square");
	}

	@Test
	@Order(5)
	void archersFaceWhatTheyShootAndBackAwayFromACloseHeroAndALeechKeepsItsHitCount() {
		pause();
		SkirmishBattle.setUnitHealth(0, 500);
		ClassicPlay.quiet();
		// an archer boxed in by doors, the hero four tiles right of it: it turns right to shoot
		int[] row = ClassicPlay.openRow(6);
		// The archer stands one tile into the open row; doors (code 33) on its four sides keep it
		// from moving, and cooldown 0 lets it act on the first tick, so it shoots at the hero four
		// tiles right.
		int x = row[0] + 1, y = row[1];
		ClassicPlay.putHero(x + 4, y);
		int[][] box = { { x, y - 1 }, { x, y + 1 }, { x - 1, y }, { x + 1, y } };
		for (int k = 0; k < 4; k++)
			Game.setTileCode(box[k][0], box[k][1], 33);
		int archer = SkirmishBattle.allocEnemy();
		SkirmishBattle.initEnemy(archer, 2, 0, x, y, false, x);
		SkirmishBattle.setEnemyCooldown(archer, 0);
		monstersTick();
		assertEquals(1, SkirmishBattle.getEnemyState(archer), "it shoots");
		assertEquals(0, SkirmishBattle.getEnemyDirection(archer), "facing right");
		// Clearing the box and quieting again frees the tiles and enemy slots for the next case.
		for (int k = 0; k < 4; k++)
			Game.clearTileCode(box[k][0], box[k][1]);
		ClassicPlay.quiet();

		// the hero down-left of it and closer than 160: it steps up-right, away
		int[] at = openSquare();
		// One tile down-left puts the hero about 64 × 1.41 ≈ 90 world units away, inside 160, and
		// the archer's target becomes the tile one up-right of its own, checked in tile units.
		ClassicPlay.putHero(at[0] - 1, at[1] + 1);
		archer = SkirmishBattle.allocEnemy();
		SkirmishBattle.initEnemy(archer, 2, 0, at[0], at[1], false, at[0]);
		SkirmishBattle.setEnemyCooldown(archer, 0);
		monstersTick();
		assertEquals(at[0] + 1, Game.tileFromPixelX(SkirmishBattle.getEnemyTargetX(archer)));
		assertEquals(at[1] - 1, Game.tileFromPixelY(SkirmishBattle.getEnemyTargetY(archer)));
		ClassicPlay.quiet();

		// a leech hit three times (the fourth hit value, 4) drains the hero: its count stays
		ClassicPlay.putHero(at[0], at[1]);
		// A leech (type 5) is put straight into state 2 with the hero as target; three
		// advanceHitCounter calls bring its hit value to 4, and the tick that drains the hero
		// leaves it at 4.
		int leech = SkirmishBattle.allocEnemy();
		SkirmishBattle.initEnemy(leech, 5, 0, at[0], at[1], false, at[0]);
		SkirmishBattle.setEnemyState(leech, 2);
		SkirmishBattle.setEnemyTargetUnit(leech, 0);
		for (int k = 0; k < 3; k++)
			SkirmishBattle.advanceHitCounter(leech);
		int health = SkirmishBattle.getUnitHealth(0);
		monstersTick();
		assertTrue(SkirmishBattle.getEnemyDrained(leech) > 0 && SkirmishBattle.getUnitHealth(0) < health, "it drains");
		assertEquals(4, SkirmishBattle.getEnemyHitValue(leech));
		ClassicPlay.quiet();
		ClassicPlay.closePopup(); // the drain's popup; OK goes back to the level
		Emulator.waitState(6, 3000);
	}

	@Test
	@Order(6)
	void rotateControlsTurnOnEveryThirdTickAndFireWithNoFreeShotSlotFiresNothing() {
		// Sets the hero's state to 0 and MenuScene.difficulty to 2, the setting under which a held
		// direction turns the hero; one idle tick first fixes the starting direction.
		pause();
		SkirmishBattle.setUnitState(0, 0);
		MenuScene.difficulty = 2;
		SkirmishBattle.updateTurn(0, 0);
		int direction = SkirmishBattle.getUnitDirection(0);
		// Three ticks with left (1) held turn the hero one step back of eight: direction + 7 & 7,
		// so 0 becomes 7; difficulty is set back to 0 for later tests.
		for (int k = 0; k < 3; k++)
			SkirmishBattle.updateTurn(1, 0); // left held
		assertEquals(direction + 7 & 7, SkirmishBattle.getUnitDirection(0), "one turn in three ticks");
		MenuScene.difficulty = 0;

		// every slot but the last one fired is in flight
		int last = ((Integer) Emulator.field(SkirmishBattle.class, "lastPlayerShotSlot").get0(null)).intValue();
		// Every player shot slot except the one fired last is marked in flight with type 0; firing
		// (0x10) must leave that slot empty too, and afterwards all twelve are freed so no shot
		// stays in flight.
		for (int k = 0; k < 12; k++)
			SkirmishBattle.setShotType(SkirmishBattle.getPlayerShot(k), k == last ? -1 : 0);
		SkirmishBattle.updateTurn(0x10, 0x10);
		assertEquals(-1, SkirmishBattle.getShotType(SkirmishBattle.getPlayerShot(last)));
		for (int k = 0; k < 12; k++)
			SkirmishBattle.setShotType(SkirmishBattle.getPlayerShot(k), -1);
		Emulator.press(Emulator.SOFT2);
	}

	@Test
	@Order(7)
	void theSaveRecordBringsBackLevelScoreLivesKeysPotionsHeroAndHealth() {
		pause();
		// The saved values differ from those the game held, and flags 0x24 are added; quitGame
		// saves them, they are overwritten, and loadGame must report success and bring each one
		// back.
		Game.setLevel(5);
		Game.setScore(4321);
		setLives(7);
		Game.setKeys(3);
		Game.setPotions(2);
		SkirmishBattle.setUnitHealth(0, 321);
		SkirmishBattle.addUnitFlags(0, 0x24);
		Game.quitGame(); // the pause menu's "main menu" saves record 1
		assertTrue(Game.hasSavedGame());
		Game.setLevel(0);
		Game.setScore(0);
		setLives(1);
		Game.setKeys(0);
		Game.setPotions(0);
		SkirmishBattle.setUnitHealth(0, 1);
		assertTrue(Game.loadGame());
		assertEquals(5, Game.getLevel());
		assertEquals(4321, Game.getScore());
		assertEquals(7, Game.getLives());
		assertEquals(3, Game.getKeys());
		assertEquals(2, Game.getPotions());
		// Kind 0 is the elf chosen at the start.
		assertEquals(0, SkirmishBattle.getUnitKind(0));
		assertEquals(321, SkirmishBattle.getUnitHealth(0));
		assertEquals(0x24, SkirmishBattle.getUnitFlags(0) & 0x24);
	}

	static byte[] raw(String name) throws Exception {
		// Map files are read as plain bytes through CoreTest.raw.
		return CoreTest.raw(name);
	}

	/** Loads level `level`'s map as its load step does. */
	static void load(int level) {
		// The level is set first, since each case expects loadLevel to choose the map file,
		// mirroring and treasure state from it.
		Game.setLevel(level);
		Game.loadLevel(19);
	}

	@Test
	@Order(8)
	void levelsPlayTheirMapFileMirroredByBlockWithTreasureLevelsAndTheCellLayers() throws Exception {
		// level (0-based), file, mirrored in x, in y
		Object[][] plays = { { 0, "/0.gc", false, false }, { 9, "/treasure0.gc", false, false },
				{ 10, "/9.gc", false, false }, { 19, "/treasure1.gc", false, false }, { 29, "/treasure0.gc", false, false },
				{ 45, "/1.gc", true, false }, { 88, "/0.gc", false, true }, { 134, "/1.gc", true, true } };
		// Each row pairs a 0-based level with the file it plays and whether the map is mirrored in
		// x and in y; level 10 plays file 9, and treasure levels 9 and 29 use treasure0 and 19
		// uses treasure1.
		for (int p = 0; p < plays.length; p++) {
			int level = ((Integer) plays[p][0]).intValue();
			byte[] map = raw((String) plays[p][1]);
			boolean mx = ((Boolean) plays[p][2]).booleanValue(), my = ((Boolean) plays[p][3]).booleanValue();
			load(level);
			String at = "level " + level;
			// Treasure levels are those with (level + 1) % 10 == 0, here 9, 19 and 29.
			assertEquals((level + 1) % 10 == 0, Game.isBonusLevel(), at);
			// The file's first two bytes are the width and height, and its cells start at byte 5,
			// row by row; the loaded map adds a one-tile wall border on each side, so each cell
			// moves by one.
			int w = map[0], h = map[1];
			assertEquals(w + 2, Game.getMapWidth(), at); // a wall border round a map that does not wrap
			assertEquals(h + 2, Game.getMapHeight(), at);
			for (int k = 0; k < h + 2; k++)
				assertTrue(Game.isTileBlocked(0, k) && Game.isTileBlocked(w + 1, k), at);
			for (int r = 0; r < h; r++)
				for (int c = 0; c < w; c++) {
					// Mirroring flips the cell's column or row before the border offset: with w =
					// 20, column 0 mirrored lands at x = 20 and column 19 at x = 1.
					int x = (mx ? w - 1 - c : c) + 1, y = (my ? h - 1 - r : r) + 1;
					// The & 0xFF reads the cell byte as a value from 0 to 255.
					int cell = map[5 + r * w + c] & 0xFF;
					if (cell == 0x04)
						assertTrue(Game.isTileBlocked(x, y), at + " wall");
					else if (cell == 0x07)
						assertEquals(55, Game.getTileCode(x, y), at + " start");
					else if (cell == 0x0B)
						assertEquals(56, Game.getTileCode(x, y), at + " exit");
				}
		}

		// the layers of a cell: terrain, monsters, generators, objects (3 x 3, no wrap)
		byte[] cells = { 3, 3, 0, 0, 0, //
				0x04, 0x08, 0x10, //
				0x0D, 0x16, 0x07, //
				0x53, 0x2B, 0x5F };
		// Freeing every enemy slot first lets the later count find only the ghost that parseMap
		// places.
		for (int k = 0; k < 100; k++)
			if (SkirmishBattle.getEnemyType(k) != -1)
				SkirmishBattle.killEnemy(k, false);
		// The exit cell becomes tile 58 on level index 0 and a plain exit 56 on index 1, so the
		// map is parsed once at each.
		Game.setLevel(0);
		// parseMap is private and takes the bytes and the two mirror flags, so it is reached by
		// reflection and called with no mirroring.
		Method parse = Game.class.getDeclaredMethod("parseMap", new Class[] { byte[].class, boolean.class, boolean.class });
		parse.setAccessible(true);
		parse.invoke(null, new Object[] { cells, Boolean.FALSE, Boolean.FALSE });
		// Cell (column, row) lands on tile (column + 1, row + 1): the first cell is at (1, 1), the
		// middle one at (2, 2).
		assertTrue(Game.isTileBlocked(1, 1), "wall");
		assertTrue(Game.isTileBlocked(2, 1), "destructible wall");
		assertTrue(Game.isBlockTile(Game.getTileCode(3, 1)), "door");
		assertEquals(2, Game.getTileCode(2, 2), "grunt generator");
		assertEquals(1, Game.getMetaByte(2, 2), "of level 1");
		assertEquals(55, Game.getTileCode(3, 2), "start");
		assertEquals(100, Game.getTileCode(1, 3), "key");
		assertEquals(99, Game.getTileCode(2, 3), "treasure");
		assertEquals(58, Game.getTileCode(3, 3), "on level 0 the exit to level 8");
		int ghosts = 0;
		for (int k = 0; k < 100; k++)
			if (SkirmishBattle.getEnemyType(k) == 0 && SkirmishBattle.getEnemyLevel(k) == 2 && SkirmishBattle.getEnemyTileX(k) == 1
					&& SkirmishBattle.getEnemyTileY(k) == 2)
				ghosts++;
		// Exactly one level 2 ghost stands on tile (1, 2), the first cell of the middle row.
		assertEquals(1, ghosts, "a ghost of level 2");
		Game.setLevel(1);
		parse.invoke(null, new Object[] { cells, Boolean.FALSE, Boolean.FALSE });
		assertEquals(56, Game.getTileCode(3, 3), "later a plain exit");
	}

	@Test
	@Order(9)
	void onAMapThatWrapsOnlyVerticallyTheRowsAcrossTheSeamAreInViewAndNearTheHero() throws Exception {
		// A 10 by 60 map: the 5-byte header, with byte 4 set to 2 for vertical wrapping, followed
		// by 600 zero cells.
		byte[] map = new byte[5 + 10 * 60];
		map[0] = 10;
		map[1] = 60;
		map[4] = 2; // wraps vertically
		Method parse = Game.class.getDeclaredMethod("parseMap", new Class[] { byte[].class, boolean.class, boolean.class });
		parse.setAccessible(true);
		parse.invoke(null, new Object[] { map, Boolean.FALSE, Boolean.FALSE });
		// The renderer's map size is set at 16 pixels per tile, from the parsed map's width and
		// height.
		Emulator.field(LevelRenderer.class, "mapPixelWidth").set0(null, new Integer(Game.getMapWidth() * 16));
		Emulator.field(LevelRenderer.class, "mapPixelHeight").set0(null, new Integer(Game.getMapHeight() * 16));
		// The height stays 60, with no border rows; with the hero on row 1, row 59 sits just
		// across the seam and counts as visible and near, while row 30, half the map away, counts
		// as neither.
		ClassicPlay.putHero(3, 1);
		LevelRenderer.updateViewport();
		assertEquals(60, Game.getMapHeight());
		assertTrue(LevelRenderer.isTileRowVisible(59), "the row above the seam is drawn");
		assertTrue(LevelRenderer.isNearHeroRow(59));
		assertFalse(LevelRenderer.isTileRowVisible(30));
		assertFalse(LevelRenderer.isNearHeroRow(30));
	}
}
