import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The board driven by keys: levels, placing, links, runs, winning; and every level solvable. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
		Emu.frames(2);
	}

	/**
	 * The screen can change some time after the key that causes it, so this polls up to 160 times
	 * every 50 ms (about 8 s), then asserts, so a timeout fails showing the screen it found.
	 */
	static void waitScreen(int s) throws Exception {
		for (int i = 0; i < 160 && GameState.screenState != s; i++) {
			Thread.sleep(50);
		}
		assertEquals(s, GameState.screenState);
	}

	/** Opens the in-level menu and takes the first object on offer. */
	static void take() throws Exception {
		// SELECT opens menu 10, whose first entry must start with 12; FIRE opens screen 12, and a
		// second FIRE takes the first object and returns to board 50.
		Emu.press(Emu.SELECT);
		assertEquals(10, GameState.screenState);
		assertEquals(12, GameState.parseLeadingInt(GameState.actionLabels[GameState.selectedIndex]));
		Emu.press(Emu.FIRE);
		assertEquals(12, GameState.screenState);
		Emu.press(Emu.FIRE);
		assertEquals(50, GameState.screenState);
	}

	@Test
	public void a_newGameRunsLevel0AndWinsOnToLevel1() throws Exception {
		GameState.setState(34);
		Emu.press(Emu.SELECT);
		assertEquals(50, GameState.screenState);
		assertTrue(Cursor.storyMode);
		assertEquals(0, Cursor.getLevel());
		assertEquals(3, ObjectList.count);
		assertEquals(0, GameState.talkCase);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.frames(2);
		assertEquals(12, GameState.talkCase);
		// Key '0' starts the run.
		Emu.press('0');
		assertFalse(GameCanvas.hintsOn);
		waitScreen(56);
		// lastLevelDone is only set alongside levelDone while storyMode is on, as
		// ObjectList.update ORs storyMode into it.
		assertTrue(Cursor.levelDone && Cursor.lastLevelDone);
		Emu.press(Emu.FIRE);
		assertEquals(50, GameState.screenState);
		assertEquals(1, Cursor.level);
		assertEquals(1, Cursor.getLevel());
		assertTrue(GameState.unlockedLevels >= 2);
		// Level 1 offers one of row 1's object.
		assertEquals(1, GameState.objectList[1][1]);
	}

	@Test
	public void b_placeRefusedOnOverlapGiveBackPlaceMissAndReach() throws Exception {
		Cursor.storyMode = true;
		Cursor.level = 1;
		GameState.setState(33);
		Emu.press(Emu.SELECT);
		assertEquals(1, Cursor.getLevel());
		Emu.press(Emu.FIRE);
		// without the gear the run misses: it goes on until a key stops it and puts all back
		Emu.press('0');
		// Without the gear the run goes on for 25 frames without a win, and ids[0] stays powered
		// until LEFT ends the run and sets it back to 0.
		Emu.frames(25);
		assertEquals(50, GameState.screenState);
		assertFalse(Cursor.levelDone || GameCanvas.hintsOn);
		assertEquals(1, ObjectList.getState(ObjectList.ids[0]));
		Emu.press(Emu.LEFT);
		assertTrue(GameCanvas.hintsOn);
		assertEquals(0, ObjectList.getState(ObjectList.ids[0]));
		// Taking the gear uses up row 1's offer (1 to 0).
		take();
		int gear = Cursor.selected;
		assertTrue(Cursor.placing && ObjectList.isHeld(gear));
		assertEquals(1, ObjectList.getType(gear));
		assertEquals(0, GameState.objectList[1][1]);
		// it appears over the lamp: fire does not drop it there
		assertFalse(Cursor.hintVisible);
		Emu.press(Emu.FIRE);
		assertTrue(Cursor.placing && Cursor.overlapping);
		// STAR gives the held gear back: the board is back to 2 objects and the offer to 1.
		Emu.press(Emu.STAR);
		assertFalse(Cursor.placing);
		assertEquals(2, ObjectList.count);
		assertEquals(1, GameState.objectList[1][1]);
		take();
		gear = Cursor.selected;
		// Eight LEFT presses bring the gear to x 68, where the drop is allowed (hintVisible).
		for (int i = 0; i < 8; i++) {
			Emu.press(Emu.LEFT);
		}
		assertEquals(68, ObjectList.getX(gear));
		assertTrue(Cursor.hintVisible);
		Emu.press(Emu.FIRE);
		assertFalse(Cursor.placing || ObjectList.isHeld(gear));
		// the level fixed the engine: it cannot be picked up
		Cursor.selected = ObjectList.ids[0];
		assertFalse(Cursor.needsHint());
		Emu.press('0');
		waitScreen(56);
		assertEquals(1, ObjectList.getState(ObjectList.ids[1]));
	}

	@Test
	public void c_linkRefusedThenMadeInLevelSelect() throws Exception {
		GameState.unlockedLevels = Math.max(GameState.unlockedLevels, 5);
		Cursor.storyMode = false;
		GameState.setState(57);
		GameState.selectedIndex = 3;
		Emu.press(Emu.FIRE);
		assertTrue(GameState.levelSelectMode);
		assertEquals(3, Cursor.getLevel());
		// the list's level shows its own first hint, not the story level's
		String lang = LevelData.text("/lang" + GameState.languageIndex + ".txt");
		// indexOf finds the newline before "3_" after LEV_STR:, and + 3 skips the newline and the
		// "3_" that loadLanguage strips too, so the text at h must start with the first wrapped
		// talk line.
		int h = lang.indexOf("\n3_", lang.indexOf("LEV_STR:")) + 3;
		assertTrue(Cursor.level != 3 && lang.substring(h).startsWith(GameState.talk_menu_array[0]));
		Emu.press(Emu.FIRE);
		// The level lists engine, a, wall, b in this order.
		int e = ObjectList.ids[0], a = ObjectList.ids[1], w = ObjectList.ids[2], b = ObjectList.ids[3];
		assertFalse("a wall stops a beam", LinkChecker.checkRayLink(a, b));
		assertFalse("walls take no links", LinkChecker.checkItem(w));
		take();
		// Taking a link sets its offer to 0 and puts the cursor on the engine.
		assertTrue(Cursor.returnItemMode);
		assertEquals(0, GameState.objectList[GameState.returnItemSlot][1]);
		assertEquals(e, Cursor.selected);
		Emu.press(Emu.FIRE);
		assertEquals(e, Cursor.linkSource);
		// Three RIGHT presses reach b, too far from the engine, so FIRE makes no link.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		assertEquals(b, Cursor.selected);
		assertTrue("too far from the engine", Cursor.overlapping);
		Emu.press(Emu.FIRE);
		assertEquals(-1, ObjectList.getLinked(e));
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		// FIRE on the source itself cancels the link start.
		Emu.press(Emu.FIRE);
		assertEquals(-1, Cursor.linkSource);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		assertEquals(a, Cursor.linkSource);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		assertTrue(Cursor.hintVisible);
		// From a, b is in reach: the link is made and link mode ends.
		Emu.press(Emu.FIRE);
		assertEquals(b, ObjectList.getLinked(a));
		assertTrue(Cursor.connected && !Cursor.returnItemMode);
		assertFalse("one link per start", LinkChecker.checkItem(a));
		assertTrue(LinkChecker.isValidLink(a, b));
		Emu.press('0');
		waitScreen(56);
		Emu.press(Emu.FIRE);
		assertEquals(57, GameState.screenState);
		assertFalse(GameState.levelSelectMode);
	}

	@Test
	public void e_refusedDropShowsItsTipOnlyWithTipsOn() throws Exception {
		GameCanvas.resetState();
		GameState.unlockedLevels = 60;
		GameState.setState(54);
		Emu.press(Emu.FIRE);
		assertTrue(Cursor.editorMode);
		// settings[2] turns tips on for the first pass and off for the second: a refused drop sets
		// talkCase 3 only with tips on.
		for (int tips = 1; tips >= 0; tips--) {
			GameState.settings[2] = tips == 1;
			take();
			// A type 0 object at the held object's top-left makes the drop overlap.
			int under = ObjectList.add(0, ObjectList.getX(Cursor.selected), ObjectList.getY(Cursor.selected), false);
			Emu.press(Emu.FIRE);
			assertTrue(Cursor.placing && Cursor.overlapping);
			assertEquals(tips == 1 ? 3 : -1, GameState.talkCase);
			Emu.press(Emu.STAR);
			assertEquals(-1, GameState.talkCase);
			// Removed so the next pass and f start without it.
			ObjectList.remove(under);
		}
	}

	@Test
	public void f_theWorkshopTakesThirtyObjectsAndNoMore() throws Exception {
		// Objects are added directly up to 29, so the placed one is the 30th.
		while (ObjectList.count < 29) {
			ObjectList.add(1, 0, 0, false);
		}
		take();
		Emu.press(Emu.FIRE);
		assertEquals(30, ObjectList.count);
		assertFalse(Cursor.placing);
		Emu.press(Emu.SELECT);
		Emu.press(Emu.FIRE);
		assertEquals(12, GameState.screenState);
		// A further take keeps screen 12 and the count at 30.
		Emu.key(Emu.FIRE);
		assertEquals(12, GameState.screenState);
		assertEquals(30, ObjectList.count);
		GameCanvas.resetState();
		Cursor.editorMode = false;
	}

	/** Runs the board until it settles; true when every goal was reached. */
	static boolean runs() {
		Cursor.reset();
		Cursor.active = true;
		for (int i = 0; i < ObjectList.count; i++) {
			// Only type 0 objects start powered; every other object is set unpowered.
			ObjectList.power(ObjectList.ids[i], ObjectList.getType(ObjectList.ids[i]) == 0);
		}
		// Each update powers objects only one touch or link further, so 40 ticks cover chains of
		// up to 40 steps.
		for (int i = 0; i < 40; i++) {
			ObjectList.update();
		}
		// Read before the second Cursor.reset.
		boolean done = Cursor.levelDone;
		Cursor.reset();
		return done;
	}

	@Test
	public void d_everyLevelIsSolvedByItsSolutionOnly() throws Exception {
		GameState.setState(0);
		for (int n = 0; n < 60; n++) {
			GameCanvas.resetState();
			String t = LevelData.text("/levels/" + n + ".lev");
			short[][] rows = Cursor.newRows();
			LevelData.parse(t, rows);
			assertTrue(n + " has goals", Cursor.hasGoals());
			assertEquals(n + " unsolved as given", n == 0, runs());
			for (int p = 0, e; p < t.length(); p = e + 1) {
				e = t.indexOf('\n', p);
				int[] v = LevelData.numbers(t.substring(p, e));
				if (t.charAt(p) == 's') {
					// Added held so needsHint judges the place as a drop, then HELD is cleared as
					// a drop would; the row's offer must not go below 0.
					short id = ObjectList.add(v[0], v[1], v[2], true);
					Cursor.selected = id;
					assertTrue(n + " place " + v[0], Cursor.needsHint());
					ObjectList.set(id, ObjectList.HELD, 0);
					assertTrue(n + " offers " + v[0], --rows[Cursor.rowType(v[0])][1] >= 0);
				} else if (t.charAt(p) == 'k') {
					int a = ObjectList.ids[v[0]], b = ObjectList.ids[v[1]];
					// Kind 1 is an item link and any other kind a ray link; its offer row is that
					// of type 16 + kind.
					assertTrue(n + " link", v[2] == 1 ? LinkChecker.checkItemLink(a, b) : LinkChecker.checkRayLink(a, b));
					ObjectList.link(a, b, v[2]);
					assertTrue(--rows[Cursor.rowType(16 + v[2])][1] >= 0);
				}
			}
			assertTrue(n + " solved", runs());
			if (n == 2) {
				assertTrue(Cursor.isInside(ObjectList.ids[3], 200, 123, 214, 137));
			}
			if (n == 5) {
				assertEquals(22, ObjectList.getType(ObjectList.ids[2]));
				assertTrue(Cursor.isInside(ObjectList.ids[2], 147, 137, 163, 147));
			}
		}
		GameCanvas.resetState();
	}
}
