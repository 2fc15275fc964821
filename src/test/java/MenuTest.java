/*
 * Boots the game once and runs three tests in name order, each starting where the one before left
 * off: the first-start name entry, a pause inside a running level and its resume menu, and the
 * Exit confirmation. They share the game's static state, so b_ relies on a_ having reached screen
 * 0. c_ ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first start's name entry, pausing and resuming on the board, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
	}

	@Test
	public void a_nameIsTypedWithMultiTapAndBackDeletes() throws Exception {
		// Fire then Back are expected to land on screen 7, where the keypad keys below type the
		// name.
		Emu.keys(new int[] {Emu.FIRE, Emu.BACK});
		assertEquals(7, GameState.screenState);
		// 2 2 2 gives C; 6 commits it and starts m; the clear key deletes the m, back the C
		Emu.keys(new int[] {50, 50, 50, 54});
		assertEquals("Cm", GameState.playerName);
		Emu.key(-8);
		assertEquals("C", GameState.playerName);
		Emu.key(Emu.BACK);
		// Deleting the last letter leaves "?" rather than an empty string.
		assertEquals("?", GameState.playerName);
		// Key 56 is the 8 key: the first tap gives T and the second U, and SELECT commits the
		// letter and leaves for screen 0.
		Emu.keys(new int[] {56, 56});
		Emu.key(Emu.SELECT);
		assertEquals(0, GameState.screenState);
		assertEquals("U", GameState.playerName);
	}

	@Test
	public void b_pausingARunningLevelOpensItsMenuAndFiveResumes() throws Exception {
		// Each Fire press may move only one menu step, so it is pressed up to ten times until
		// screen 50 is reached.
		for (int i = 0; i < 10 && GameState.screenState != 50; i++) {
			Emu.key(Emu.FIRE);
		}
		assertEquals(50, GameState.screenState);
		while (GameState.showLevelTitle) {
			Emu.frames(1);
		}
		// Hints are turned off and the cursor made active by hand, so the pause can be seen to
		// switch hintsOn back on.
		GameCanvas.hintsOn = false;
		Cursor.active = true;
		MIDletBridge.getMIDletAccess(Emu.mid).pauseApp();
		Emu.frames(3);
		assertTrue(Mid.paused);
		assertFalse(GameCanvas.gameReady);
		assertEquals(10, GameState.screenState);
		assertTrue("the run is stopped", GameCanvas.hintsOn);
		// Fire leaves the game paused; the 5 key, code 53, resumes it.
		Emu.key(Emu.FIRE);
		assertTrue("only 5 resumes", Mid.paused);
		Emu.key(53);
		assertFalse(Mid.paused);
		assertTrue(GameCanvas.gameReady);
		assertEquals(10, GameState.screenState);
	}

	@Test
	public void c_exitAsksThenEndsTheMidlet() throws Exception {
		GameState.setState(0);
		GameState.selectedIndex = 4;
		Emu.key(Emu.FIRE);
		assertEquals(3, GameState.screenState);
		// the MIDlet ends, and with it its display: no waiting on its event queue
		MIDletBridge.getMIDletAccess(Emu.mid).getDisplayAccess().keyPressed(Emu.SELECT);
		for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(Emu.mid) != null; i++) {
			Thread.sleep(50);
		}
		assertTrue("destroyed", MIDletBridge.getMIDletContext(Emu.mid) == null);
	}
}
