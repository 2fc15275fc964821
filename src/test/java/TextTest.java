/*
 * Checks the text layer on a booted game. TextRenderer.wrap must split text within a pixel width
 * without losing characters. Both language files must fill GameState's arrays with equal lengths
 * and matching "N_" targets. Strings drawn unwrapped must fit their place, and each level must
 * have its hint count. Menu entries must open the screen they name, with Back returning to the
 * same row. loadLanguage refills the arrays for the current language and level, so tests that
 * change either restore it in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextRenderer: wrapping, the two string files, and menu targets that lead to real screens.
 */
public class TextTest {

	// every String[] GameState reads, besides menuText[0..4] and levelHints
	private static final String[] ARRAYS = {"optionLabels", "helloLabels", "enterNameLabels", "aboutLines",
		"languageNames", "actionLabels", "mechMenuLabels", "helpTexts", "hintLabels", "controlLines", "playMenuLabels",
		"confirmSaveLabels", "levelNameLabels", "communityLabels", "objectiveLabels", "communityAboutLabels", "tellFriendLabels",
		"confirmGoalLabels", "helpMenuLabels", "loadLevelLabels", "goalLabels", "goalSubjects", "uploadLabels", "objectsHelpLabels",
		"restartLabels", "newGameLabels", "languageMenuLabels", "globalTexts", "endTexts", "levelNames"};

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
	}

	/**
	 * Concatenating the lines shows whether wrapping dropped or added any character.
	 */
	private static String join(String[] lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	@Test
	public void wrapFitsTheWidthAndKeepsTheText() {
		String word = "abcdefghijklmnopqrstuvwxyz";
		// A width of five letters forces the 26-letter word, which has no spaces, into at least 5
		// lines, each within w.
		int w = TextRenderer.stringWidth("abcde", 0, false);
		String[] lines = TextRenderer.wrap(word, 0, w);
		assertTrue(lines.length >= 5);
		assertEquals(word, join(lines));
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], TextRenderer.stringWidth(lines[i], 0, false) <= w);
		}
		// a letter wider than the width still comes out, one per line
		assertEquals(3, TextRenderer.wrap("abc", 0, 1).length);
		// Empty text yields no lines.
		assertEquals(0, TextRenderer.wrap("", 1, 100).length);
		String two = "gear belt";
		int exact = TextRenderer.stringWidth(two, 1, false);
		// At exactly its own width "gear belt" stays on one line. One pixel less breaks after the
		// space, and the space stays on the first line.
		assertArrayEquals(new String[] {two}, TextRenderer.wrap(two, 1, exact));
		assertArrayEquals(new String[] {"gear ", "belt"}, TextRenderer.wrap(two, 1, exact - 1));
		// createMechIcon cuts a description by the joined length of its first lines
		for (int i = 0; i < GameState.menuText[4].length; i++) {
			String d = GameState.menuText[4][i];
			assertEquals(d, join(TextRenderer.wrap(d, 0, 90)));
		}
		// "N_" targets and trailing spaces are not measured
		assertEquals(TextRenderer.stringWidth("Play", 2, false), TextRenderer.stringWidth("17_Play ", 2, true));
		assertEquals(TextRenderer.stringWidth("Credits", 1, false), TextRenderer.stringWidth("_Credits", 1, true));
	}

	private static Object get(String name) throws Exception {
		java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Puts menuText[0..4] first and then each ARRAYS field in order, so index a is menuText a
	 * below 5 and ARRAYS[a - 5] from 5 on.
	 */
	private static String[][] snapshot() throws Exception {
		String[][] s = new String[ARRAYS.length + 5][];
		for (int i = 0; i < 5; i++) {
			s[i] = GameState.menuText[i];
		}
		for (int i = 0; i < ARRAYS.length; i++) {
			s[i + 5] = (String[]) get(ARRAYS[i]);
		}
		return s;
	}

	private static int target(String s) {
		// "17_Play" gives 17; text without digits before "_", such as "_Credits", gives -1.
		return s.matches("[0-9]+_.*") ? GameState.parseLeadingInt(s) : -1;
	}

	@Test
	public void bothLanguagesFillEveryArrayWithTheSameShape() throws Exception {
		int keep = GameState.languageIndex;
		try {
			GameState.languageIndex = 0;
			TextRenderer.loadLanguage();
			String[][] en = snapshot();
			assertEquals(5, GameState.menuText[0].length);
			assertEquals(7, GameState.menuText[2].length);
			assertEquals(48, GameState.menuText[1].length);
			assertEquals(47, GameState.menuText[4].length);
			assertEquals(47, GameState.goalLabels.length);
			assertTrue(GameState.goalSubjects.length >= 7 && GameState.optionLabels.length >= 18);
			assertTrue(GameState.helpTexts.length >= 10 && GameState.globalTexts.length >= 21);
			assertTrue(GameState.helloLabels.length >= 4 && GameState.newGameLabels.length >= 4);
			assertEquals(60, GameState.levelNames.length);
			// Entries 1 to 47 of menuText[1] carry targets 0 to 46, each one less than its row.
			for (int i = 1; i < 48; i++) {
				assertEquals(i - 1, GameState.parseLeadingInt(GameState.menuText[1][i]));
			}
			GameState.languageIndex = 1;
			TextRenderer.loadLanguage();
			String[][] es = snapshot();
			for (int a = 0; a < en.length; a++) {
				String name = a < 5 ? "menuText" + a : ARRAYS[a - 5];
				assertNotNull(name, es[a]);
				assertTrue(name, en[a].length > 0);
				assertEquals(name, en[a].length, es[a].length);
				for (int i = 0; i < en[a].length; i++) {
					assertTrue(name + i, en[a][i].length() > 0 && es[a][i].length() > 0);
					// Both languages must have the same target on each entry, or both have none.
					assertEquals(name + " " + en[a][i], target(en[a][i]), target(es[a][i]));
				}
			}
			// The loop leaves Spanish loaded. fit measures with the true flag, so targets and
			// trailing spaces are not counted against these widths.
			fit(GameState.menuText[0], 2, 160);
			fit(GameState.levelNames, 1, 160);
			fit(GameState.menuText[1], 1, 160);
			fit(GameState.actionLabels, 1, 160);
			fit(GameState.aboutLines, 0, 200);
			fit(GameState.enterNameLabels, 1, 200);
			fit(GameState.newGameLabels, 1, 200);
			// A settings label is joined with ": " and option 1 into the one line that is drawn.
			fit(new String[] {GameState.menuText[2][5] + ": " + GameState.optionLabels[1], GameState.optionLabels[3],
				GameState.optionLabels[4], GameState.optionLabels[13]}, 1, 200);
			// controls lines are not wrapped: key cap and text from x 47 to the panel edge at 220
			for (int i = 1; i < GameState.controlLines.length; i++) {
				String t = GameState.controlLines[i].substring(1);
				// The first character, the key cap, is dropped. The text plus keyHeight must fit
				// within 220 - 47 = 173 pixels.
				assertTrue(t, TextRenderer.stringWidth(t, 0, false) + TextRenderer.keyHeight <= 173);
			}
			assertFalse(en[0][0].equals(es[0][0]));
			assertFalse(en[4][0].equals(es[4][0]));
			assertEquals("17_Jugar", GameState.menuText[0][0]);
			// both languages are listed the same way in both files
			assertArrayEquals(new String[] {"0_English", "1_Español"}, GameState.languageNames);
			assertArrayEquals(GameState.languageNames, new String[] {GameState.languageMenuLabels[1], GameState.languageMenuLabels[2]});
			// talk 9 drops the last character of a text with the name in it
			for (int i = 0; i < 3; i++) {
				String t = GameState.globalTexts[i];
				// A text that contains '_' must end in a doubled character, so dropping one still
				// leaves it intact.
				assertTrue(t, t.indexOf('_') < 0 || t.charAt(t.length() - 1) == t.charAt(t.length() - 2));
			}
		} finally {
			GameState.languageIndex = keep;
			TextRenderer.loadLanguage();
		}
	}

	/** Lines the screens draw without wrapping fit their place. */
	private static void fit(String[] lines, int font, int width) {
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], TextRenderer.stringWidth(lines[i], font, true) <= width);
		}
	}

	@Test
	public void everyLevelHasHintsAndTheTutorialsHaveTheStepsTheyShow() throws Exception {
		// cur is read and set by reflection; loadLanguage picks levelHints by it.
		java.lang.reflect.Field level = Cursor.class.getDeclaredField("cur");
		level.setAccessible(true);
		int keep = level.getInt(null);
		// GameCanvas.paint keeps the last hint shown: step 2 on levels 0 and 8, step 1 on 1..5 and 11
		int[] need = {3, 2, 2, 2, 2, 2, 0, 0, 3, 0, 0, 2};
		try {
			for (int lev = 0; lev < 60; lev++) {
				level.setInt(null, lev);
				// Spanish is loaded first and English last, so each level ends on language 0.
				for (int lang = 1; lang >= 0; lang--) {
					GameState.languageIndex = lang;
					TextRenderer.loadLanguage();
					int n = GameState.levelHints.length;
					assertTrue("level " + lev, lev < 12 && need[lev] > 0 ? n == need[lev] : n >= 1);
				}
			}
		} finally {
			level.setInt(null, keep);
			TextRenderer.loadLanguage();
		}
	}

	private static void moveTo(int index) throws Exception {
		// Presses DOWN at most 12 times until the row is selected, then fails if it is not.
		for (int i = 0; i < 12 && GameState.selectedIndex != index; i++) {
			Emu.key(Emu.DOWN);
		}
		assertEquals(index, GameState.selectedIndex);
	}

	/** Fire on each entry opens its target; back returns to the same entry. */
	private static void checkMenu(int screen, String[] entries, int first) throws Exception {
		for (int i = first; i < entries.length; i++) {
			moveTo(i);
			Emu.press(Emu.FIRE);
			int to = GameState.parseLeadingInt(entries[i]);
			// Target 54 is expected to open screen 71 rather than 54.
			assertEquals(entries[i], to == 54 ? 71 : to, GameState.screenState);
			Emu.press(Emu.BACK);
			assertEquals(entries[i], screen, GameState.screenState);
			assertEquals(entries[i], i, GameState.selectedIndex);
		}
	}

	@Test
	public void firstStartLanguageChoiceAndMenuTargetsAgreeWithBackNavigation() throws Exception {
		// Screen 35 appears only on a fresh first start; otherwise the language choice is skipped.
		if (GameState.screenState == 35) {
			// choose Español: every text switches at once
			Emu.key(Emu.DOWN);
			// let the selection slide end: the main menu opens on entry 0 and would slide from -1
			Emu.frames(5);
			Emu.key(Emu.FIRE);
			assertEquals(1, GameState.languageIndex);
			assertEquals("17_Jugar", GameState.menuText[0][0]);
			Emu.key(Emu.BACK);
			Emu.key(Emu.SELECT);
		}
		assertEquals(0, GameState.screenState);
		checkMenu(0, GameState.menuText[0], 0);
		// help menu
		moveTo(2);
		Emu.key(Emu.FIRE);
		assertEquals(25, GameState.screenState);
		checkMenu(25, GameState.helpMenuLabels, 1);
		Emu.key(Emu.BACK);
		assertEquals(0, GameState.screenState);
		// play menu without a current level leaves out Continue, then the level menu
		assertEquals(0, Cursor.level);
		moveTo(0);
		Emu.key(Emu.FIRE);
		assertEquals(17, GameState.screenState);
		moveTo(2);
		Emu.key(Emu.FIRE);
		assertEquals(71, GameState.screenState);
		Emu.key(Emu.BACK);
		assertEquals(17, GameState.screenState);
		assertEquals(2, GameState.selectedIndex);
		moveTo(3);
		Emu.key(Emu.FIRE);
		assertEquals(26, GameState.screenState);
		checkMenu(26, GameState.loadLevelLabels, 1);
		Emu.key(Emu.BACK);
		assertEquals(17, GameState.screenState);
		// Shown rows sit one behind playMenuLabels because Continue is left out, hence
		// selectedIndex + 1.
		assertEquals(26, GameState.parseLeadingInt(GameState.playMenuLabels[GameState.selectedIndex + 1]));
		Emu.key(Emu.BACK);
		assertEquals(0, GameState.screenState);
		// settings row 6 switches the language both ways
		int lang = GameState.languageIndex;
		moveTo(1);
		Emu.key(Emu.FIRE);
		assertEquals(2, GameState.screenState);
		moveTo(6);
		// RIGHT on row 6 switches to the other language and LEFT switches back; the menu texts
		// follow at once.
		Emu.key(Emu.RIGHT);
		assertEquals(1 - lang, GameState.languageIndex);
		assertEquals(lang == 0 ? "17_Jugar" : "17_Play", GameState.menuText[0][0]);
		Emu.key(Emu.LEFT);
		assertEquals(lang, GameState.languageIndex);
		assertEquals(lang == 0 ? "Settings" : "Opciones", GameState.menuText[2][0]);
		Emu.key(Emu.BACK);
		assertEquals(0, GameState.screenState);
		assertEquals(1, GameState.selectedIndex);
	}
}
