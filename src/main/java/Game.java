/**
 * Layout numbers and limits of the 240x320 screen.
 */
public final class Game {

	// wrap width of menu texts; screens set it before they wrap
	public static int textWidth = 151;

	// top and height of the menu panel; LayoutMetrics.compute sets the heights
	public static int menuTop = 100;
	public static int menuHeight;

	// the same with the level's compact layout
	public static int compactMenuTop = 80;
	public static int compactMenuHeight;

	// the main menu starts at introTop + 67, below the two greeting lines
	public static int introTop = 40;

	// space between a selected entry and its arrows
	public static int arrowGap = 4;

	// the workshop adds an object while the board holds at most this many, so 30 is the most
	public static int maxObjects = 29;

	// letters on each phone key 0..9: A..Z
	public static int[] lettersPerKey = {0, 0, 3, 3, 3, 3, 3, 4, 3, 4};
}
