import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board: the pointer and selection, carrying and placing objects, linking, running the
 * machine, loading levels and saving.
 * Keys on the board: arrows step the pointer between objects or move the carried object, fire
 * (or 5) picks up / drops / chooses a link end, left soft opens the in-level menu (drops while
 * carrying), 0 runs the machine and any key stops it, * or right soft gives the carried object
 * back (or ends linking, or takes back the selected object's link), # marks a goal in the
 * workshop. While the level's hints show, fire and right soft step through them.
 */
public final class Cursor {

	public static short selected = -1;
	public static int level = 0;
	public static boolean editorMode, storyMode, savedLevelMode, hintVisible, returnItemMode, returnRayMode, placing;
	public static short linkSource = -1;
	public static String storeName = "story";
	public static int pendingState = 0;
	public static boolean levelDone, lastLevelDone, grabbing, overlapping, connected, moving, busy, active, dragging;
	public static int mode = 0;
	// the carried object's fields, or null
	public static Object heldObject;
	public static int dragIndex = -1;
	// ticks an arrow has been held while carrying
	public static int counter = 0;

	// the board shown: level index (-1 in the workshop and saved puzzles), background, level type
	private static int cur = -1, bg = 0, type = 0;
	// the rows of offer as the board was loaded
	private static short[][] rows;
	// pointer: position, target, glide steps left, the object it points at
	private static int px = 120, py = 160, tx, ty, glide, at = -1;

	static final int STEP = 4;

	// the types GameState.buildGoalText names, the only ones # marks as goals
	static final String GOAL_TYPES = ",2,3,4,7,9,10,11,12,13,14,15,16,20,21,24,25,26,27,28,29,30,31,34,36,38,39,44,";

	/** Rows of GameState.objectList hold the types in order, but 17, 18 swap with 26, 27. */
	static int rowType(int r) {
		return r == 17 || r == 18 ? r + 9 : r == 26 || r == 27 ? r - 9 : r;
	}

	static short[][] newRows() {
		short[][] r = new short[47][2];
		for (int i = 0; i < r.length; i++) {
			r[i][0] = (short) rowType(i);
		}
		return r;
	}

	/** An empty board (the workshop's when editorMode is set). */
	public static void init() {
		clear();
		rows = newRows();
		GameState.objectList = newRows();
		cur = -1;
		type = 0;
		bg = GameState.backgroundIndex;
		reset();
	}

	/** The pointer image is GameState.pointerImage; nothing else to load. */
	public static void loadGraphics() {
	}

	public static int getLevel() {
		return cur;
	}

	public static int getLevelIndex(boolean inChapter) {
		return inChapter && cur >= 0 ? cur % GameState.levelsInChap1 : cur;
	}

	public static int getLevelType() {
		return type;
	}

	public static void loadLevel(String path) {
		GameCanvas.resetState();
		board(LevelData.text(path));
		cur = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
		TextRenderer.loadLanguage();
		GameState.setTalkCase(0);
		GameState.showLevelTitle = true;
		GameState.setState(50);
	}

	/** Opens saved puzzle index, or (puzzle false) the story board. */
	public static void loadSaved(int index, boolean puzzle) {
		byte[] b = LevelData.get(puzzle ? GameState.savedNames[index] : storeName);
		String s = b != null ? new String(b) : puzzle ? "" : LevelData.text("/levels/" + level + ".lev");
		int v = board(s)[0];
		cur = -1;
		if (!puzzle) {
			level = v >= 0 ? v : level;
			cur = level;
			TextRenderer.loadLanguage();
		}
	}

	private static int[] board(String s) {
		clear();
		rows = newRows();
		int[] h = LevelData.parse(s, rows);
		bg = h[1];
		type = h[2];
		GameState.objectList = rows;
		GameCanvas.backgroundImage = GameState.loadImage("/bgr/" + bg + ".png");
		GameState.compactLayout = true;
		reset();
		select(firstObject());
		return h;
	}

	/**
	 * Saves the board as puzzle GameState.currEnteredName, or (false) as the story board (an empty
	 * board, as on a restart, keeps the last one).
	 */
	public static void saveBoard(boolean puzzle) {
		if (!puzzle && ObjectList.count == 0) {
			saveSettings();
			return;
		}
		String name = puzzle ? GameState.currEnteredName : storeName;
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		LevelData.put(name, LevelData.write(puzzle ? -1 : level, bg, type,
				puzzle ? newRows() : GameState.objectList).getBytes());
		int i = 0;
		while (puzzle && i < GameState.savedCount && !GameState.savedNames[i].equals(name)) {
			i++;
		}
		if (puzzle && i == GameState.savedCount && i < GameState.savedNames.length) {
			GameState.savedNames[GameState.savedCount++] = name;
		}
		saveSettings();
	}

	public static void saveSettings() {
		LevelData.saveSettings();
	}

	/**
	 * Begins a loaded board: the workshop offers every type; a saved puzzle played offers what its
	 * author built between the power sources, walls and goals, links included.
	 */
	public static void start() {
		GameState.objectList = editorMode ? newRows() : rows;
		if (savedLevelMode && !editorMode) {
			for (int i = 0; i < ObjectList.count; i++) {
				int id = ObjectList.ids[i];
				if (LinkChecker.hasLink(id)) {
					give(16 + ObjectList.get(id, ObjectList.KIND), 1);
					ObjectList.set(id, ObjectList.LINK, -1);
				}
			}
			for (int i = ObjectList.count - 1; i >= 0; i--) {
				int id = ObjectList.ids[i], t = ObjectList.getType(id);
				ObjectList.set(id, ObjectList.FIXED, 1);
				if (t != 0 && t != 19 && ObjectList.getGoalStatus(id) == 0) {
					give(t, 1);
					ObjectList.remove(id);
				}
			}
			GameState.setTalkCase(0);
		}
		reset();
		reset(false);
		GameState.compactLayout = true;
		GameState.setState(50);
	}

	/** Gives the story board back its own rows of offer. */
	public static void prepareEditor() {
		GameState.objectList = rows;
	}

	/** Stops the machine and puts every object back as it stood. */
	public static void reset() {
		active = busy = levelDone = lastLevelDone = false;
		for (int i = 0; i < ObjectList.count; i++) {
			int id = ObjectList.ids[i];
			ObjectList.power(id, false);
			if (ObjectList.getGoalStatus(id) != 0) {
				ObjectList.setValue(id, 0);
			}
		}
		GameCanvas.hintsOn = true;
	}

	/** true: reset(); false: ends carrying and linking and points at the first object. */
	public static void reset(boolean machine) {
		if (machine) {
			reset();
			return;
		}
		clearSelection();
		if (placing && ObjectList.isHeld(selected)) {
			giveBack(selected);
		}
		placing = grabbing = connected = false;
		select(firstObject());
	}

	/** Ends linking; the link entry taken goes back to its row. */
	public static void clearSelection() {
		if (returnItemMode) {
			give(17, 1);
		}
		if (returnRayMode) {
			give(18, 1);
		}
		returnItemMode = returnRayMode = overlapping = false;
		linkSource = -1;
	}

	private static void clear() {
		for (int i = 0; i < ObjectList.objects.length; i++) {
			if (ObjectList.objects[i] != null) {
				ObjectList.remove(i);
			}
		}
		returnItemMode = returnRayMode = placing = grabbing = overlapping = connected = false;
		linkSource = selected = -1;
		heldObject = null;
	}

	static void give(int t, int n) {
		if (GameState.objectList != null) {
			GameState.objectList[rowType(t)][1] += n;
		}
	}

	public static short nextObject(int id) {
		for (int i = 0; i < ObjectList.count; i++) {
			if (id == -1 || ObjectList.ids[i] == id) {
				return id == -1 ? ObjectList.ids[i] : i + 1 < ObjectList.count ? ObjectList.ids[i + 1] : -1;
			}
		}
		return -1;
	}

	public static short firstObject() {
		for (int i = 0; i < ObjectList.count; i++) {
			int t = ObjectList.getType(ObjectList.ids[i]);
			if (t != 17 && t != 18) {
				return ObjectList.ids[i];
			}
		}
		return -1;
	}

	/** Carrying: the object may be dropped here. Otherwise: the selected object may be picked up. */
	public static boolean needsHint() {
		int s = selected;
		if (!ObjectList.exists(s)) {
			return false;
		}
		if (!ObjectList.isHeld(s)) {
			return editorMode || ObjectList.get(s, ObjectList.FIXED) == 0;
		}
		if (ObjectList.getX(s) < 0 || ObjectList.getY(s) < 0 || ObjectList.getX(s) + ObjectList.w(s) > 240
				|| ObjectList.getY(s) + ObjectList.h(s) > 320) {
			return false;
		}
		for (int i = 0; i < ObjectList.count; i++) {
			if (ObjectList.ids[i] != s && ObjectList.near(s, ObjectList.ids[i], 0)) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasGoals() {
		for (int i = 0; i < ObjectList.count; i++) {
			if (ObjectList.getGoalStatus(ObjectList.ids[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasOpenGoal() {
		for (int i = 0; i < ObjectList.count; i++) {
			int id = ObjectList.ids[i];
			if (ObjectList.getGoalStatus(id) != 0 && ObjectList.getGoalTarget(id) != -1) {
				return true;
			}
		}
		return false;
	}

	/** The object's top-left lies in x1..x2, y1..y2. */
	public static boolean isInside(int id, int x1, int y1, int x2, int y2) {
		int x = ObjectList.getX(id), y = ObjectList.getY(id);
		return ObjectList.exists(id) && x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}

	/** The run has settled with every goal reached. */
	public static boolean isIdle() {
		return !busy && !hasOpenGoal();
	}

	/** Puts the pointer on the selected object at once. */
	public static void refresh() {
		select(selected);
		px = tx;
		py = ty;
		glide = 0;
		moving = false;
	}

	public static void handleKey(int k) {
		if (!GameCanvas.hintsOn) {
			reset();
			return;
		}
		int talk = GameState.talkCase;
		// a tip ends with the next key; "choose the other end" ends with the linking
		if (talk == 2 || talk == 3 || talk == 6 || talk == 8 || talk == 11) {
			GameState.setTalkCase(-1);
		}
		boolean fire = k == -5 || k == 53, back = k == -7 || k == 42;
		int dx = GameState.leftPressed ? -1 : GameState.rightPressed ? 1 : 0;
		int dy = GameState.upPressed ? -1 : GameState.downPressed ? 1 : 0;
		int s = selected;
		if ((GameState.talkCase == 0 || GameState.talkCase == 4) && (fire || k == -7)) {
			GameState.talkStep++;
			GameState.talk_menu_array = null;
			GameState.talkTimer = 0;
			return;
		}
		for (int i = 0; placing && !ObjectList.isHeld(s) && i < ObjectList.count; i++) {
			if (ObjectList.isHeld(ObjectList.ids[i])) {
				s = selected = ObjectList.ids[i];
			}
		}
		placing &= ObjectList.isHeld(s);
		if (placing) {
			if (dx != 0 || dy != 0) {
				carry(dx * STEP, dy * STEP);
			} else if (fire || k == -6) {
				hint();
				if (hintVisible) {
					ObjectList.set(s, ObjectList.HELD, 0);
					ObjectList.setAnimationIndex(s, 0);
					placing = false;
					heldObject = null;
					sound(1);
					ready();
				} else {
					sound(2);
					SoundPlayer.vibrate(200);
					tip(3);
				}
			} else if (back) {
				giveBack(s);
			}
		} else if (k == -6) {
			GameState.setState(10);
			GameState.selectedIndex = 1;
		} else if (dx != 0 || dy != 0) {
			go(dx, dy);
		} else if (returnItemMode || returnRayMode) {
			if (fire) {
				link(s);
			} else if (back) {
				clearSelection();
			}
		} else if (fire && needsHint()) {
			ObjectList.set(s, ObjectList.HELD, 1);
			ObjectList.setAnimationIndex(s, 1);
			placing = true;
			heldObject = ObjectList.objects[s];
			sound(0);
		} else if (fire && ObjectList.exists(s)) {
			tip(6);
		} else if (k == 48) {
			GameCanvas.hintTimer = 0;
			for (int i = 0; i < ObjectList.count; i++) {
				ObjectList.power(ObjectList.ids[i], ObjectList.getType(ObjectList.ids[i]) == 0);
			}
			active = busy = true;
			GameCanvas.hintsOn = false;
			sound(3);
		} else if (back && LinkChecker.hasLink(s)) {
			give(16 + ObjectList.get(s, ObjectList.KIND), 1);
			ObjectList.set(s, ObjectList.LINK, -1);
		} else if (k == 35 && editorMode && GOAL_TYPES.indexOf("," + ObjectList.getType(s) + ",") >= 0) {
			int t = ObjectList.getType(s);
			ObjectList.set(s, ObjectList.GOAL, ObjectList.getGoalStatus(s) != 0 ? 0
					: t == 2 || t == 9 || t == 34 || t == 36 ? 2 : 1);
			ObjectList.setValue(s, 0);
		}
		grabbing = placing;
		hint();
		if (GameState.talkCase == 7 && linkSource == -1) {
			GameState.setTalkCase(-1);
		}
	}

	/** Starts tip talk n while Tips are on and no other talk shows (the tutorial's keep precedence). */
	static void tip(int n) {
		if (GameState.settings[2] && (GameState.talkCase == -1 || GameState.talkCase == 7)) {
			GameState.setTalkCase(n);
		}
	}

	/** Every part on offer is placed: tip 2, run the machine. */
	private static void ready() {
		int n = 0;
		for (int i = 0; i < GameState.objectList.length; i++) {
			n += GameState.objectList[i][1];
		}
		if (n == 0 && !editorMode) {
			tip(2);
		}
	}

	/** Plays an effect sound (0 take, 1 drop, 2 refused, 3 run, 5 link) when sounds are on. */
	private static void sound(int n) {
		if (GameState.settings[0]) {
			GameState.soundPlayer.playSound(n, false, true);
		}
	}

	/** Chooses the link source, or the other end (fire on the source again lets it go). */
	private static void link(int s) {
		boolean item = returnItemMode;
		if (linkSource == -1) {
			if (item ? LinkChecker.checkItem(s) : LinkChecker.checkRay(s)) {
				linkSource = (short) s;
				tip(7);
			}
		} else if (s == linkSource) {
			linkSource = -1;
		} else if (item ? LinkChecker.checkItemLink(linkSource, s) : LinkChecker.checkRayLink(linkSource, s)) {
			ObjectList.link(linkSource, s, item ? 1 : 2);
			sound(5);
			connected = true;
			returnItemMode = returnRayMode = false;
			linkSource = -1;
			ready();
		} else {
			tip(8);
		}
	}

	/** hintVisible: the action on the selected object is allowed; overlapping: it is refused. */
	private static void hint() {
		int s = selected;
		if (returnItemMode) {
			hintVisible = linkSource == -1 ? LinkChecker.checkItem(s) : LinkChecker.checkItemLink(linkSource, s);
		} else if (returnRayMode) {
			hintVisible = (linkSource == -1 ? LinkChecker.checkRay(s) : LinkChecker.checkRayLink(linkSource, s))
					&& hasOpenGoal();
		} else {
			hintVisible = needsHint();
		}
		overlapping = (placing || returnItemMode || returnRayMode) && !hintVisible;
	}

	private static void carry(int dx, int dy) {
		int s = selected;
		ObjectList.move(s, Math.max(0, Math.min(240 - ObjectList.w(s), ObjectList.getX(s) + dx)),
				Math.max(0, Math.min(320 - ObjectList.h(s), ObjectList.getY(s) + dy)));
		hint();
	}

	/** Takes an object off the board back to its row, with the links it had. */
	private static void giveBack(int s) {
		for (int i = 0; i < ObjectList.count; i++) {
			int id = ObjectList.ids[i];
			if (ObjectList.getLinked(id) != -1 && (id == s || ObjectList.getLinked(id) == s)) {
				give(16 + ObjectList.get(id, ObjectList.KIND), 1);
			}
		}
		give(ObjectList.getType(s), 1);
		ObjectList.remove(s);
		placing = grabbing = false;
		heldObject = null;
		select(firstObject());
	}

	/** Steps to the nearest object in direction dx, dy. */
	private static void go(int dx, int dy) {
		int s = selected;
		if (!ObjectList.exists(s)) {
			select(firstObject());
			return;
		}
		int best = -1, cost = 0;
		for (int i = 0; i < ObjectList.count; i++) {
			int id = ObjectList.ids[i], t = ObjectList.getType(id);
			int ax = LinkChecker.cx(id) - LinkChecker.cx(s), ay = LinkChecker.cy(id) - LinkChecker.cy(s);
			int along = ax * dx + ay * dy, c = along + 2 * Math.abs(ax * dy + ay * dx);
			if (id != s && t != 17 && t != 18 && along > 0 && (best == -1 || c < cost)) {
				best = id;
				cost = c;
			}
		}
		if (best != -1) {
			select(best);
		}
	}

	private static void select(int id) {
		selected = (short) id;
		at = id;
		if (ObjectList.exists(id)) {
			Image p = GameState.pointerImage;
			int t = ObjectList.getType(id);
			tx = ObjectList.getX(id) + animration.getHotspotX(t) + (animration.getHotspotWidth(t) - (p == null ? 0 : p.getWidth() / 5)) / 2;
			ty = ObjectList.getY(id) + animration.getHotspotY(t) + (animration.getHotspotHeight(t) - (p == null ? 0 : p.getHeight())) / 2;
			glide = 3;
			moving = tx != px || ty != py;
		}
	}

	/** Called every tick: follows a carried object and moves it while an arrow is held. */
	public static void update() {
		if (GameState.screenState != 50) {
			return;
		}
		if (placing && ObjectList.isHeld(selected)) {
			if (GameCanvas.keyHeld && (GameState.leftPressed || GameState.rightPressed || GameState.upPressed
					|| GameState.downPressed)) {
				if (++counter > 3) {
					carry(GameState.leftPressed ? -STEP : GameState.rightPressed ? STEP : 0,
							GameState.upPressed ? -STEP : GameState.downPressed ? STEP : 0);
				}
			} else {
				counter = 0;
			}
			hint();
			select(selected);
			px = tx;
			py = ty;
			moving = false;
		} else if (selected != at && !moving) {
			select(selected);
			hint();
		}
		grabbing = placing;
	}

	/** One step of the pointer's glide to its object. */
	public static void step() {
		if (glide <= 1) {
			px = tx;
			py = ty;
			glide = 0;
			moving = false;
			return;
		}
		px += (tx - px) / glide;
		py += (ty - py) / glide;
		glide--;
	}

	public static void draw(Graphics g) {
		for (int i = 0; i < ObjectList.count; i++) {
			int id = ObjectList.ids[i], t = ObjectList.getLinked(id);
			if (t != -1) {
				g.setColor(!LinkChecker.isValidLink(id, t) ? 0x909090
						: ObjectList.get(id, ObjectList.KIND) == 2 ? 0xE02020 : 0x8B5A2B);
				g.drawLine(LinkChecker.cx(id), LinkChecker.cy(id), LinkChecker.cx(t), LinkChecker.cy(t));
			}
			if (ObjectList.getGoalStatus(id) != 0 || placing && id == selected && !hintVisible) {
				g.setColor(id == selected && placing && !hintVisible ? 0xFF0000 : 0xE0A000);
				g.drawRect(ObjectList.getX(id) - 2, ObjectList.getY(id) - 2, ObjectList.w(id) + 3, ObjectList.h(id) + 3);
			}
		}
		Image p = GameState.pointerImage;
		if (p == null || !ObjectList.exists(selected)) {
			return;
		}
		int w = p.getWidth() / 5, h = p.getHeight();
		if (linkSource != -1) {
			g.setColor(returnRayMode ? 0xE02020 : 0x8B5A2B);
			g.drawLine(LinkChecker.cx(linkSource), LinkChecker.cy(linkSource), px + w / 2, py + h / 2);
		}
		int f = placing ? (hintVisible ? 1 : 2) : returnItemMode || returnRayMode ? (linkSource == -1 ? 3 : 4) : 0;
		g.setClip(px, py, w, h);
		g.drawImage(p, px - f * w, py, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}
}
