/**
 * Sound file names and the layout numbers worked out before the first paint.
 */
public final class LayoutMetrics {

	// index = SoundPlayer slot; 4 is the looping music, 6 the win jingle
	public static String[] soundFiles;

	public static void init() {
		soundFiles = new String[7];
		for (int i = 0; i < soundFiles.length; i++) {
			soundFiles[i] = "/s" + i + ".mid";
		}
	}

	public static void compute() {
		// the panel ends above the footer: 62 px in menus, 83 px in the compact layout, less a
		// margin for the down arrow
		Game.menuHeight = 320 - Game.menuTop - 62 - 8;
		Game.compactMenuHeight = 320 - Game.compactMenuTop - 83 - 13;
	}
}
