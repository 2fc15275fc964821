import javax.microedition.lcdui.Graphics;
/** SKELETON: to be written (issues 5 and 6). */
public final class Cursor {
	public static short selected = -1;
	public static int level = 0;
	public static boolean editorMode, storyMode, savedLevelMode, hintVisible, returnItemMode, returnRayMode, placing;
	public static short linkSource = -1;
	public static String storeName = "story";
	public static int pendingState = 0;
	public static boolean levelDone, lastLevelDone, grabbing, overlapping, connected, moving, busy, active, dragging;
	public static int mode = 0;
	public static Object heldObject;
	public static int dragIndex = -1;
	public static int counter = 0;
	public static void init() {}
	public static void loadGraphics() {}
	public static int getLevel() { return level; }
	public static int getLevelIndex(boolean b) { return level; }
	public static int getLevelType() { return 0; }
	public static void loadLevel(String path) {}
	public static void loadSaved(int index, boolean puzzle) {}
	public static void setStarted(boolean puzzle) {}
	public static void saveSettings() {}
	public static void start() {}
	public static void prepareEditor() {}
	public static void reset() {}
	public static void reset(boolean b) {}
	public static void clearSelection() {}
	public static short nextObject(int id) { return -1; }
	public static short firstObject() { return -1; }
	public static boolean needsHint() { return false; }
	public static boolean hasGoals() { return false; }
	public static boolean hasOpenGoal() { return false; }
	public static boolean isInside(int id, int x1, int y1, int x2, int y2) { return false; }
	public static boolean isIdle() { return true; }
	public static void refresh() {}
	public static void handleKey(int keyCode) {}
	public static void update() {}
	public static void step() {}
	public static void draw(Graphics g) {}
}
