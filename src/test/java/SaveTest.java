/*
 * Runs four tests in name order on one booted game, each going through the record stores. The
 * first writes settings with Cursor.saveSettings and reads them back with LevelData.load. The
 * second leaves a story board for the play menu and resumes it with Continue. The third saves a
 * workshop puzzle, then plays, reopens and deletes it; the fourth deletes a save with the list
 * full. Tests set static fields directly and jump screens with setState before pressing keys
 * through Emu, so each one depends on what the previous test leaves behind.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Record stores: settings, the story board (Continue), saved puzzles played, edited and deleted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
		Emu.frames(2);
	}

	/**
	 * Builds a string fingerprint of each listed object, in list order: fields 0 to 2, goal, fixed
	 * flag, link and kind. Two boards can then be compared as strings.
	 */
	static String board() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < ObjectList.count; i++) {
			short[] o = ObjectList.objects[ObjectList.ids[i]];
			b.append(o[0]).append(',').append(o[1]).append(',').append(o[2]).append(',').append(o[ObjectList.GOAL])
					.append(',').append(o[ObjectList.FIXED]).append(',').append(ObjectList.getLinked(ObjectList.ids[i]))
					.append(',').append(o[ObjectList.KIND]).append(';');
		}
		return b.toString();
	}

	@Test
	public void a_settingsComeBackFromTheirStore() {
		// Each value is saved and then overwritten, so the load can be seen to restore every one
		// of them.
		boolean[] s = {true, false, true, false, true};
		System.arraycopy(s, 0, GameState.settings, 0, 5);
		GameState.playerName = "Zed";
		GameState.unlockedLevels = 5;
		Cursor.level = 9;
		GameState.startFromEditor = false;
		GameState.returnRequested = false;
		GameState.savedCount = 2;
		GameState.savedNames[0] = "Aa";
		GameState.savedNames[1] = "Bb";
		Cursor.saveSettings();
		GameState.settings[0] = GameState.settings[3] = GameState.startFromEditor = GameState.returnRequested = true;
		GameState.playerName = "?";
		GameState.unlockedLevels = Cursor.level = GameState.savedCount = 0;
		GameState.savedNames[1] = null;
		LevelData.load();
		for (int i = 0; i < 5; i++) {
			assertEquals(s[i], GameState.settings[i]);
		}
		assertEquals("Zed", GameState.playerName);
		// the current story level is always unlocked
		assertEquals(10, GameState.unlockedLevels);
		assertEquals(9, Cursor.level);
		// These two flags are not restored from the store; both come back false.
		assertFalse(GameState.startFromEditor || GameState.returnRequested);
		assertEquals(2, GameState.savedCount);
		assertEquals("Bb", GameState.savedNames[1]);
		GameState.savedCount = 0;
	}

	@Test
	public void b_storyBoardQuitAndContinued() throws Exception {
		Cursor.storyMode = true;
		Cursor.level = 11;
		GameState.setState(33);
		Emu.press(Emu.SELECT);
		assertEquals(11, Cursor.getLevel());
		// Links the objects at list rows 1 and 2, empties the return-item slot and adds a kind-1
		// object, so the saved board differs from the level's start.
		int p = ObjectList.ids[1], m = ObjectList.ids[2];
		ObjectList.link(p, m, 1);
		GameState.objectList[GameState.returnItemSlot][1] = 0;
		ObjectList.add(1, 150, 250, false);
		String before = board();
		Emu.press(Emu.SELECT);
		Emu.press(Emu.UP);
		// UP moves onto the action entry whose target is 0; Fire then leaves for screen 17 with
		// the board emptied.
		assertEquals(0, GameState.parseLeadingInt(GameState.actionLabels[GameState.selectedIndex]));
		Emu.press(Emu.FIRE);
		assertEquals(17, GameState.screenState);
		assertEquals(0, ObjectList.count);
		Emu.frames(2);
		// Row 1 of the play menu now targets screen 53, the Continue entry. It must bring back the
		// level, the board, both return slots and the link.
		assertEquals(53, GameState.parseLeadingInt(GameState.playMenuLabels[1]));
		GameState.selectedIndex = 1;
		Emu.press(Emu.FIRE);
		assertEquals(50, GameState.screenState);
		assertTrue(Cursor.storyMode);
		assertEquals(11, Cursor.getLevel());
		assertEquals(before, board());
		assertEquals(0, GameState.objectList[GameState.returnItemSlot][1]);
		assertEquals(1, GameState.objectList[GameState.returnRaySlot][1]);
		assertTrue(LinkChecker.isValidLink(ObjectList.ids[1], ObjectList.ids[2]));
	}

	@Test
	public void c_puzzleSavedPlayedEditedAndDeleted() throws Exception {
		GameCanvas.resetState();
		Cursor.storyMode = false;
		GameState.unlockedLevels = 60;
		GameState.setState(54);
		Emu.press(Emu.FIRE);
		assertTrue(Cursor.editorMode);
		assertEquals(50, GameState.screenState);
		assertEquals(0, ObjectList.count);
		ObjectList.add(0, 40, 150, false);
		int gear = ObjectList.add(1, 66, 146, false);
		int lamp = ObjectList.add(4, 108, 142, false), bell = ObjectList.add(9, 160, 150, false);
		// The lamp and bell must pass checkRayLink before link joins them with mode 2.
		assertTrue(LinkChecker.checkRayLink(lamp, bell));
		ObjectList.link(lamp, bell, 2);
		// the goals talk names no gear: # leaves it
		Cursor.selected = (short) gear;
		Emu.press(Emu.POUND);
		assertFalse(Cursor.hasGoals());
		Cursor.selected = (short) bell;
		// On the bell, # is pressed three times; only after the third press is a goal set, with
		// status 2.
		Emu.press(Emu.POUND);
		Emu.press(Emu.POUND);
		assertFalse(Cursor.hasGoals());
		Emu.press(Emu.POUND);
		assertEquals(2, ObjectList.getGoalStatus(bell));
		String built = board();
		GameState.currEnteredName = "Abc";
		Cursor.saveBoard(true);
		GameState.currEnteredName = "Bcd";
		// A second save under "Bcd" replaces the first, so the count stays at 2.
		Cursor.saveBoard(true);
		Cursor.saveBoard(true);
		assertEquals(2, GameState.savedCount);
		assertEquals("Bcd", GameState.savedNames[1]);
		GameCanvas.resetState();
		Cursor.editorMode = false;
		// played, the author's parts between engine and goal are on offer
		GameState.setState(52);
		GameState.selectedIndex = 0;
		Emu.press(Emu.FIRE);
		assertTrue(Cursor.savedLevelMode);
		// A saved puzzle reports level -1. Only two objects remain on the board, and object slots
		// 1 and 4 and the return ray are each offered once.
		assertEquals(-1, Cursor.getLevel());
		assertEquals(2, ObjectList.count);
		assertEquals(1, GameState.objectList[1][1]);
		assertEquals(1, GameState.objectList[4][1]);
		assertEquals(1, GameState.objectList[GameState.returnRaySlot][1]);
		GameCanvas.resetState();
		Cursor.savedLevelMode = false;
		// '*' opens it in the workshop as built
		GameState.setState(52);
		GameState.selectedIndex = 1;
		// STAR on row 1 opens "Bcd" in the editor, matching the board as it was built.
		Emu.press(Emu.STAR);
		assertTrue(Cursor.editorMode);
		assertEquals(built, board());
		GameCanvas.resetState();
		Cursor.editorMode = false;
		GameState.setState(52);
		GameState.selectedIndex = 0;
		// # on row 0 deletes "Abc": the list shifts up, and that name's record store no longer
		// exists.
		Emu.press(Emu.POUND);
		assertEquals(1, GameState.savedCount);
		assertEquals("Bcd", GameState.savedNames[0]);
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; i < stores.length; i++) {
			assertFalse(stores[i].equals("Abc"));
		}
		GameState.savedCount = 0;
		// Reloading from the stores gives the same single save.
		LevelData.load();
		assertEquals(1, GameState.savedCount);
		assertEquals("Bcd", GameState.savedNames[0]);
	}

	@Test
	public void d_aSaveDeletedWithAllFiftySlotsFilled() throws Exception {
		GameCanvas.resetState();
		GameState.savedCount = 0;
		// Fifty saves fill the list; deleting row 0 must shift the other 49 up by one.
		for (int i = 0; i < 50; i++) {
			GameState.currEnteredName = "S" + i;
			Cursor.saveBoard(true);
		}
		assertEquals(50, GameState.savedCount);
		GameState.setState(52);
		GameState.selectedIndex = 0;
		Emu.press(Emu.POUND);
		assertEquals(49, GameState.savedCount);
		assertEquals("S1", GameState.savedNames[0]);
		assertEquals("S49", GameState.savedNames[48]);
	}
}
