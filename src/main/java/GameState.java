/*
 * Runs the menus, the robot talk bubbles and the menu key handling of the game, all as static
 * state shared with GameCanvas, Cursor and TextRenderer. screenState picks both the screen that
 * paint draws and the branch of handleInput that reacts to keys, and setState is the usual way to
 * change it. setKeyState records key flags that handleInput reads and then partly clears, while
 * the drawing routines set scrollUpAvailable and scrollDownAvailable for handleInput to read on
 * the next key. initGame must run before paint, because it loads the images and, through
 * TextRenderer.loadLanguage, the string arrays that every screen reads. Talks are chosen with
 * setTalkCase, and drawTalk then wraps their text once into talk_menu_array and draws it each
 * frame until the last step.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Menu screens, robot talk bubbles and menu key handling.
 */
public final class GameState {

    // -------------------------------------------------------------------------
    // State-transition focus
    // -------------------------------------------------------------------------
    public static boolean startFromEditor = true;
    /**
     * Set on each name key by updateName and cleared when drawNameEntry moves the cursor on after
     * a pause, so one pause advances the cursor at most one position.
     */
    private static boolean blinkAdvance = true;
    /**
     * True while the highlight slides from the old entry to the new one; moveSelection sets it and
     * the list drawers clear it after three frames of slideTransition.
     */
    private static boolean slideAnimating = false;
    /**
     * Direction of the last selection move: true after down, so the slide starts at the entry
     * above; false after up, so it starts at the entry below.
     */
    private static boolean lastForward = true;
    /**
     * Holds what drawTalk returned on the win screen; state 17 also sets it when a story save is
     * continued.
     */
    public static boolean showWinScreen = false;
    /**
     * Set when a level starts so its name shows for 1.5 s; GameCanvas clears it.
     */
    public static boolean showLevelTitle = false;

    // -------------------------------------------------------------------------
    // Menu focus and navigation
    // -------------------------------------------------------------------------
    public static int selectedIndex = 0;
    /**
     * Saved-puzzle slot last opened from state 52, restored as the selection when that puzzle is
     * left from the action menu.
     */
    private static int lastSavedSlot = 0;
    /**
     * Numeric id of the current screen; paint and handleInput switch on it, and most changes go
     * through setState.
     */
    public static int screenState = 0;
    /**
     * Position in nameBuffer being edited, from 0 to nameLength - 1; it wraps back to 0 after the
     * last position.
     */
    public static int nameCursor = 0;
    /**
     * Object type picked in the object grid; types 17 and 18 are not placed but switch Cursor into
     * its return item or return ray mode.
     */
    private static int chosenType = -1;
    /**
     * Level or saved slot being played, used again by restart (state 33) and to look up names in
     * savedNames or levelNames.
     */
    public static int levelIndex = 0;
    /**
     * Page of the current talk; its parity picks which robot speaks and which pointer image is
     * drawn.
     */
    public static int talkStep = 0;
    /**
     * Index of the highlighted object among the objects shown in the grid of state 12, counted in
     * the same order drawObjectList draws them.
     */
    public static int goalCursor = 0;
    public static boolean skipIntro = false;
    /**
     * Selection at the moment a menu entry was chosen, restored when the workshop screens (54, 71)
     * are left with back.
     */
    private static int lastSelectedIndex = 0;
    /**
     * Number of cells in the object grid, counted when state 12 is entered: every objectList row
     * in editor mode, otherwise only rows with a nonzero count.
     */
    public static int objectCount = 0;
    /**
     * Press count of the current key during name entry; 0 means no letter has been started at
     * nameCursor.
     */
    private static int letterStep = 0;
    /**
     * Frame 0 to 3 of the gear and clock animations, advanced once per paint outside the compact
     * layout.
     */
    private static int currentFrame = 0;
    /**
     * Paint frames since the last name key; drawNameEntry moves the cursor on when it reaches 48.
     */
    private static int idleFrames = 0;
    /**
     * Last key used in name entry; a different key ends the letter in progress and starts a new
     * one.
     */
    private static int lastNameKey = 0;
    /**
     * Frame of the current slide, 0 to 2; drawItem moves the arrows one third of a row per frame.
     */
    private static int slideTransition = 0;
    public static String currentTalk = "";
    /**
     * Selects the layout used over the running game, with the title at y 56 and the compact menu
     * area, instead of y 67 and the full menu area.
     */
    public static boolean compactLayout = false;
    /**
     * True while a menu is opened from within a level, which makes back return to the game (state
     * 50) and picks the smaller layout.
     */
    public static boolean inGame = false;
    /**
     * Animation type shown in the mechanipedia, taken from the number before '_' of the chosen
     * entry label.
     */
    static int currentMech = -1;
    /**
     * Set by the drawing routine of the current screen each frame and read by handleInput, so
     * scrolling stops at the ends of the text.
     */
    private static boolean scrollUpAvailable = false;
    private static boolean scrollDownAvailable = false;
    /**
     * Index into languageNames; every change is followed by TextRenderer.loadLanguage so all
     * string arrays are reloaded.
     */
    public static int languageIndex = 0;
    /**
     * First line or row shown on scrolling screens: text lines on states 4, 14, 32 and 40, rows of
     * three cells on the object grid.
     */
    public static int scrollOffset = 0;
    /**
     * Handle returned by animration.create for the mechanipedia icon; it is removed again when
     * state 4 is left.
     */
    private static int mechAnimation = 0;
    /**
     * True when currEnteredName equals a saved puzzle name; drawNameEntry then shows the warning
     * and handleInput refuses to save.
     */
    private static boolean nameTaken = false;
    /**
     * Copy of settings taken whenever the settings screen is opened.
     */
    private static boolean[] settingsCopy = new boolean[5];
    /**
     * Five toggles edited on settings rows 1 to 5; index 1 also starts and stops the looping sound
     * 4, and index 2 lets drawTalk show talks 2, 3, 6, 7, 8 and 11.
     */
    public static boolean[] settings = {false, false, true, true, true};
    /**
     * Rows of {object type, count left}; rows returnItemSlot and returnRaySlot hold the counts for
     * the return item and return ray.
     */
    public static short[][] objectList;
    /**
     * Set when a saved puzzle is opened in the editor with '*'; the save confirmation then
     * overwrites it under its old name instead of asking for a name.
     */
    public static boolean pendingLoad = false;
    public static boolean returnRequested = true;
    public static boolean levelStarted = false;
    /**
     * Workshop background number, 0 to 11, loaded from "/bgr/<n>.png".
     */
    public static int backgroundIndex = 0;

    // -------------------------------------------------------------------------
    // Level / profile data
    // -------------------------------------------------------------------------
    private static int nameLength = 8;
    /**
     * objectList rows whose counts change when a return item (type 17) or return ray (type 18) is
     * picked or handed back.
     */
    static int returnItemSlot = 26;
    static int returnRaySlot = 27;

    public static long lastTickTime = 0L;
    /**
     * Number of valid entries at the front of savedNames; deleting a save shifts later names down
     * and lowers it.
     */
    static int savedCount = 0;
    /**
     * Names of saved puzzles, each also used as the name of its record store when the save is
     * deleted.
     */
    static String[] savedNames = new String[50];
    /**
     * True while a level started from the chapter lists is played; it decides where winning,
     * restarting and leaving the level return to.
     */
    public static boolean levelSelectMode = false;
    /**
     * Level names indexed by absolute level number across all four chapters.
     */
    static String[] levelNames;

    // -------------------------------------------------------------------------
    // Animation / cursor helpers
    // -------------------------------------------------------------------------
    private static byte[] shakeOffsetsX = {1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1};
    /**
     * Together with shakeOffsetsX, gives a 0 or 1 pixel offset to each main menu entry; the index
     * steps once per entry drawn, so the entries jitter from frame to frame.
     */
    private static byte[] shakeOffsetsY = {0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1};
    /**
     * Shared position in both shake tables, wrapped at the length of shakeOffsetsX.
     */
    private static byte shakeIndex = 0;
    /**
     * Number of playable levels: levels 0 to unlockedLevels - 1 can be picked in the chapter
     * lists.
     */
    public static int unlockedLevels = 1;
    /**
     * Chapter sizes: chapter c starts at the sum of the sizes before it, so with 15 each the
     * chapters start at levels 0, 15, 30 and 45.
     */
    public static int levelsInChap1 = 15;
    private static int levelsInChap2 = 15;
    private static int levelsInChap3 = 15;
    private static int levelsInChap4 = 15;
    /**
     * Total level count, 60 with four chapters of 15; unlockedLevels equal to it means every level
     * is open.
     */
    private static int levelsSum = (GameState.levelsInChap1 + GameState.levelsInChap2
            + GameState.levelsInChap3 + GameState.levelsInChap4);
    /**
     * Letters of the name being typed; '_' marks an empty slot and '?' in slot 0 marks an empty
     * name.
     */
    private static char[] nameBuffer = new char[GameState.nameLength];
    /**
     * "?" means no name was entered; drawMenu then greets with helloLabels[3] instead.
     */
    public static String playerName = "?";
    /**
     * Name typed for a puzzle in state 19, or the name of the level or save being played.
     */
    public static String currEnteredName = "?";

    // -------------------------------------------------------------------------
    // String arrays
    // -------------------------------------------------------------------------
    public static String[][] menuText;
    /**
     * Labels used across screens, such as the on and off words at 0 and 1 and the list titles at 8
     * to 12.
     */
    public static String[] optionLabels;
    public static String[] helloLabels;
    public static String[] enterNameLabels;
    public static String[] aboutLines;
    public static String[] languageNames;
    public static String[] actionLabels;
    public static String[] mechMenuLabels;
    public static String[] helpTexts;
    public static String[] hintLabels;
    public static String[] controlLines;
    public static String[] levelHints;
    public static String[] playMenuLabels;
    public static String[] confirmSaveLabels;
    public static String[] levelNameLabels;
    public static String[] communityLabels;
    public static String[] objectiveLabels;
    public static String[] communityAboutLabels;
    public static String[] tellFriendLabels;
    public static String[] confirmGoalLabels;
    public static String[] helpMenuLabels;
    public static String[] loadLevelLabels;
    public static String[] goalLabels;
    public static String[] goalSubjects;
    public static String[] uploadLabels;
    public static String[] objectsHelpLabels;
    public static String[] restartLabels;
    public static String[] newGameLabels;
    public static String[] languageMenuLabels;
    public static String[] globalTexts;
    public static String[] endTexts;

    // -------------------------------------------------------------------------
    // Key state
    // -------------------------------------------------------------------------
    public static boolean upPressed, downPressed, leftPressed, rightPressed, actionPressed, select, back;

    // -------------------------------------------------------------------------
    // Images
    // -------------------------------------------------------------------------
    private static Image menuBackground;
    private static Image imgWin;
    public static Image[] cursorImages;
    private static Image[] imgGear;
    private static Image[] imgClock;
    private static Image imgTalking;
    private static Image imgTalking2;
    private static Image imgKeys;
    public static Image pointerImage;
    public static Image actionIcons;

    // -------------------------------------------------------------------------
    // Screen scroll / layout
    // -------------------------------------------------------------------------
    private static int mechScroll = TextRenderer.boldHeight + 67 + TextRenderer.lineHeight;
    /**
     * Pixel scroll of the about text, moved by drawAbout and reset when a screen is entered
     * through enterStateIfReady.
     */
    private static int textScroll = 0;

    // -------------------------------------------------------------------------
    // String key tables (resolved against the bundled string resource)
    // -------------------------------------------------------------------------
    public static final String[] sectionKeys = {
        "STR_MAINMENU:", "STR_MECHANIPEDIA:", "STR_SETTINGS:", "STR_CONFIRM:",
        "STR_MECHANIPEDIA_DESC:", "STR_HELLO:", "STR_OPTIONS:", "STR_ENTERNAME:",
        "STR_ABOUT:", "STR_LANGUAGES:", "STR_INGAMEMENU:", "STR_HELP:", "STR_OBJECTS:",
        "STR_WORKSHOP:", "STR_CONTROLS:", "STR_HINTS:", "STR_OBJECTIVE:", "STR_PLAYMENU:",
        "STR_CONFIRMSAVE:", "STR_LEVELNAME:", "STR_COMMUNITY:", "STR_COM_ABOUT:",
        "STR_FANSITE:", "STR_MORE_GAMES:", "STR_CONFIRMGOAL:", "STR_MECH_MENU:",
        "STR_LOADLEVEL:", "STR_OBJECT_NAMES:", "STR_ACTIONS:", "STR_UPLOAD:",
        "STR_DOWNLOAD:", "STR_TELLAFRIEND:", "STR_GLOBALS:", "STR_RESTART:", "STR_NEW:",
        "STR_LANGS:", "LEV_STR:", "LEVEL_STRINGS:", "LEVEL_NUMBERS:", "STR_END:",
        "STR_WORKSHOP_HELP:",
    };

    /**
     * globalTexts[20] wrapped once on the first drawTalk call; its first line is drawn in the
     * lower right corner of talks 0 and 13.
     */
    private static String[] moreMark;
    /**
     * Greeting lines rebuilt by drawMenu on every call, so a new player name or language shows at
     * once.
     */
    private static String STR_DRAW_MENU_NAME_line1;
    private static String STR_DRAW_MENU_NAME_line2;

    // -------------------------------------------------------------------------
    // Sound / animation helpers
    // -------------------------------------------------------------------------
    public static SoundPlayer soundPlayer;
    /**
     * Play menu entries built by paint in state 17 and read by handleInput there, so paint must
     * have drawn state 17 once before its keys are handled.
     */
    private static String[] list = null;
    private static String[] greetingMarks = {"!", "*"};
    /**
     * Mechanipedia description lines built by createMechIcon: first the lines beside the icon,
     * then the lines below it.
     */
    private static String[] mech_array;
    /**
     * Frames drawn since the about screen was opened; past 30, drawAbout scrolls the text on by
     * itself.
     */
    private static int scrollIdleFrames = 0;

    // -------------------------------------------------------------------------
    // Talk state
    // -------------------------------------------------------------------------
    public static int talkCase = -1;
    /**
     * Frames the current talk has been shown; once it reaches the line count times the length of
     * the first line, the robot's mouth stops moving.
     */
    public static int talkTimer = 0;
    /**
     * Robot frame, 0 to 2, stepped once per bubble drawn.
     */
    private static int animationTimer = 0;
    /**
     * Number of pages of the current talk, recomputed by drawTalk each frame.
     */
    public static int talkSteps = 1;
    /**
     * Wrapped lines of the current talk page; null makes drawTalk build them again, and
     * setTalkCase clears it whenever the talk changes.
     */
    public static String[] talk_menu_array = null;
    /**
     * True from the start of drawTalk until a bubble has been drawn in that call.
     */
    public static boolean upd = true;

    // =========================================================================
    // Initialization
    // =========================================================================
    public static void initGame() {
        // A new SoundPlayer is created on every call, unlike the images below, which are loaded
        // only once.
        soundPlayer = new SoundPlayer();
        // Puts '?' in the first name slot and '_' in the rest before any name screen can be drawn.
        resetNameEntry();
        Cursor.init();

        // Each image is loaded only while still null, so calling initGame again keeps the images
        // already in memory.
        if (actionIcons == null) {
            actionIcons = GameState.loadImage("/act_icons.png");
        }
        if (menuBackground == null) {
            menuBackground = GameState.loadImage("/bg.png");
        }
        if (imgWin == null) {
            imgWin = GameState.loadImage("/winscreen.png");
        }
        if (pointerImage == null) {
            pointerImage = GameState.loadImage("/pointers.png");
        }
        if (imgTalking == null) {
            imgTalking = GameState.loadImage("/robots.png");
        }
        if (imgKeys == null) {
            imgKeys = GameState.loadImage("/buttons.png");
        }
        if (imgTalking2 == null) {
            imgTalking2 = GameState.loadImage("/robots2.png");
        }

        // Loaded after the base images above and before the language texts.
        Cursor.loadGraphics();

        // Fills the string arrays such as menuText and optionLabels; every screen that paint draws
        // reads them.
        TextRenderer.loadLanguage();
        cursorImages = new Image[12];
        imgGear = new Image[4];
        imgClock = new Image[4];
        // The gear and clock frames come from the archive "/amenu.dat", where each frame is an
        // entry named "/0.png" to "/7.png".
        ResourceLoader.open("/amenu.dat", 0);

        // the first four frames are the gear animation, the next four the clock
        for (int i = 0; i < 8; i++) {
            // Each entry is found by name, then read whole into a buffer of its stored size.
            ResourceLoader.seek("/" + i + ".png");
            byte[] data;
            ResourceLoader.read(data = new byte[ResourceLoader.getSize()]);
            if (i < 4) {
                try {
                    // A frame that fails to decode is logged and its slot stays null.
                    imgGear[i] = Image.createImage(data, 0, data.length);
                } catch (Exception ex) {
                    System.err.println("not loaded gear");
                    ex.printStackTrace();
                }
            } else {
                try {
                    imgClock[i - 4] = Image.createImage(data, 0, data.length);
                } catch (Exception ex) {
                    System.err.println("not loaded clock");
                    ex.printStackTrace();
                }
            }
        }
        // Collecting between the steps frees the read buffers before the next images are decoded.
        System.gc();
        // Fills cursorImages from the "/arrows" resources; in this class 0 and 1 are the arrows
        // left and right of a selected entry, 2 and 3 the scroll arrows and 4 and 5 the bubble
        // pointers.
        TextRenderer.loadImages("/arrows", new byte[12], cursorImages, 0);
        System.gc();
    }

    /**
     * Maps a menu id to an image path (1, 2 and 3 to their own images, any other id to
     * "/menu.png") and stores the image in GameCanvas.logoImage, which paint draws full screen
     * outside the compact layout.
     */
    public static void loadMenuBackground(int menuId) {
        String path = "/menu.png";
        switch (menuId) {
        case 1:
            path = "/logo.png";
            break;
        case 2:
            path = "/gf_logo.png";
            break;
        case 3:
            path = "/splash.png";
            break;
        default:
            break;
        }
        GameCanvas.logoImage = loadImage(path);
        DebugLog.log("Can.iMenu = " + path);
    }

    /**
     * Drops the logo image so its memory can be collected.
     */
    public static void clearBackground() {
        GameCanvas.logoImage = null;
        System.gc();
    }

    // =========================================================================
    // Painting
    // =========================================================================
    public static void paint(Graphics g) {
        // The player name "Amoeba" opens every level; the check runs on every frame.
        if (playerName.equals("Amoeba")) {
            unlockedLevels = levelsSum;
        }

        // Over the game, or on the win screen, the game background is drawn first; the menu panel
        // then goes centred on the 240 px wide screen at y 40, except on screens 54 and 56.
        if (compactLayout || inGame || screenState == 56) {
            if (screenState != 54) {
                g.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
            }
            if (screenState != 56 && screenState != 54) {
                g.drawImage(menuBackground, (240 - menuBackground.getWidth()) / 2,
                            40, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Outside the game the logo fills the screen and the gear and clock frames sit in the
            // bottom corners, one frame further on each paint and back to 0 after 4.
            if (GameCanvas.logoImage != null) {
                g.drawImage(GameCanvas.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(imgGear[currentFrame], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(imgClock[currentFrame], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

            currentFrame++;
            if (currentFrame == 4) {
                currentFrame = 0;
            }
        }

        // Each case draws one screen; the key icons are drawn here or inside the helper the case
        // calls.
        switch (screenState) {
        case 0:
            drawMenu(g, menuText[0], true);
            drawKeys(g, 0, 2);
            break;
        case 1:
            drawParameterMenu(g, menuText[1]);
            drawKeys(g, 0, 2);
            break;
        // Settings screen: rows 1 to 5 show their toggle as on or off from optionLabels[0] or [1],
        // and row 6 shows the language name after the first '_' of its languageNames entry.
        case 2: {
            TextRenderer.drawString(menuText[2][0], g, 0,
                           compactLayout ? 56 : 67, 2, true, true, 1);

            String[] rows = new String[menuText[2].length];
            rows[0] = menuText[2][0];

            for (int i = 1; i < menuText[2].length; i++) {
                if (i - 1 < settings.length) {
                    rows[i] = menuText[2][i] + ": "
                               + ((settings[i - 1]) ? optionLabels[0] : optionLabels[1]);
                }
                if (i - 1 == 5) {
                    int sep = languageNames[languageIndex].indexOf('_');
                    rows[i] = menuText[2][i] + ": "
                               + languageNames[languageIndex].substring(sep + 1);
                }
            }

            // Centres the rows in the space between the menu top and the bottom bar: with a top of
            // 80, 7 rows of 16 px and a 62 px bar, (320 - 80 - 112 - 62) / 2 + 80 gives 113.
            int initialOffset = compactLayout ? Game.compactMenuTop : Game.menuTop;
            initialOffset = (320 - initialOffset -
                             rows.length * TextRenderer.lineHeight - (compactLayout ? 83 : 62)) / 2 + initialOffset;

            // In the compact layout the last row (the language) is left out, matching the range
            // moveSelection uses for state 2.
            for (int i = 1;
                    i < (compactLayout ? rows.length - 1 : rows.length);
                    i++) {
                // Row i is drawn at initialOffset + (i - 1) rows, so the slide gets initialOffset
                // minus one row as the position of row 0.
                if (i == selectedIndex) {
                    drawSlideItem(g, rows, i, 1, initialOffset -
                                  TextRenderer.lineHeight);
                }

                TextRenderer.drawString(rows[i], g, 0, initialOffset + TextRenderer.lineHeight *
                               (i - 1), 1, (i == selectedIndex), false, 0);
            }

            drawKeys(g, 0, 2);
            break;
        }
        case 3:
            draw_STR_INTRO(g, menuText[3], 1);
            drawKeys(g, 0, 3);
            break;
        case 4:
            drawMech(g);
            break;
        case 7:
            drawNameEntry(g, playerName, enterNameLabels);
            break;
        case 8:
            drawAbout(g, aboutLines);
            drawKeys(g, 8, 2);
            break;
        case 10:
            drawMenu(g, actionLabels, false);
            break;
        case 12:
            drawObjectList(g);
            break;
        case 14:
            drawControls(g);
            drawKeys(g, 8, 2);
            break;
        case 17:
            // without a current level the second entry (continue) is left out
            if (Cursor.level == 0) {
                list = new String[playMenuLabels.length - 1];
                list[0] = playMenuLabels[0];
                for (int i = 2; i < playMenuLabels.length; i++) {
                    list[i - 1] = playMenuLabels[i];
                }
            } else {
                list = playMenuLabels;
            }
            drawMenu(g, list, false);
            drawKeys(g, 0, 2);
            break;
        case 18:
            // With goals set the player is asked to save the puzzle; without goals
            // confirmGoalLabels is shown instead.
            if (Cursor.hasGoals()) {
                draw_STR_INTRO(g, confirmSaveLabels, 1);
            } else {
                draw_STR_INTRO(g, confirmGoalLabels, 0);
            }
            break;
        case 19:
            drawNameEntry(g, currEnteredName, levelNameLabels);
            break;
        case 20:
            drawMenu(g, communityLabels, false);
            drawKeys(g, 0, 2);
            break;
        case 21:
            draw_STR_INTRO(g, objectiveLabels, 1);
            drawKeys(g, 8, 2);
            break;
        case 22:
            draw_STR_INTRO(g, communityAboutLabels, 1);
            drawKeys(g, 0, 2);
            break;
        case 23:
            draw_STR_INTRO(g, tellFriendLabels, 1);
            drawKeys(g, 8, 2);
            break;
        case 25:
            drawMenu(g, helpMenuLabels, false);
            drawKeys(g, 0, 2);
            break;
        case 26:
            drawMenu(g, loadLevelLabels, false);
            drawKeys(g, 0, 2);
            break;
        case 31:
            draw_STR_INTRO(g, uploadLabels, 1);
            drawKeys(g, 8, 2);
            break;
        case 32:
            drawScrollText(g, objectsHelpLabels);
            drawKeys(g, 8, 2);
            break;
        case 33:
            draw_STR_INTRO(g, restartLabels, 1);
            drawKeys(g, 0, 2);
            break;
        case 34: {
            // With no story progress and levels still locked nothing is drawn, because choosing
            // new game in state 17 then starts level 0 without this confirmation.
            if (Cursor.level == 0 && unlockedLevels != levelsSum) {
                break;
            }

            TextRenderer.drawString(newGameLabels[0], g, 0, 67, 2, true, false, 1);

            // Space left under the title for three lines, split evenly above and below them.
            int gap = (258 - 3 * TextRenderer.lineHeight - 67 - TextRenderer.boldHeight) / 2;

            TextRenderer.drawString(newGameLabels[1], g, 0, 67 + TextRenderer.boldHeight + gap, 1, true, false, 2);
            TextRenderer.drawString(newGameLabels[2], g, 0, 67 + TextRenderer.boldHeight + gap + TextRenderer.lineHeight, 1, true, false, 3);
            TextRenderer.drawString(newGameLabels[3], g, 0, 67 + TextRenderer.boldHeight + gap + (2 * TextRenderer.lineHeight), 1, true, false, 4);

            drawKeys(g, 0, 3);
            break;
        }
        case 35:
            drawMenu(g, languageMenuLabels, false);
            drawKeys(g, 0, 8);
            break;
        case 40:
            drawScrollText(g, hintLabels);
            drawKeys(g, 8, 2);
            break;
        // With no saves the left key icon is left out (index 8), since there is nothing to choose.
        case 52:
            drawScrollList(g, savedNames, 0, savedCount);
            if (savedCount != 0) {
                drawKeys(g, 0, 2);
            } else {
                drawKeys(g, 8, 2);
            }
            break;
        case 54:
            drawHello(g);
            break;
        case 55:
            TextRenderer.drawString(optionLabels[3], g, 0, 67 + (191 -
                           TextRenderer.lineHeight) / 2 - TextRenderer.lineHeight, 1, true, false,
                           1);
            TextRenderer.drawString(optionLabels[4], g, 0, 67 + (191 -
                           TextRenderer.lineHeight) / 2, 1, true, false, 2);
            drawKeys(g, 0, 3);
            break;
        case 56:
            drawKeys(g, 0, 6);
            g.drawImage(imgWin, (240 - imgWin.getWidth()) / 2,
                        (320 - imgWin.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (talkCase != -1) {
                showWinScreen = drawTalk(g);
            }
            break;
        // Chapter lists show only their unlocked levels: with unlockedLevels 20, chapter 1 shows
        // 15, chapter 2 shows levels 15 to 19 and chapters 3 and 4 show none.
        case 57:
            drawScrollList(g, levelNames, 0, unlockedLevels > levelsInChap1 ?
                           levelsInChap1 : unlockedLevels);
            drawKeys(g, 0, 2);
            break;
        case 58:
            drawScrollList(g, levelNames, levelsInChap1, unlockedLevels >
                           levelsInChap1 ? unlockedLevels - levelsInChap1 : 0);
            if (unlockedLevels > levelsInChap1) {
                drawKeys(g, 0, 2);
            } else {
                drawKeys(g, 8, 2);
            }
            break;
        case 59:
            drawScrollList(g, levelNames, levelsInChap2 + levelsInChap1,
                           unlockedLevels > levelsInChap1 + levelsInChap2 ?
                           unlockedLevels - levelsInChap1 - levelsInChap2 : 0);
            if (unlockedLevels > levelsInChap1 + levelsInChap2) {
                drawKeys(g, 0, 2);
            } else {
                drawKeys(g, 8, 2);
            }
            break;
        case 60:
            drawScrollList(g, levelNames, levelsInChap3 + levelsInChap2 + levelsInChap1,
                           unlockedLevels > levelsInChap1 + levelsInChap2 + levelsInChap3 ?
                           unlockedLevels - levelsInChap1 - levelsInChap2 - levelsInChap3 : 0);
            if (unlockedLevels > levelsInChap1 + levelsInChap2 + levelsInChap3) {
                drawKeys(g, 0, 2);
            } else {
                drawKeys(g, 8, 2);
            }
            break;
        case 71:
            drawWorkshopHello(g);
            break;
        default:
            break;
        }
    }

    /**
     * Reads the number in front of the first '_', so "17_Play" gives 17; without '_' it gives -1,
     * and a prefix that is not a number throws NumberFormatException. Menu labels carry the state
     * they lead to this way.
     */
    public static int parseLeadingInt(String text) {
        int sep = text.indexOf('_');
        int value = -1;
        if (sep != -1) {
            value = Integer.parseInt(text.substring(0, sep));
        }
        return value;
    }

    // =========================================================================
    // Drawing helpers
    // =========================================================================
    private static void drawMenu(Graphics g, String[] items, boolean allVisible) {
        // A name starting with '?' means none was entered, and helloLabels[3] is used in its place.
        if (playerName.charAt(0) == '?') {
            STR_DRAW_MENU_NAME_line1 = helloLabels[0] + " " + helloLabels[3] + greetingMarks[0];
            STR_DRAW_MENU_NAME_line2 = helloLabels[1] + " " + helloLabels[3] + helloLabels[2];
        } else {
            STR_DRAW_MENU_NAME_line1 = helloLabels[0] + " " + playerName + greetingMarks[0];
            STR_DRAW_MENU_NAME_line2 = helloLabels[1] + " " + playerName + helloLabels[2];
        }
        // The shake offsets stay 0 for every list except the main menu.
        byte yy = 0;
        byte xx = 0;

        // Main menu only: two greeting lines centred at y 67, the second one bold height lower and
        // in the smaller font.
        if (allVisible) {
            TextRenderer.drawString(STR_DRAW_MENU_NAME_line1, g, (240 -
                           TextRenderer.stringWidth(STR_DRAW_MENU_NAME_line1, 1, false)) / 2,
                           67, 1, true, false, 1);
            TextRenderer.drawString(STR_DRAW_MENU_NAME_line2, g, (240 -
                           TextRenderer.stringWidth(STR_DRAW_MENU_NAME_line2, 0, false)) / 2,
                           67 + TextRenderer.boldHeight, 0, true, false, 2);
        }

        int initialOffset;

        // Other menus draw their title (items[0]) and centre the entries: with 4 entries of 16 px
        // and a bold height of 20, 33 + (258 - 64 - 20) / 2 puts entry 0 at 120 and entry 1 at
        // 136.
        if (!allVisible) {
            if (!compactLayout && !inGame && screenState != 10) {
                TextRenderer.drawString(items[0], g, 0, 67, 2, true, false, 3);
                initialOffset = 33 + (258 - (items.length - 1) * TextRenderer.lineHeight - TextRenderer.boldHeight) / 2;
            } else {
                // Over the game and on the action menu the title is at 56 and the entries are
                // centred in the smaller area above the 83 px bottom part.
                TextRenderer.drawString(items[0], g, 0, 56, 2, true, false, 3);
                int top = 56 + TextRenderer.boldHeight;
                initialOffset = top + ((320 - (items.length - 1) * TextRenderer.lineHeight - 83 - top) / 2
                                       - TextRenderer.boldHeight);
            }
        } else {
            // The main menu has no title row, so its entries start at index 0 just below the
            // greeting.
            initialOffset = Game.introTop + 67;
        }

        for (int i = allVisible ? 0 : 1; i < items.length; i++) {
            // One step of the shake tables per entry drawn, so each entry gets a different offset
            // and the offsets change from frame to frame.
            if (allVisible) {
                // main menu entries shake by a small per-frame offset
                yy = shakeOffsetsY[shakeIndex];
                xx = shakeOffsetsX[shakeIndex];

                // Both offset tables wrap at the length of shakeOffsetsX, so shakeOffsetsY
                // must be at least as long.
                if (++shakeIndex == shakeOffsetsX.length) {
                    shakeIndex = 0;
                }
            }

            // The highlight is drawn before the text so the text lies on top of it.
            if (i == selectedIndex) {
                drawSlideItem(g, items, i, allVisible ? 2 : 1,
                              initialOffset);
            }

            // Entries use the bold font and bold row height on the main menu, and the regular font
            // on other menus.
            TextRenderer.drawString(items[i], g, xx,
                           initialOffset + yy + i *
                           (allVisible ? TextRenderer.boldHeight : TextRenderer.lineHeight),
                           allVisible ? 2 : 1, i == selectedIndex, true, 0);
        }

        // The language menu draws its own key icons in paint.
        if (screenState != 35) {
            drawKeys(g, 0, 2);
        }
    }

    /**
     * Draws the arrows around the selected entry; index_y is the y of entry 0, so entry n sits at
     * index_y + n font rows. While a slide runs, the arrows move from the previous entry to the
     * new one.
     */
    private static void drawSlideItem(Graphics g, String[] items, int index, int font, int index_y) {
        int char_h = TextRenderer.fontHeight(font);
        if (slideAnimating) {
            // After a move down the slide starts at the entry above, after a move up at the entry
            // below.
            if (lastForward) {
                drawItem(g, items[index - 1], items[index], index_y + char_h * (index - 1), lastForward, font, slideTransition);
            } else {
                drawItem(g, items[index + 1], items[index], index_y + char_h * (index + 1), lastForward, font, slideTransition);
            }

            // The slide lasts three frames and then the arrows rest on the entry.
            if (++slideTransition == 3) {
                slideAnimating = false;
                slideTransition = 0;
                return;
            }
        } else {
            drawArrows(g, items[index], 0, index_y + char_h * index, font);
        }
    }

    /**
     * Shows a title and help[1] wrapped to 151 px, starting at line scrollOffset, and records
     * whether more text lies above or below.
     */
    private static void drawScrollText(Graphics g, String[] help) {
        Game.textWidth = 151;
        int y2 = compactLayout ? 56 : 67;

        TextRenderer.drawString(help[0], g, 0, y2,
                       2, true, false, 1);
        String[] mList = TextRenderer.wrap(help[1], 0,
                                        Game.textWidth);
        int y = compactLayout ? Game.compactMenuTop : Game.menuTop;
        int areaHeight = compactLayout ? Game.compactMenuHeight : Game.menuHeight;
        int h = 0;
        // The arrows use the flags as set on the previous frame, since the flags are updated
        // below.
        drawArrows(g, y, areaHeight + 1);

        // Two lines of space are kept free: with a 150 px area and 12 px lines the loop runs while
        // h + 24 < 150, drawing 11 lines (h from 0 to 120).
        int maxLines = 2 * TextRenderer.smallHeight;
        int max_item = scrollOffset;
        for (; max_item < mList.length && h + maxLines < areaHeight; h += TextRenderer.smallHeight, max_item++) {
            TextRenderer.drawText(mList[max_item], g, compactLayout ? 40 : 47,
                           y + (TextRenderer.smallHeight + 1) * (max_item - scrollOffset) + cursorImages[3].getHeight(), 0);
        }

        // handleInput for states 32 and 40 reads these flags, so scrolling stops at the last line
        // and at the top.
        if (max_item < mList.length) {
            scrollDownAvailable = true;
        } else {
            scrollDownAvailable = false;
        }
        if (scrollOffset > 0) {
            scrollUpAvailable = true;
        } else {
            scrollUpAvailable = false;
        }

        Game.textWidth = 151;
    }

    /**
     * Up arrow just above top, down arrow at top + height, both at x 120, each shown only when its
     * flag is set.
     */
    private static void drawArrows(Graphics g, int top, int height) {
        if (scrollUpAvailable) {
            g.drawImage(cursorImages[2], 120,
                        top - cursorImages[3].getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }

        if (scrollDownAvailable) {
            g.drawImage(cursorImages[3], 120, top + height, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one frame of a slide: the arrows start around basic and move to anim over three
     * frames. Both widths are capped at 160 px like drawArrows, so the arrow gap changes by
     * (animWidth - basicWidth) / 6 per frame and the row position by a third of the font height.
     */
    private static void drawItem(Graphics g, String basic, String anim, int index_y, boolean transition, int font, int position) {
        int stepY = TextRenderer.fontHeight(font) / 3;
        TextRenderer.setEffectFrame(0);
        int basicWidth = TextRenderer.stringWidth(basic, font, true);
        int animWidth = TextRenderer.stringWidth(anim, font, true);

        if (basicWidth > 160) {
            basicWidth = 160;
        }

        if (animWidth > 160) {
            animWidth = 160;
        }

        // With basic 60 px and anim 120 px wide, wid_diff is 10; at frame 2 each arrow sits 20 px
        // further out and 2 steps lower, and after 3 frames it would reach the 30 px that half the
        // width difference needs.
        int wid_diff = -(basicWidth - animWidth) / 6;
        // A move down starts one row above and moves down; a move up starts one row below and
        // moves up.
        if (transition) {
            drawArrows(g, basic, position * wid_diff, index_y + position * stepY, font);
            return;
        }
        drawArrows(g, basic, position * wid_diff, index_y - position * stepY, font);
    }

    /**
     * Centres the pair of arrows on the text: the left arrow is anchored by its right edge and the
     * right arrow by its left edge, each Game.arrowGap plus start_x away from the text.
     */
    private static void drawArrows(Graphics g, String text, int start_x, int start_y, int font) {
        // Places the arrows fontHeight / 2 - 6 px below the top of the row.
        int temp = TextRenderer.fontHeight(font) / 2 - 6;
        int width = TextRenderer.stringWidth(text, font, true);

        if (width > 160) {
            width = 160;
        }

        g.drawImage(cursorImages[0], (240 - width) / 2 - start_x -
                    Game.arrowGap, start_y + temp,
                    Graphics.TOP | Graphics.RIGHT);
        g.drawImage(cursorImages[1], (240 + width) / 2 + start_x +
                    Game.arrowGap, start_y + temp,
                    Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scrolling list of the mechanipedia entries; help[0] is the title and entries 1 and up are
     * shown rowsShown at a time, with the selection kept on screen.
     */
    private static void drawParameterMenu(Graphics g, String[] help) {
        int firstShown = 1;
        TextRenderer.drawString(help[0], g, 0,
                       compactLayout ? 56 : 67, 2, true, false, 1);

        int areaHeight = compactLayout ? Game.compactMenuHeight : Game.menuHeight;
        int rowsShown = areaHeight / TextRenderer.lineHeight;

        // firstShown is the first entry shown. It moves so the selection stays on the last visible
        // row: with 5 rows and selectedIndex 7, entries 3 to 7 are shown.
        if (selectedIndex - 1 >= rowsShown) {
            firstShown = selectedIndex - rowsShown + 1;
        }
        // No more rows than the list has entries, without its title.
        int shownCount = Math.min(help.length - 1, rowsShown);

        int initialOffset = (compactLayout ? Game.compactMenuTop + 4 : Game.menuTop) + 5;

        for (int i = 0; i < shownCount; i++) {
            if (i + firstShown == selectedIndex) {
                if (slideAnimating) {
                    if (lastForward) {
                        drawItem(g, help[i + firstShown - 1], help[i + firstShown], (initialOffset + TextRenderer.lineHeight * (i - 1)), lastForward, 1, slideTransition);
                    } else {
                        // When the list is scrolled, the row below is not where the old entry was,
                        // so the slide is moved straight to its last frame.
                        if (selectedIndex >= rowsShown) {
                            slideTransition = 3;
                        }
                        drawItem(g, help[i + firstShown + 1], help[i + firstShown], (initialOffset + TextRenderer.lineHeight * (i + 1)), lastForward, 1, slideTransition);
                    }

                    slideTransition++;

                    if (slideTransition >= 3) {
                        slideAnimating = false;
                        slideTransition = 0;
                    }
                } else {
                    drawArrows(g, help[i + firstShown], 0, initialOffset + TextRenderer.lineHeight * i, 1);
                }
            }

            TextRenderer.drawString(help[i + firstShown], g, 0,
                           initialOffset + TextRenderer.lineHeight * i, 1, (i + firstShown == selectedIndex),
                           true, 0);
        }

        // More entries below: with 10 entries (length 11), 5 rows and firstShown 1, 11 - 1 > 5.
        if (help.length - firstShown > rowsShown) {
            scrollDownAvailable = true;
        } else {
            scrollDownAvailable = false;
        }

        if (firstShown == 1) {
            scrollUpAvailable = false;
        } else {
            scrollUpAvailable = true;
        }
        drawArrows(g, initialOffset - 4, areaHeight + 8);
    }

    /**
     * Screen with a bold title and a wrapped paragraph below it, used for confirmations and short
     * texts.
     */
    private static void draw_STR_INTRO(Graphics g, String[] help, int font) {
        int y2 = compactLayout ? 56 : 67;

        TextRenderer.drawString(help[0], g, 0, y2,
                       2, true, false, 1);
        String[] mList = TextRenderer.wrap(help[1], 1,
                                        Game.textWidth);

        int h;
        // In the compact layout the text is centred in the 181 px below y 56; otherwise it starts
        // at a fixed distance below introTop.
        if (compactLayout) {
            h = 56 + (181 - (mList.length - 1) * TextRenderer.fontHeight(font)) / 2;
        } else {
            h = 67 + (253 - Game.introTop - 62) / 2 + 10;
        }

        for (int i = 0; i < mList.length; i++) {
            TextRenderer.drawString(mList[i], g, 0, h + TextRenderer.fontHeight(font) * i,
                           font, true, false, 0);
        }

        // Only the save confirmation draws its key icons here; other callers draw theirs in paint.
        if (screenState == 18) {
            drawKeys(g, 0, 3);
        }
    }

    /**
     * Mechanipedia page: entry title, icon animation at the top left, description lines beside the
     * icon while they fit its height and full-width lines below it, all scrolled together by
     * scrollOffset lines.
     */
    private static void drawMech(Graphics g) {
        int posX = !compactLayout && !inGame ? 47 : 40;
        int posY = (!compactLayout && !inGame ? Game.menuTop : Game.compactMenuTop)
                   + TextRenderer.lineHeight;
        int w = 240 - posX * 2;
        int h = (!compactLayout && !inGame ? Game.menuHeight : Game.compactMenuHeight)
                - TextRenderer.lineHeight;

        TextRenderer.drawString(menuText[1][0], g, 0,
                       !compactLayout && !inGame ? 67 : 56, 2, true, false, 1);
        TextRenderer.drawString(menuText[1][selectedIndex],
                       g, 0, (!compactLayout && !inGame ? 67 : 56) + TextRenderer.boldHeight, 1, true, true, 2);

        // lines that fit beside the icon, and the pixels left below them
        int linesBeside = animration.images[currentMech][0].getHeight() /
                      TextRenderer.smallHeight;
        int leftover = animration.images[currentMech][0].getHeight() %
                  TextRenderer.smallHeight;
        // Lines that fit in the text area.
        int max = (h - leftover - 5) / TextRenderer.smallHeight;
        // Clips to the text column so scrolled lines do not spill over the title.
        g.setClip(posX, posY, w, 320);

        // The icon scrolls with the text, one smallHeight per line of scrollOffset.
        mechScroll = posY - scrollOffset * TextRenderer.smallHeight;
        animration.setPosition(mechAnimation, posX, mechScroll);
        animration.update(mechAnimation);
        animration.draw(g, mechAnimation);

        int numsLines = 0;

        if (linesBeside > mech_array.length) {
            linesBeside = mech_array.length;
        }

        // text beside the icon
        for (int max_item = scrollOffset; max_item < linesBeside; max_item++) {
            TextRenderer.drawText(mech_array[max_item], g, posX + 5 +
                           animration.images[currentMech][0].getWidth(), posY + 5 + (max_item - scrollOffset) * (TextRenderer.smallHeight + 1), 0);
            numsLines++;
        }

        // First line to draw below the icon: past both the beside lines and the lines scrolled
        // away.
        int first = Math.max(scrollOffset, linesBeside);
        // As many of the remaining lines as still fit after those drawn beside the icon.
        int min = Math.min(max - numsLines, mech_array.length - first);

        // text below the icon
        for (int i = first; i < first + min; i++) {
            TextRenderer.drawText(mech_array[i], g, posX, leftover + 5 + posY + (i -
                           scrollOffset) * (TextRenderer.smallHeight + 1), 0);
        }

        g.setClip(0, 0, 240, 320);
        // More lines below while the text from scrollOffset on is longer than the area.
        if (mech_array.length - scrollOffset > max) {
            scrollDownAvailable = true;
        } else {
            scrollDownAvailable = false;
        }

        if (scrollOffset == 0) {
            scrollUpAvailable = false;
        } else {
            scrollUpAvailable = true;
        }

        drawArrows(g, posY, h + 2);
        drawKeys(g, 8, 2);
    }

    /**
     * Picks the talk to show: a new value starts at step 0 with an empty cache, a repeat of the
     * current talk keeps its step, and talks 2, 3 and 6 can only be replaced by -1.
     */
    public static void setTalkCase(int n) {
        if (n != talkCase && ((talkCase != 2 && talkCase != 3 && talkCase != 6) || n == -1)) {
            talk_menu_array = null;
            talkCase = n;
            talkStep = 0;
            System.out.println("setTalkCase");
            talkTimer = 0;
        }
    }

    /**
     * Moves the selection between min (inclusive) and max (exclusive) with wrap-around: with min 1
     * and max 5, down from 4 gives 1 and up from 1 gives 4, and a wrap shows no slide.
     */
    private static void moveSelection(int min, int max) {
        // An empty saved list keeps its selection.
        if (screenState == 52 && max == 0) {
            return;
        }

        // moves the selected item and wraps around at both ends
        if (downPressed) {
            // With max 0 the index stays where it is.
            if (max != 0) {
                selectedIndex++;
            }

            slideAnimating = true;
            lastForward = true;
            if (selectedIndex == max) {
                selectedIndex = min;
                slideAnimating = false;
                return;
            }
        } else if (upPressed) {
            slideAnimating = true;
            lastForward = false;

            if (max != 0) {
                selectedIndex--;
            }

            if (selectedIndex == min - 1) {
                selectedIndex = max - 1;
                slideAnimating = false;
            }
        }
    }

    /**
     * Changes the screen; every screen change except one in handleInput goes through here.
     */
    public static void setState(int index) {
        // Resets the text effect frame for the new screen.
        TextRenderer.setEffectFrame(-1);
        // a slide left running by the old screen would read the new menu out of range
        slideAnimating = false;
        screenState = index;
    }

    /**
     * Acts only while back is pressed: goes to the given state with the given selection and resets
     * both scroll positions. Most screens call it to define where back leads.
     */
    private static void enterStateIfReady(int state, int startIndex) {
        if (back) {
            setState(state);
            selectedIndex = startIndex;
            scrollOffset = 0;
            textScroll = 0;
        }
    }

    /**
     * Stores the pressed or released state of a key; releasing any key clears all of them.
     */
    public static void setKeyState(int keyCode, boolean pressed) {
        // The negative codes and the digit keys 2, 4, 6 and 8 (character codes 50, 52, 54, 56) map
        // to the same four direction flags.
        switch (keyCode) {
        case -7:
            back = pressed;
            break;
        case -6:
            select = pressed;
            break;
        case -5:
            actionPressed = pressed;
            break;
        case -4:
            rightPressed = pressed;
            break;
        case -3:
            leftPressed = pressed;
            break;
        case -2:
            downPressed = pressed;
            break;
        case -1:
            upPressed = pressed;
            break;
        case 50:
            upPressed = pressed;
            break;
        case 52:
            leftPressed = pressed;
            break;
        case 54:
            rightPressed = pressed;
            break;
        case 56:
            downPressed = pressed;
            break;
        default:
            break;
        }
        // Releasing any key clears every flag, so releasing one of two held keys also ends the
        // other.
        if (!pressed) {
            downPressed = false;
            actionPressed = false;
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            select = false;
            back = false;
        }
    }

    /**
     * Main input dispatch for the current screen.
     */
    public static void handleInput(int keyCode) {
        // Each case handles one screen; select and back are cleared after the switch, so one press
        // acts only once.
        switch (screenState) {
        case 0:
            // The main menu has no title row, so its entries run from 0.
            moveSelection(0, menuText[screenState].length);
            // Back on the main menu opens state 3.
            enterStateIfReady(3, 0);

            // Select, the action key and '5' (code 53) all choose the entry.
            if (select || actionPressed || keyCode == 53) {
                // The chosen label carries its target state before '_'.
                setState(parseLeadingInt(menuText[screenState][selectedIndex]));
                if (screenState == 2) {
                    for (int i = 0; i < settings.length; i++) {
                        settingsCopy[i] = settings[i];
                    }
                }
                lastSelectedIndex = selectedIndex;
                // Other screens start at entry 1 because row 0 is their title.
                if (screenState != 0) {
                    selectedIndex = 1;
                }
                // The about text starts over without the automatic scroll delay already counted.
                if (screenState == 8) {
                    scrollIdleFrames = 0;
                }
            }
            // '#' (code 35) clears the player name and opens name entry again.
            if (keyCode == 35) {
                startFromEditor = true;
                playerName = "?";
                resetNameEntry();
                setState(7);
            }
            break;
        case 1:
            // Mechanipedia list, entries from 1.
            moveSelection(1, menuText[screenState].length);

            if (select || actionPressed || keyCode == 53) {
                inGame = false;
                setState(4);

                // The number before '_' in the label is the animation type; createMechIcon reads
                // the description at selectedIndex - 1 of menuText[4], so selectedIndex must still
                // point at this entry.
                currentMech = parseLeadingInt(menuText[1][selectedIndex]);
                createMechIcon();
                lastSelectedIndex = selectedIndex;
            }
            // Back returns to the help menu on entry 3.
            enterStateIfReady(25, 3);
            break;
        case 2:
            // The compact layout leaves out the last row, as paint does.
            moveSelection(1, compactLayout ? menuText[screenState].length - 1 :
                          menuText[screenState].length);

            // Leaving saves the settings and returns to the main menu (entry 1), or to the action
            // menu (entry 3) when opened over the game.
            if (back) {
                Cursor.saveSettings();
                if (!compactLayout) {
                    setState(0);
                    selectedIndex = 1;
                } else {
                    setState(10);
                    selectedIndex = 3;
                }
            }

            if (leftPressed) {
                // Row r edits settings[r - 1]; row 2 also starts the looping sound 4 when switched
                // on outside the compact layout and stops it otherwise.
                switch (selectedIndex - 1) {
                case 0:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 1:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];

                    if (settings[1] && !compactLayout) {
                        soundPlayer.playSound(4, true, true);
                        break;
                    }
                    soundPlayer.stopSound(4);
                    break;
                case 2:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 3:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 4:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 5:
                    // The language entry steps through languageNames with wrap-around and reloads
                    // the texts; only here do left and right differ.
                    if (--languageIndex == -1) {
                        languageIndex = languageNames.length - 1;
                    }

                    TextRenderer.loadLanguage();
                    break;
                default:
                    break;
                }
            }

            // Right, select, action and '5' step forward; for the toggles this does the same as
            // left, and only the language row steps in the other direction.
            if (rightPressed || select || actionPressed ||
                    (keyCode == 53)) {
                switch (selectedIndex - 1) {
                case 0:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 1:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];

                    if (settings[1] && !compactLayout) {
                        soundPlayer.playSound(4, true, true);
                        break;
                    }
                    soundPlayer.stopSound(4);
                    break;
                case 2:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 3:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 4:
                    settings[selectedIndex - 1] = !settings[selectedIndex - 1];
                    break;
                case 5:
                    if (++languageIndex == languageNames.length) {
                        languageIndex = 0;
                    }

                    TextRenderer.loadLanguage();
                    break;
                default:
                    break;
                }
            }
            break;
        case 3:
            // Back returns to the main menu on entry 4; select saves the settings, stops sound 4
            // and moves on to state 51.
            enterStateIfReady(0, 4);
            if (select) {
                Cursor.saveSettings();
                setState(51);
                nameCursor = 0;
                Cursor.clearSelection();
                soundPlayer.stopSound(4);
            }
            break;
        case 4:
            // Scrolls the description one line at a time, within the limits drawMech set on the
            // last frame.
            if (downPressed && scrollDownAvailable) {
                ++scrollOffset;
            }

            if (upPressed && scrollUpAvailable && scrollOffset > 0) {
                --scrollOffset;
            }

            // Back returns to the game when opened from it, else to the mechanipedia list on the
            // same entry; the icon animation is removed in both cases.
            if (back) {
                if (inGame) {
                    enterStateIfReady(50, 1);
                    inGame = false;
                } else {
                    enterStateIfReady(1, selectedIndex);
                }
                animration.remove(mechAnimation);

                scrollOffset = 0;
                scrollDownAvailable = false;
                scrollUpAvailable = false;
            }
            break;
        case 7:
            // Typing edits playerName directly.
            updateName(keyCode, playerName);

            // Confirming keeps the name and sets startFromEditor false, so later language and
            // sound screens lead to the main menu instead of name entry.
            if (select || actionPressed) {
                resetNameEntry();
                startFromEditor = false;
                Cursor.saveSettings();
                setState(0);
            }
            break;
        case 8:
            enterStateIfReady(0, 3);
            break;
        case 10:
            // Opening the action menu drops any return mode in progress.
            if (Cursor.returnRayMode || Cursor.returnItemMode) {
                Cursor.clearSelection();
            }

            // Back resumes the game and selects the first object that is neither an inactive
            // return item (17) nor an inactive return ray (18).
            if (back) {
                enterStateIfReady(50, 1);
                Cursor.selected = -1;
                // skip return items and rays that are not active
                while ((Cursor.selected = Cursor.nextObject(Cursor.selected)) != -1
                        && (ObjectList.getType(Cursor.selected) == 18 || ObjectList.getType(Cursor.selected) == 17)
                        && !ObjectList.isActive(Cursor.selected)) {
                }

                if (Cursor.selected != -1) {
                    Cursor.hintVisible = Cursor.needsHint();
                }

                // In a return mode the hint depends on whether the selected object can be linked,
                // from the link source if one is set.
                if (Cursor.returnItemMode) {
                    if (Cursor.linkSource == -1) {
                        Cursor.hintVisible = LinkChecker.checkItem(Cursor.selected);
                    } else {
                        Cursor.hintVisible = LinkChecker.checkItemLink(Cursor.linkSource, Cursor.selected);
                    }
                }

                if (Cursor.returnRayMode) {
                    if (Cursor.linkSource == -1) {
                        Cursor.hintVisible = LinkChecker.checkRay(Cursor.selected);
                    } else {
                        Cursor.hintVisible = LinkChecker.checkRayLink(Cursor.linkSource, Cursor.selected);
                    }

                    // A return ray hint also needs an open goal.
                    if (Cursor.hintVisible) {
                        Cursor.hintVisible = Cursor.hasOpenGoal();
                    }
                }

                Cursor.refresh();
            }

            // Handled after back so back acts on the selection the menu had.
            moveSelection(1, actionLabels.length);

            // Code -5 is the action key in setKeyState.
            if (select || (keyCode == -5) || (keyCode == 53)) {
                setState(parseLeadingInt(actionLabels[selectedIndex]));
                // Entering settings from here also takes a copy of the toggles.
                if (screenState == 2) {
                    for (int i = 0; i < settings.length; i++) {
                        settingsCopy[i] = settings[i];
                    }
                }

                // Object grid: counts the cells it will show, starts the grid talk for level type
                // 1 and puts the cursor on cell 4, the centre of the 3 by 3 grid, or on the last
                // cell when there are fewer than 5 (3 objects give 2).
                if (screenState == 12) {
                    GameCanvas.objectsShown = true;
                    inGame = true;

                    objectCount = 0;
                    for (int i = 0; i < objectList.length; i++) {
                        if (Cursor.editorMode || objectList[i][1] != 0) {
                            objectCount++;
                        }
                    }

                    if (Cursor.getLevelType() == 1 && objectCount != 0) {
                        setTalkCase(100);
                    } else {
                        setTalkCase(-1);
                    }

                    if (objectCount >= 5) {
                        goalCursor = 4;
                    } else {
                        goalCursor = objectCount - 1;
                    }

                    scrollOffset = 0;

                    // A return ray or return item picked but not used is handed back to its row
                    // count.
                    if (Cursor.returnRayMode) {
                        objectList[returnRaySlot][1]++;
                        Cursor.returnRayMode = false;
                    }

                    if (Cursor.returnItemMode) {
                        objectList[returnItemSlot][1]++;
                        Cursor.returnItemMode = false;
                    }
                }

                // Objective: the editor shows talk 4, other levels talk 0, and the game resumes at
                // once; a level of type 0 whose talk had moved on goes back to step 1.
                if (screenState == 16) {
                    if (Cursor.editorMode) {
                        setTalkCase(4);
                        talkStep = 0;
                    } else {
                        setTalkCase(0);

                        if (Cursor.getLevelType() == 0 && talkStep > 0) {
                            talkStep = 1;
                        }
                    }
                    setState(50);
                }

                // Label 0 means leaving the level; any other screen starts at entry 1.
                if (screenState != 0) {
                    selectedIndex = 1;
                } else {
                    // leaving the level
                    setState(10);
                    selectedIndex = 0;

                    // In the editor, a board with objects asks whether to save (state 18); an
                    // empty board goes straight back to the play menu, on entry 2 or 3 depending
                    // on the story level.
                    if (Cursor.editorMode) {
                        if (ObjectList.count != 0) {
                            setState(18);
                        } else {
                            compactLayout = false;
                            setState(17);

                            selectedIndex = (Cursor.level == 0) ? 2 : 3;

                            compactLayout = false;
                            inGame = false;
                            if (settings[1]) {
                                soundPlayer.playSound(4, true, true);
                            }
                        }
                    } else {
                        // Outside the editor the return depends on how the level was started:
                        // saved puzzles go back to their slot in the saved list, story levels save
                        // the board and go to the play menu, chapter levels go to their chapter
                        // list.
                        if (Cursor.savedLevelMode) {
                            setState(52);
                            selectedIndex = lastSavedSlot;
                        }
                        if (Cursor.storyMode) {
                            setState(17);
                            Cursor.saveBoard(false);
                            selectedIndex = 1;
                        }
                        if (levelSelectMode) {
                            setState(26);
                            compactLayout = false;
                            int lev = Cursor.getLevelIndex(false);
                            // The chapter list uses absolute level numbers, so the level index
                            // itself becomes the selection.
                            selectedIndex = Cursor.getLevelIndex(false);

                            if (lev < levelsInChap1) {
                                screenState = 57;
                            } else if (lev < levelsInChap1 + levelsInChap2) {
                                setState(58);
                            } else if (lev < levelsInChap1 + levelsInChap2 + levelsInChap3) {
                                setState(59);
                            } else {
                                setState(60);
                            }
                        }

                        // Clears the editor and play modes, restarts the menu sound and resets the
                        // game state.
                        Cursor.editorMode = false;
                        Cursor.selected = -1;

                        if (settings[1]) {
                            soundPlayer.playSound(4, true, true);
                        }

                        animration.resetAll();
                        GameCanvas.resetState();
                        Cursor.savedLevelMode = false;
                        levelSelectMode = false;
                        Cursor.storyMode = false;
                        // Cleared here so the key that chose this entry does nothing on the next
                        // screen.
                        select = false;
                        actionPressed = false;
                    }

                    Cursor.clearSelection();
                    setTalkCase(-1);
                }
            }
            break;
        case 12:
            // Keys act when there is something to pick and, in the editor, the object limit is not
            // passed; back always acts.
            if (objectCount != 0 && (ObjectList.count <=
                    Game.maxObjects || !Cursor.editorMode) || back) {
                if (actionPressed || back || select ||
                        (keyCode == 53)) {
                    setState(50);
                    selectedIndex = 1;

                    // A choice (not back) picks an object to place.
                    if (!back && objectCount != 0 && (ObjectList.count <=
                            Game.maxObjects || !Cursor.editorMode)) {
                        Cursor.placing = true;
                        if (!Cursor.editorMode) {
                            // find the goalCursor-th object that is still available
                            int count = -1;
                            // Counts only rows with objects left, the same cells drawObjectList
                            // shows; one is taken from the count unless it is a return item or
                            // ray, whose slot counts are changed below.
                            for (int i = 0; i < objectList.length; i++) {
                                if (objectList[i][1] != 0) {
                                    count++;
                                }
                                if (count == goalCursor) {
                                    if ((chosenType = objectList[i][0]) != 17 &&
                                            chosenType != 18) {
                                        objectList[i][1]--;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // In the editor every row is shown, so goalCursor indexes objectList
                            // directly.
                            chosenType = objectList[goalCursor][0];
                        }

                        // An ordinary object is added centred on the 240 by 320 screen, or 70 px
                        // lower on level type 8, and becomes the selection.
                        if (chosenType != 17 && chosenType != 18) {
                            int x, y;
                            if (Cursor.getLevelType() != 8) {
                                x = 120 - animration.getWidth(chosenType) / 2;
                                y = 160 - animration.getHeight(chosenType) / 2;

                                Cursor.selected = ObjectList.add(chosenType, x, y, true);
                            } else {
                                x = 120 - animration.getWidth(chosenType) / 2;
                                y = 160 - animration.getHeight(chosenType) / 2 + 70;

                                Cursor.selected = ObjectList.add(chosenType, x, y, true);
                            }

                            ObjectList.setAnimationIndex(Cursor.selected, 1);

                            Cursor.hintVisible = Cursor.needsHint();

                            Cursor.returnRayMode = false;
                            Cursor.returnItemMode = false;

                            setTalkCase(-1);
                        } else if (ObjectList.count > 0) {
                            if (chosenType == 17) {
                                Cursor.returnItemMode = true;
                                objectList[returnItemSlot][1]--;
                            } else if (chosenType == 18) {
                                Cursor.returnRayMode = true;
                                objectList[returnRaySlot][1]--;
                            }
                            DebugLog.log("return star");

                            Cursor.selected = ObjectList.ids[0];

                            if ((Cursor.selected = Cursor.firstObject()) != -1) {
                                Cursor.hintVisible = ObjectList.getType(Cursor.selected) != 19;
                            }

                            Cursor.placing = false;
                        } else {
                            Cursor.placing = false;
                        }
                    }

                    // Back leaves the grid: level type 1 resumes its talk at step 1, and the
                    // selection moves to the first object that is not a return item or ray.
                    if (back) {
                        if (objectCount != 0 && Cursor.getLevelType() == 1) {
                            setTalkCase(0);
                            talkStep = 1;
                        } else {
                            setTalkCase(-1);
                        }
                        Cursor.selected = -1;
                        do {
                            System.out.println("3333333");
                        } while ((Cursor.selected = Cursor.nextObject(Cursor.selected)) != -1
                                 && (ObjectList.getType(Cursor.selected) == 18 ||
                                     ObjectList.getType(Cursor.selected) == 17));
                    }
                    scrollOffset = 0;
                }

                // the object grid has three columns and shows three rows at a time
                if (rightPressed) {
                    // Stepping right onto the first cell of row 2 or lower scrolls one row while
                    // rows remain below: with 12 objects, cell 6 scrolls to rows 1 to 3, while
                    // with 9 objects nothing scrolls.
                    ++goalCursor;
                    if (objectCount >= 9 && goalCursor >= 6 && goalCursor % 3 == 0
                            && goalCursor + 2 < objectCount - 1 - (objectCount - 1) % 3) {
                        ++scrollOffset;
                    }

                    // Past the last object the cursor wraps to cell 0 and the grid scrolls back to
                    // the top.
                    if (goalCursor == objectCount) {
                        goalCursor = 0;
                        scrollOffset = 0;
                    }
                }

                if (leftPressed) {
                    --goalCursor;
                    // Stepping left onto the last cell of a row above the last visible rows
                    // scrolls back one row.
                    if (scrollOffset > 0 && objectCount >= 9 && goalCursor % 3 == 2
                            && goalCursor < objectCount - 3 -
                            (objectCount % 3 == 0 ? 1 : 0) - objectCount % 3) {
                        --scrollOffset;
                    }

                    // Left from cell 0 wraps to the last object and scrolls so the last three rows
                    // show: 12 objects fill 4 rows, giving offset 1.
                    if (goalCursor == -1) {
                        goalCursor = objectCount - 1;
                        if ((scrollOffset = objectCount / 3 - 3 +
                                (objectCount % 3 == 0 ? 0 : 1)) < 0) {
                            scrollOffset = 0;
                        }
                    }
                }

                if (downPressed) {
                    // Down moves three cells, one row, and scrolls when the new row is not the
                    // last one and at least row 2.
                    if ((goalCursor += 3) < objectCount - 1 - (objectCount - 1) % 3
                            && goalCursor >= 6 && objectCount >= 9) {
                        ++scrollOffset;
                    }

                    // Past the end it wraps to the same column of the first row: with 10 objects,
                    // down from 8 gives 11 and wraps to cell 2.
                    if (goalCursor >= objectCount) {
                        goalCursor %= 3;
                        scrollOffset = 0;
                    }
                }

                if (upPressed) {
                    // Up moves one row and scrolls back while the grid is scrolled and the cursor
                    // is above the last rows.
                    goalCursor -= 3;
                    if (objectCount >= 9 && scrollOffset > 0 && goalCursor < objectCount - 3 - objectCount % 3 -
                            (objectCount % 3 == 0 ? 3 : 0)) {
                        --scrollOffset;
                        break;
                    }

                    // Up from the first row wraps to the same column of the last row: with 10
                    // objects, up from cell 1 gives 10, and since that is past the last object it
                    // ends on 7, with offset 10 / 3 - 2 = 1.
                    if (scrollOffset == 0 && goalCursor < 0) {
                        goalCursor = objectCount - objectCount % 3 +
                                     (goalCursor + 3) % 3;
                        if (objectCount > 9) {
                            scrollOffset = goalCursor / 3 - 2 -
                                           (objectCount % 3 == 0 ? 1 : 0);
                        }
                        if (goalCursor >= objectCount) {
                            goalCursor -= 3;
                        }
                    }
                }
            }
            break;
        case 14:
            // Controls list: scrolling reads the key code directly, limited by the flags
            // drawControls set.
            if ((keyCode == -2 || keyCode == 56) && scrollDownAvailable) {
                ++scrollOffset;
            }

            if ((keyCode == -1 || keyCode == 50) && scrollUpAvailable) {
                --scrollOffset;
            }

            // Back returns to the help menu on entry 2.
            if (back) {
                enterStateIfReady(25, 2);
                scrollOffset = 0;
                scrollDownAvailable = false;
                scrollUpAvailable = false;
            }
            break;
        case 17:
            // The play menu leaves every level mode and clears the animations on each key.
            Cursor.editorMode = false;
            Cursor.savedLevelMode = false;
            animration.clear();
            // list was built by paint for this screen, with or without the continue entry.
            moveSelection(1, list.length);

            enterStateIfReady(0, 0);

            if (select || actionPressed || (keyCode == 53)) {
                setState(parseLeadingInt(list[selectedIndex]));
                lastSelectedIndex = selectedIndex;
                // The workshop shows its greeting screen (71) first; its background is loaded only
                // once chapters 1 to 3 are done.
                if (screenState == 54) {
                    setState(71);
                    if (unlockedLevels > levelsInChap1 + levelsInChap2 +
                            levelsInChap3) {
                        GameCanvas.backgroundImage = GameState.loadImage("/bgr/" +
                                backgroundIndex + ".png");
                        DebugLog.log("load image backround");
                    }
                } else if (screenState == 26) {
                    selectedIndex = 1;
                } else if (screenState == 34) {
                    if (Cursor.level == 0 && unlockedLevels != levelsSum) {
                        DebugLog.log("STATE_NEW; Game.level_game = 0 && levels_available != 60");
                        soundPlayer.stopSound(4);
                        Cursor.storyMode = true;
                        String[] stores;
                        if ((stores = RecordStore.listRecordStores()) != null) {
                            for (int x = 0; x < stores.length; x++) {
                                if (stores[x].equals(Cursor.storeName)) {
                                    try {
                                        RecordStore.deleteRecordStore(Cursor.storeName);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        Cursor.loadLevel("/levels/" + Cursor.level + ".lev");
                    }
                } else if (screenState == 53) {
                    Cursor.storyMode = true;
                    Cursor.loadSaved(0, false);
                    Cursor.editorMode = true;
                    Cursor.start();
                    Cursor.editorMode = false;
                    Cursor.prepareEditor();

                    setTalkCase(0);
                    showWinScreen = true;

                    Cursor.selected = -1;
                    System.out.println("22222222");
                    Cursor.selected = Cursor.nextObject(Cursor.selected);

                    setState(50);
                    compactLayout = true;
                    soundPlayer.stopSound(4);
                }
            }
            break;
        case 18:
            // Back with goals leaves the editor for the play menu without saving; back without
            // goals returns to the editor.
            if (back) {
                if (Cursor.hasGoals()) {
                    Cursor.clearSelection();
                    nameTaken = false;
                    setState(17);
                    selectedIndex = (Cursor.level == 0) ? 2 : 3;

                    Cursor.editorMode = false;
                    Cursor.selected = -1;
                    pendingLoad = false;
                    levelSelectMode = false;

                    if (settings[1]) {
                        soundPlayer.playSound(4, true, true);
                    }
                    GameCanvas.resetState();
                } else {
                    setState(50);
                }
            }

            // Select with goals: a puzzle opened from the saved list is saved again under its
            // name, any other board asks for a name in state 19.
            if (select) {
                if (Cursor.hasGoals()) {
                    resetNameEntry();
                    currEnteredName = "?";
                    if (pendingLoad) {
                        if (!levelSelectMode) {
                            currEnteredName = savedNames[levelIndex];
                        } else {
                            currEnteredName = levelNames[levelIndex];
                        }
                        Cursor.saveBoard(true);
                        GameCanvas.resetState();
                        pendingLoad = false;
                        setState(17);
                        levelSelectMode = false;
                        Cursor.savedLevelMode = false;
                        Cursor.storyMode = false;
                        selectedIndex = (Cursor.level == 0) ? 2 : 3;
                        if (settings[1]) {
                            soundPlayer.playSound(4, true, true);
                        }
                    } else {
                        setState(19);
                        nameTaken = false;
                        selectedIndex = 0;
                    }
                } else {
                    GameCanvas.resetState();
                    pendingLoad = false;

                    levelSelectMode = false;
                    setState(17);
                    selectedIndex = (Cursor.level == 0) ? 2 : 3;
                    if (settings[1]) {
                        soundPlayer.playSound(4, true, true);
                    }
                }
            }
            break;
        case 19:
            // Back leaves name entry only while the name is still empty; otherwise updateName uses
            // back to delete a letter.
            if (currEnteredName.equals("?")) {
                enterStateIfReady(18, 0);
            }
            updateName(keyCode, currEnteredName);
            if (select || actionPressed) {
                // Saves only a nonempty name that no saved puzzle has; otherwise the warning is
                // shown.
                if (!isNameSaved() &&
                        !currEnteredName.equals("?")) {
                    resetNameEntry();
                    Cursor.placing = false;
                    selectedIndex = (Cursor.level == 0) ? 2 : 3;
                    nameTaken = false;

                    Cursor.saveBoard(true);
                    GameCanvas.resetState();

                    setState(17);

                    if (settings[1]) {
                        soundPlayer.playSound(4, true, true);
                    }
                } else {
                    nameTaken = true;
                }
            }
            break;
        case 21:
            // Back returns to the community menu on entry 6.
            enterStateIfReady(20, 6);
            break;
        case 25:
            moveSelection(1, helpMenuLabels.length);

            if (select || actionPressed || (keyCode == 53)) {
                // A label that leads to state 0 does nothing here.
                if (parseLeadingInt(helpMenuLabels[selectedIndex]) != 0) {
                    setState(parseLeadingInt(helpMenuLabels[selectedIndex]));
                }
                if (screenState == 14) {
                    // The controls list opens at offset 1; drawControls shows the up arrow only
                    // above that.
                    scrollOffset = 1;
                    scrollUpAvailable = false;
                    scrollDownAvailable = true;
                }
                if (screenState == 1) {
                    selectedIndex = 1;
                }
                if (screenState == 32) {
                    scrollOffset = 0;
                }
                scrollUpAvailable = false;
            }

            // Back returns to the game, the main menu or the action menu, depending on where help
            // was opened.
            if (!compactLayout) {
                if (inGame) {
                    enterStateIfReady(50, 1);
                } else {
                    enterStateIfReady(0, 2);
                }
            } else {
                enterStateIfReady(10, 2);
            }
            break;
        case 26:
            // Back returns to the play menu on the load entry, which is one lower when continue is
            // hidden.
            if (Cursor.level == 0) {
                enterStateIfReady(17, 3);
            } else {
                enterStateIfReady(17, 4);
            }

            moveSelection(1, loadLevelLabels.length);

            if (select || actionPressed || (keyCode == 53)) {
                setState(parseLeadingInt(loadLevelLabels[selectedIndex]));
                // Chapter lists use absolute level indexes, so the selection starts at the
                // chapter's first level: 15 for chapter 2 when chapters hold 15.
                switch (screenState) {
                case 58:
                    selectedIndex = levelsInChap1;
                    break;
                case 59:
                    selectedIndex = levelsInChap1 + levelsInChap2;
                    break;
                case 60:
                    selectedIndex = levelsInChap1 + levelsInChap2 + levelsInChap3;
                    break;
                default:
                    selectedIndex = 0;
                    break;
                }
            }
            break;
        case 32:
            // Hint text scrolling, as on the help text screens.
            if ((keyCode == -2 || keyCode == 56) && scrollDownAvailable) {
                ++scrollOffset;
            }
            if ((keyCode == -1 || keyCode == 50) && scrollUpAvailable &&
                    scrollOffset > 0) {
                --scrollOffset;
            }
            if (back) {
                enterStateIfReady(25, 1);
                scrollOffset = 0;
                scrollDownAvailable = false;
                scrollUpAvailable = false;
            }
            break;
        case 33:
            // Back returns to the action menu on entry 4.
            enterStateIfReady(10, 4);
            if (select) {
                Cursor.clearSelection();
                GameCanvas.resetState();
                int levelToLoad = -1;

                // A saved puzzle reloads its slot; chapter and story levels reload their level
                // file, and in the editor the game simply resumes.
                if (Cursor.savedLevelMode && !levelSelectMode) {
                    Cursor.loadSaved(levelIndex, true);
                    Cursor.start();
                    break;
                }

                if (!Cursor.editorMode) {
                    if (levelSelectMode) {
                        levelToLoad = levelIndex;
                    }
                    if (Cursor.storyMode) {
                        levelToLoad = Cursor.level;

                        Cursor.saveBoard(false);
                    }

                    Cursor.loadLevel("/levels/" + levelToLoad + ".lev");
                } else {
                    setState(50);
                }
            }
            break;
        case 34:
            // New game starts the story at level 0, saves the reset progress and starts the level.
            if (select) {
                Cursor.level = 0;

                Cursor.saveSettings();
                Cursor.storyMode = true;

                Cursor.loadLevel("/levels/" + Cursor.level + ".lev");
                soundPlayer.stopSound(4);

                setState(50);
            }

            // Back returns to the play menu on the new game entry, one lower when continue is
            // hidden.
            enterStateIfReady(17, (Cursor.level == 0) ? 1 : 2);
            break;
        case 35:
            moveSelection(1, languageMenuLabels.length);

            if (select || actionPressed || (keyCode == 53)) {
                // Texts are reloaded only when a different language is chosen.
                if (parseLeadingInt(languageMenuLabels[selectedIndex]) != languageIndex) {
                    languageIndex = parseLeadingInt(languageMenuLabels[selectedIndex]);
                    TextRenderer.loadLanguage();
                }
                returnRequested = false;
                Cursor.saveSettings();
                // With settings[1] off the sound question (state 55) comes next; otherwise name
                // entry on the first start, or the main menu.
                if (!settings[1]) {
                    setState(55);
                } else {
                    if (startFromEditor) {
                        setState(7);
                    } else {
                        setState(0);
                    }
                    selectedIndex = 0;
                }
            }
            break;
        case 40:
            if ((keyCode == -2 || keyCode == 56) && scrollDownAvailable) {
                ++scrollOffset;
            }

            if ((keyCode == -1 || keyCode == 50) && scrollUpAvailable &&
                    scrollOffset > 0) {
                --scrollOffset;
            }

            if (back) {
                enterStateIfReady(25, 4);
                scrollOffset = 0;
                scrollDownAvailable = false;
                scrollUpAvailable = false;
            }
            break;
        case 50:
            // In the game the keys go to Cursor; select and action are cleared so one press is not
            // seen twice.
            Cursor.handleKey(keyCode);

            select = false;
            actionPressed = false;
            break;
        case 52:
            // The saved list has no title row, so entries run from 0.
            moveSelection(0, savedCount);
            enterStateIfReady(26, 5);

            if ((select || actionPressed || (keyCode == 53) ||
                    (keyCode == 42)) && savedCount != 0) {

                // '*' opens the saved puzzle in the editor
                if (keyCode == 42) {
                    Cursor.editorMode = true;
                    pendingLoad = true;
                } else {
                    Cursor.savedLevelMode = true;
                }
                // The slot is kept in levelIndex and lastSavedSlot so leaving the level returns to
                // it.
                levelIndex = selectedIndex;
                lastSavedSlot = selectedIndex;

                Cursor.loadSaved(levelIndex, true);
                Cursor.start();
                setState(50);

                soundPlayer.stopSound(4);
            }

            // '#' deletes the selected save
            if (keyCode == 35 && savedCount != 0) {
                if (savedCount > 0) {

                    try {
                        RecordStore.deleteRecordStore(savedNames[
                                                              selectedIndex]);
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }

                    for (int i = selectedIndex; i < savedCount - 1; i++) {
                        savedNames[i] = savedNames[i + 1];
                    }

                    savedCount--;
                    if (selectedIndex >= savedCount && savedCount != 0) {
                        selectedIndex--;
                    }
                }

                // Saves the settings after a deletion.
                Cursor.saveSettings();
            }
            break;
        case 54:
            // Before chapters 1 to 3 are done only back works here.
            if (unlockedLevels <= levelsInChap1 + levelsInChap2 +
                    levelsInChap3 && !back) {
                break;
            }
            if (leftPressed) {
                // Left and right step through backgrounds 0 to 11 with wrap-around; the old image
                // is dropped, memory collected and a 100 ms pause taken before the next one is
                // loaded.
                --backgroundIndex;
                if (backgroundIndex < 0) {
                    backgroundIndex = 11;
                }

                GameCanvas.backgroundImage = null;
                try {
                    System.gc();
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameCanvas.backgroundImage = GameState.loadImage("/bgr/" +
                        backgroundIndex + ".png");
            }

            if (rightPressed) {
                ++backgroundIndex;
                if (backgroundIndex == 12) {
                    backgroundIndex = 0;
                }

                GameCanvas.backgroundImage = null;
                try {
                    System.gc();
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameCanvas.backgroundImage = GameState.loadImage("/bgr/" +
                        backgroundIndex + ".png");
            }

            // Choosing starts the editor on the shown background.
            if (actionPressed || select || (keyCode == 53)) {
                Cursor.editorMode = true;
                Cursor.init();

                setState(50);
                setTalkCase(-1);
            }

            // Back returns to the play menu entry it came from and restarts the menu sound if it
            // stopped.
            if (back) {
                compactLayout = false;
                enterStateIfReady(17, lastSelectedIndex);
                backgroundIndex = 0;
                setTalkCase(-1);

                if (!soundPlayer.isSoundPlaying(4) && settings[1]) {
                    soundPlayer.playSound(4, true, true);
                }
            }
            break;
        case 55:
            // Select switches settings 0 and 1 on together and starts sound 4; back switches both
            // off.
            if (select || back) {
                settings[0] = select;
                settings[1] = settings[0];

                if (settings[1]) {
                    soundPlayer.playSound(4, true, true);
                }
                levelStarted = settings[1];
                if (startFromEditor) {
                    setState(7);
                } else {
                    setState(0);
                }
                selectedIndex = 0;
            }
            break;
        case 56:
            if (select || actionPressed) {
                // After a story win the next level is loaded and saved, and the player can then
                // reach every level up to it: finishing level 4 loads 5 and sets unlockedLevels to
                // 6. Finishing the last level resets the story and shows the about screen.
                if (Cursor.storyMode) {
                    // The last level of chapter 1 also clears settings[3].
                    if (Cursor.level == levelsInChap1 - 1) {
                        settings[3] = false;
                    }
                    if (Cursor.level < levelsSum - 1) {
                        GameCanvas.resetState();

                        ++Cursor.level;
                        Cursor.loadLevel("/levels/" + Cursor.level + ".lev");

                        Cursor.saveBoard(false);

                        if (!playerName.equals("Amoeba")) {
                            unlockedLevels = Cursor.level + 1;
                        }
                    } else {
                        GameCanvas.resetState();
                        if (!playerName.equals("Amoeba")) {
                            unlockedLevels = Cursor.level + 1;
                        }

                        Cursor.level = 0;
                        Cursor.saveSettings();

                        setState(8);
                        compactLayout = false;
                        scrollIdleFrames = 0;
                        if (settings[1]) {
                            selectedIndex = 1;
                        }

                        Cursor.savedLevelMode = false;
                        Cursor.storyMode = false;
                    }
                } else if (Cursor.savedLevelMode && !levelSelectMode) {
                    GameCanvas.resetState();

                    setState(52);

                    if (settings[1]) {
                        soundPlayer.playSound(4, true, true);
                    }
                    selectedIndex = levelIndex;

                    Cursor.savedLevelMode = false;
                    Cursor.storyMode = false;
                } else if (levelSelectMode) {
                    GameCanvas.resetState();

                    setState(26);
                    if (settings[1]) {
                        soundPlayer.playSound(4, true, true);
                    }
                    int i;
                    selectedIndex = i = Cursor.getLevelIndex(false);

                    if (i < levelsInChap1) {
                        setState(57);
                    } else if (i < levelsInChap1 + levelsInChap2) {
                        setState(58);
                    } else if (i < levelsInChap1 + levelsInChap2 + levelsInChap3) {
                        setState(59);
                    } else {
                        setState(60);
                    }

                    if (i == 59) {
                        levelSelectMode = false;
                    }
                    levelSelectMode = false;
                    Cursor.saveSettings();
                }
                animration.resetAll();

                GameCanvas.hintTimer = 0;
            }

            // Back on the win screen returns to the game and resets the cursor.
            if (back) {
                setState(50);
                Cursor.reset(false);
                Cursor.reset(true);

                GameCanvas.objectsShown = false;
            }
            break;
        case 57:
            // Back returns to the load menu on this chapter's entry.
            enterStateIfReady(26, 1);
            // Moves only among unlocked levels of this chapter: with unlockedLevels 20 in chapter
            // 2, from 15 up to but not including 20.
            moveSelection(0, Math.min(unlockedLevels,
                                      levelsInChap1));
            if ((select || actionPressed ||
                    (keyCode == 53)) && unlockedLevels != 0) {
                levelSelectMode = true;

                levelIndex = selectedIndex;
                currEnteredName = levelNames[levelIndex];
                // Chosen levels are loaded from "/levels/<index>.lev" and keep their name for
                // later screens.
                Cursor.loadLevel("/levels/" + selectedIndex + ".lev");

                soundPlayer.stopSound(4);
            }
            break;
        case 58:
            enterStateIfReady(26, 2);
            moveSelection(levelsInChap1,
                          levelsInChap1 + Math.min(unlockedLevels - levelsInChap1,
                                                   levelsInChap2));

            if ((select || actionPressed ||
                    (keyCode == 53)) && unlockedLevels > levelsInChap1) {
                levelSelectMode = true;

                levelIndex = selectedIndex;
                currEnteredName = levelNames[levelIndex];

                levelIndex = selectedIndex;
                Cursor.loadLevel("/levels/" + selectedIndex + ".lev");

                soundPlayer.stopSound(4);
            }
            break;
        case 59:
            enterStateIfReady(26, 3);
            moveSelection(levelsInChap2 + levelsInChap1,
                          levelsInChap2 + levelsInChap1 +
                          Math.min(unlockedLevels - levelsInChap1 - levelsInChap2,
                                   levelsInChap3));

            if ((select || actionPressed ||
                    (keyCode == 53)) && unlockedLevels > levelsInChap1 +
                    levelsInChap2) {
                levelSelectMode = true;

                levelIndex = selectedIndex;
                currEnteredName = levelNames[levelIndex];

                Cursor.loadLevel("/levels/" + selectedIndex + ".lev");

                soundPlayer.stopSound(4);
            }
            break;
        case 60:
            enterStateIfReady(26, 4);
            moveSelection(levelsInChap3 + levelsInChap2 + levelsInChap1,
                          levelsInChap3 + levelsInChap2 + levelsInChap1 +
                          Math.min(unlockedLevels - levelsInChap1 - levelsInChap2 -
                                   levelsInChap3,
                                   levelsInChap4));
            if ((select || actionPressed ||
                    (keyCode == 53)) && unlockedLevels > levelsInChap1 +
                    levelsInChap2 + levelsInChap3) {
                levelSelectMode = true;

                levelIndex = selectedIndex;
                currEnteredName = levelNames[levelIndex];

                levelIndex = selectedIndex;
                Cursor.loadLevel("/levels/" + selectedIndex + ".lev");

                soundPlayer.stopSound(4);
            }
            break;
        case 71:
            // Choosing moves on to the background screen (54); the background, compact layout and
            // silence only apply once chapters 1 to 3 are done.
            if (select || actionPressed || (keyCode == 53)) {
                setState(54);
                setTalkCase(-1);

                if (unlockedLevels > levelsInChap1 + levelsInChap2 +
                        levelsInChap3) {
                    compactLayout = true;
                }
                if (unlockedLevels > levelsInChap1 + levelsInChap2 +
                        levelsInChap3) {
                    GameCanvas.backgroundImage = GameState.loadImage("/bgr/" +
                            backgroundIndex + ".png");
                }

                if (unlockedLevels > levelsInChap1 + levelsInChap2 +
                        levelsInChap3) {
                    soundPlayer.stopSound(4);
                }
            }

            if (back) {
                compactLayout = false;
                enterStateIfReady(17, lastSelectedIndex);
                backgroundIndex = 0;
                setTalkCase(-1);

                if (!soundPlayer.isSoundPlaying(4) && settings[1]) {
                    soundPlayer.playSound(4, true, true);
                }
            }
            break;
        default:
            break;
        }
        // Cleared after every screen so a press is acted on once.
        select = false;
        back = false;
        DebugLog.log("current state = " + screenState);
    }

    /**
     * Creates the animation of the current mechanic and splits its description
     * into the lines beside and below the icon.
     */
    public static void createMechIcon() {
        // Creates the icon animation in mode 1; the checks below change the mode, variant, flip or
        // parts for certain types.
        animration.setMode(mechAnimation = animration.create(currentMech), 1);
        if (currentMech == 24) {
            animration.enablePart(mechAnimation, 0);
        }
        if (currentMech == 23) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 26) {
            animration.enablePart(mechAnimation, 0);
        }
        if (currentMech == 20) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 9) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 6) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 34 || currentMech == 41 || currentMech == 18 || currentMech == 17
                || currentMech == 3 || currentMech == 22 || currentMech == 35 || currentMech == 19) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 7) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 21) {
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 30) {
            animration.setVariant(mechAnimation, 3);
            animration.setMode(mechAnimation, 0);
        }
        if (currentMech == 25) {
            animration.enablePart(mechAnimation, 0);
        }
        if (currentMech == 5) {
            animration.flip(mechAnimation);
        }
        if (currentMech == 27) {
            animration.enablePart(mechAnimation, 0);
            animration.enablePart(mechAnimation, 1);
            animration.enablePart(mechAnimation, 2);
            animration.enablePart(mechAnimation, 3);
        }
        if (currentMech == 29) {
            animration.enablePart(mechAnimation, 0);
        }
        if (currentMech == 0) {
            animration.state[mechAnimation][10] = 1;
        }
        if (currentMech == 28) {
            animration.enablePart(mechAnimation, 0);
            animration.enablePart(mechAnimation, 1);
            animration.enablePart(mechAnimation, 2);
        }
        // The icon is then drawn on layer 9.
        animration.setLayer(mechAnimation, 9);
        // Lines that fit beside the icon.
        int lines = animration.images[currentMech][0].getHeight() / TextRenderer.smallHeight;
        int left = !compactLayout && !inGame ? 47 : 40;
        int top = (!compactLayout && !inGame ? Game.menuTop : Game.compactMenuTop) + TextRenderer.lineHeight;
        int width = 240 - left * 2;
        String firstPart = "";
        // The description is wrapped to the narrow column first; its first lines are joined and
        // the rest of the text is wrapped again at full width.
        String[] besideIcon = TextRenderer.wrap(menuText[4][selectedIndex - 1], 0,
                width - 5 - animration.images[currentMech][0].getWidth());
        if (lines > besideIcon.length) {
            lines = besideIcon.length;
        }
        for (int i = 0; i < lines; i++) {
            firstPart = firstPart + besideIcon[i];
        }
        // Depends on the wrapped lines joining back into the start of the text, since the rest is
        // cut off by their joined length.
        String[] belowIcon = TextRenderer.wrap(menuText[4][selectedIndex - 1].substring(firstPart.length()), 0, width);
        mech_array = new String[lines + belowIcon.length];
        for (int i = 0; i < mech_array.length; i++) {
            mech_array[i] = i < lines ? besideIcon[i] : belowIcon[i - lines];
        }
        // Starts the icon at the top of the text area for the current scroll.
        mechScroll = top - scrollOffset * TextRenderer.smallHeight;
        System.gc();
        DebugLog.log("end createMechIcon");
    }

    /**
     * Cycles through the letters of a number key; the first letter of a name is upper case.
     */
    private static int nextLetterCode(int key) {
        // Pressing the same key again steps to its next letter and wraps after
        // Game.lettersPerKey[key] letters.
        if (++letterStep > Game.lettersPerKey[key]) {
            letterStep = 1;
        }
        int offset = 0;
        // The letters of all lower keys come first, so offset is the sum of their counts.
        for (int ii = 0; ii < key; ii++) {
            offset += Game.lettersPerKey[ii];
        }
        int letterCode;
        // Adding 64 makes step 1 the upper case 'A' plus offset in the first slot; adding 96 gives
        // lower case in the others. If the keys below hold 3 letters, the second press gives 3 + 2
        // + 64, which is 'E'.
        if (nameCursor == 0) {
            letterCode = offset + (letterStep + 64);
        } else {
            letterCode = offset + (letterStep + 96);
        }

        return letterCode;
    }

    /**
     * Draws the key icons for screens that paint draws over the game: while talk 0 shows, while
     * placing an object, with the object grid open, and for the menus listed below.
     */
    public static void drawKeysForState(Graphics g) {
        if (screenState == 50) {
            if (talkCase == 0) {
                drawKeys(g, 8, 7);
                return;
            }
            // While placing, the right icon is icon 7 when a hint shows and hidden otherwise.
            if (Cursor.placing) {
                if (Cursor.hintVisible) {
                    drawKeys(g, 0, 7);
                    return;
                }
                drawKeys(g, 0, 8);
                return;
            }
            if (GameCanvas.objectsShown) {
                drawKeys(g, 1, 7);
                return;
            }
            // With nothing selected, the left icon cycles through icons 1, 4 and 5 with
            // GameCanvas.frameCounter.
            if (GameCanvas.frameCounter % 3 == 0) {
                drawKeys(g, 1, 8);
                return;
            }
            drawKeys(g, GameCanvas.frameCounter % 3 + 3, 8);
            return;
        }
        if (screenState == 56) {
            drawKeys(g, 0, 6);
            return;
        }
        // These screens show icons 0 and 2; 32, 4 and 14 hide the left icon; the object grid hides
        // it when empty; 18 shows icons 0 and 3.
        if (screenState != 10 && screenState != 2 && screenState != 1 && screenState != 25
                && screenState != 54 && screenState != 19 && screenState != 33) {
            if (screenState != 32 && screenState != 4 && screenState != 14) {
                if (screenState == 12) {
                    if (objectCount != 0) {
                        drawKeys(g, 0, 2);
                        return;
                    }
                    drawKeys(g, 8, 2);
                    return;
                }
                if (screenState == 18) {
                    drawKeys(g, 0, 3);
                }
                return;
            }
            drawKeys(g, 8, 2);
            return;
        }
        drawKeys(g, 0, 2);
    }

    /**
     * Draws soft key icons from imgKeys, a sheet of 8 icons side by side: icon i at the bottom
     * left and icon i2 at the bottom right, and index 8 or more draws nothing. A 255 px sheet
     * gives icons (255 + 1) / 8 = 32 px wide.
     */
    private static void drawKeys(Graphics g, int i, int i2) {
        int wid = (imgKeys.getWidth() + 1) / 8;
        int hei = imgKeys.getHeight();

        if (i < 8) {
            // The clip shows one icon; shifting the sheet left by i widths brings icon i under it.
            g.setClip(0, 320 - hei, wid - 1, hei);
            g.drawImage(imgKeys, 0 - i * wid, 320 - hei, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
        }

        if (i2 < 8) {
            // Shifts the sheet so icon i2 starts at the right edge clip.
            g.setClip(240 - wid + 1, 320 - hei, wid, hei);
            g.drawImage(imgKeys, 240 - (i2 + 1) * wid +
                        1, 320 - hei,
                        Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws a name entry screen: the help lines, the name with its input cursor, corner marks
     * around it and the warning when the puzzle name is taken. It also moves the cursor on after a
     * pause.
     */
    private static void drawNameEntry(Graphics g, String name, String[] help) {
        // For a puzzle name the text is rebuilt from nameBuffer and checked against the saved
        // names on each frame.
        if (screenState == 19) {
            name = "";

            for (int i = 0; i < nameLength; i++) {
                if (nameBuffer[i] != '_') {
                    name += nameBuffer[i];
                }
            }
            nameTaken = isNameSaved();
        }

        for (int i = 0; i < help.length; i++) {
            TextRenderer.drawString(help[i], g, (240 -
                                        TextRenderer.stringWidth(help[i], 1, false)) / 2,
                           67 + (i * TextRenderer.lineHeight), 1, true, false, 0);
        }
        int inject_y = 156;

        if (compactLayout && nameTaken) {
            inject_y -= 20;
        }

        TextRenderer.drawInput(name, g, inject_y, 2, idleFrames);
        // Left and right edges of the mark box, 2 px outside the name.
        int wid = (240 - TextRenderer.stringWidth(name, 2, false)) / 2 - 2;
        int h = (240 + TextRenderer.stringWidth(name, 2, false)) / 2 + 2;
        // corner marks around the name
        g.setColor(8405267);
        g.fillRect(wid, inject_y - 3, 8, 1);
        g.fillRect(wid, inject_y - 3, 1, 8);
        g.fillRect(h - 8, inject_y - 3, 8, 1);
        g.fillRect(h, inject_y - 3, 1, 8);
        g.fillRect(wid, inject_y - 8 + TextRenderer.boldHeight, 1, 8);
        g.fillRect(wid, inject_y + TextRenderer.boldHeight, 8, 1);
        g.fillRect(h, inject_y - 8 + TextRenderer.boldHeight, 1, 8);
        g.fillRect(h - 8, inject_y + TextRenderer.boldHeight, 8, 1);

        // after a pause the cursor moves on to the next letter
        if (++idleFrames == 48 && blinkAdvance) {
            if (nameBuffer[nameCursor] != '?' && nameBuffer[nameCursor] != '_') {
                nameCursor++;
                blinkAdvance = false;
            }

            if (nameCursor == nameLength) {
                nameCursor = 0;
            }
            letterStep = 0;
            idleFrames = 0;
        }
        if (nameTaken) {
            TextRenderer.drawString("Puzzle with this name ", g, 0,
                           inject_y +
                           2 * TextRenderer.boldHeight, 0,
                           true, false, 1);
            TextRenderer.drawString(" already exists.", g, 0,
                           inject_y +
                           2 * TextRenderer.boldHeight + TextRenderer.smallHeight,
                           0, true, false, 2);
            TextRenderer.drawString("Choose another name.", g, 0,
                           inject_y +
                           2 * TextRenderer.boldHeight +
                           2 * TextRenderer.smallHeight,
                           0, true, false, 3);
        }

        // Without a player name the right key icon is left out.
        if (name.equals("?") && (screenState != 19)) {
            drawKeys(g, 0, 8);
        } else {
            drawKeys(g, 0, 2);
        }
    }

    /**
     * Multi-tap name entry. A key other than the last ends the letter in progress, moving the
     * cursor one slot; the same key cycles the letter in the same slot. The result, without its
     * '_' slots, goes to playerName or currEnteredName.
     */
    private static void updateName(int keyCode, String basic) {
        if (screenState == 19) {
            nameTaken = isNameSaved();
        }
        idleFrames = 0;
        blinkAdvance = true;
        // Code -8 is only a delete and does not end the letter in progress.
        if (lastNameKey != keyCode && keyCode != -8) {
            if (letterStep != 0) {
                nameCursor += 1;
            }

            if (nameCursor == GameState.nameLength) {
                nameCursor = 0;
            }
            letterStep = 0;
            lastNameKey = keyCode;
        }
        // the clear key or back deletes the last letter
        if (keyCode == -8 || back) {
            letterStep = 0;
            for (int i = nameCursor; i < GameState.nameLength; i++) {
                GameState.nameBuffer[i] = '_';
            }
            if (nameCursor > 0) {
                nameCursor--;
            } else {
                GameState.nameBuffer[0] = '?';
            }
        }

        // Digit keys 2 to 9 (codes 50 to 57) put letters at the cursor.
        if (keyCode == 50) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(2);
        }
        if (keyCode == 51) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(3);
        }
        if (keyCode == 52) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(4);
        }
        if (keyCode == 53) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(5);
        }
        if (keyCode == 54) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(6);
        }
        if (keyCode == 55) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(7);
        }
        if (keyCode == 56) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(8);
        }
        if (keyCode == 57) {
            GameState.nameBuffer[nameCursor] = (char) nextLetterCode(9);
        }

        String res = "";
        for (int i = 0; i < GameState.nameLength; i++) {
            if (GameState.nameBuffer[i] != '_') {
                res += GameState.nameBuffer[i];
            }
        }
        if (screenState == 7) {
            playerName = res;
            return;
        }
        if (screenState == 19) {
            currEnteredName = res;
        }
    }

    /**
     * Draws the grid of objects that can be placed: 3 columns of 64 px from x 24, rows 47 px high,
     * at most 9 cells, starting scrollOffset rows into the available objects. The pointer marks
     * cell goalCursor and counts above 1 are shown as "x" numbers.
     */
    private static void drawObjectList(Graphics g) {
        TextRenderer.drawString(mechMenuLabels[0], g, 0,
                       56, 2, true, false, 1);

        int gridTop = 56 + TextRenderer.boldHeight + 3;
        int col = 0;

        // In the editor, past Game.maxObjects objects the grid is replaced by a centred message.
        if (ObjectList.count > Game.maxObjects &&
                Cursor.editorMode) {
            String[] lines = TextRenderer.wrap("You've already reached 30 objects", 0,
                                           menuBackground.getWidth() - 20);

            for (int ii = 0; ii < lines.length; ii++) {
                TextRenderer.drawText(lines[ii], g,
                               (240 - TextRenderer.stringWidth(lines[ii], 0, false)) / 2 + 5,
                               (320 - gridTop - TextRenderer.smallHeight * lines.length - 83) / 2 + gridTop +
                               (TextRenderer.smallHeight + 1) * ii,
                               0);
            }
        } else {
            // xc counts drawn cells, yc counts all available objects
            int xc = 0;
            int yc = 0;

            if (objectCount != 0) {
                // Stops after 9 drawn cells or when the objects from the scroll position on run
                // out.
                for (int i = 0; xc < 9 && xc + scrollOffset * 3 < objectCount && i < objectList.length; i++) {
                    if (xc % 3 == 0 && xc != 0) {
                        col = 0;
                    }

                    if (objectList[i][1] != 0 || Cursor.editorMode) {
                        // Objects in rows scrolled past are counted but not drawn.
                        if (yc >= scrollOffset * 3) {
                            g.drawImage(animration.images[objectList[i][0]][0],
                                        col + 24 + (64 - animration.getWidth(objectList[i][0])) / 2,
                                        gridTop + xc / 3 * 47 + (47 - animration.getHeight(objectList[i][0])) / 2, 0);

                            // Types 11 and 24 also get image 23 drawn a few pixels to their left.
                            if (objectList[i][0] == 11) {
                                g.drawImage(animration.images[23][0],
                                            col + 24 + (64 - animration.getWidth(objectList[i][0])) / 2 - 12,
                                            gridTop + xc / 3 * 47 + (47 - animration.getHeight(objectList[i][0])) / 2 + 2, 0);
                            }

                            if (objectList[i][0] == 24) {
                                g.drawImage(animration.images[23][0],
                                            col + 24 + (64 - animration.getWidth(objectList[i][0])) / 2 - 14,
                                            gridTop + xc / 3 * 47 + (47 - animration.getHeight(objectList[i][0])) / 2 + 2, 0);
                            }

                            if (yc == goalCursor) {
                                // The pointer sheet holds 5 frames side by side; the clip shows
                                // the first one centred on the object's hotspot.
                                g.setClip(col + 24 + (64 - animration.getWidth(objectList[i][0])) / 2
                                          + animration.getHotspotX(objectList[i][0])
                                          + (animration.getHotspotWidth(objectList[i][0]) - pointerImage.getWidth() / 5) / 2,
                                          gridTop + xc / 3 * 47 + (47 - animration.getHeight(objectList[i][0])) / 2
                                          + animration.getHotspotY(objectList[i][0])
                                          + (animration.getHotspotHeight(objectList[i][0]) - pointerImage.getHeight()) / 2,
                                          pointerImage.getWidth() / 5,
                                          pointerImage.getHeight());
                                g.drawImage(pointerImage,
                                            col + 24 + (64 - animration.getWidth(objectList[i][0])) / 2
                                            + animration.getHotspotX(objectList[i][0])
                                            + (animration.getHotspotWidth(objectList[i][0]) - pointerImage.getWidth() / 5) / 2,
                                            gridTop + xc / 3 * 47 + (47 - animration.getHeight(objectList[i][0])) / 2
                                            + animration.getHotspotY(objectList[i][0])
                                            + (animration.getHotspotHeight(objectList[i][0]) - pointerImage.getHeight()) / 2,
                                            Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, 240, 320);
                            }

                            col += 64;
                            xc++;

                            // The count is drawn at the top left of the cell just filled, after
                            // col has moved on.
                            if (!Cursor.editorMode && objectList[i][1] != 1) {
                                TextRenderer.drawText("x" + objectList[i][1], g,
                                               col + 24 - 64 + 5, gridTop + (xc - 1) / 3 * 47 - 2, 0);
                            }
                        }

                        yc++;
                    }
                }
            } else {
                TextRenderer.drawString(optionLabels[2], g,
                               0,
                               gridTop + (320 - gridTop - 83) / 2 -
                               TextRenderer.smallHeight, 1, true,
                               false, 1);
            }

            // More rows below while more than 9 objects remain from the scroll position: with 12
            // objects, offset 0 shows the arrow and offset 1 does not.
            if (objectCount - scrollOffset * 3 > 9) {
                scrollDownAvailable = true;
            } else {
                scrollDownAvailable = false;
            }

            if (scrollOffset == 0) {
                scrollUpAvailable = false;
            } else {
                scrollUpAvailable = true;
            }
            drawArrows(g, gridTop + cursorImages[2].getHeight() + 1, 141);
        }

        // The left key icon shows only when an object can be picked.
        if (objectCount != 0) {
            if (ObjectList.count <= Game.maxObjects) {
                drawKeys(g, 0, 2);
            } else {
                drawKeys(g, 8, 2);
            }
        } else {
            drawKeys(g, 8, 2);
        }
    }

    /**
     * Scrolling list of controls: lines starting with '_' are headings in the larger font, other
     * lines start with a key symbol followed by its text. Digits, '#' and '*' use symbol style 3
     * and 2 px more space.
     */
    private static void drawControls(Graphics g) {
        int top = compactLayout ? 56 : 67;
        TextRenderer.drawString(controlLines[0], g, 0, top, 2, true, false, 1);
        int height = compactLayout ? Game.compactMenuHeight : Game.menuHeight;
        int left = compactLayout ? 40 : 47;
        int listTop = top + TextRenderer.boldHeight + cursorImages[3].getHeight() + 3;
        drawArrows(g, listTop + 1, height);
        int y = listTop + 4;
        int line = scrollOffset;
        int used = 0;
        // Clips to the list so partly shown lines do not cover the title.
        g.setClip(0, listTop, 240, height);
        // lines starting with '_' are headings, the others start with a key symbol
        for (; used + TextRenderer.keyHeight < height && line < controlLines.length; line++) {
            int x = left;
            if (controlLines[line].charAt(0) == '_') {
                TextRenderer.drawString(controlLines[line].substring(1), g, 0, y, 1, true, false, 0);
                y += TextRenderer.lineHeight;
                used += TextRenderer.lineHeight;
            } else {
                char key;
                int textX;
                if ((key = controlLines[line].charAt(0)) != '0' && key != '1' && key != '2' && key != '3'
                        && key != '4' && key != '5' && key != '6' && key != '7' && key != '8'
                        && key != '9' && key != '#' && key != '*') {
                    textX = x + TextRenderer.drawChar(g, key, x, y, 0, true);
                } else {
                    textX = x + TextRenderer.drawChar(g, key, x, y, 3, true);
                    textX += 2;
                }
                TextRenderer.drawText(controlLines[line].substring(1), g, textX, y, 0);
                y += TextRenderer.keyHeight + 1;
                used += TextRenderer.keyHeight + 1;
            }
        }
        // Adds up the height of the lines not drawn; any remainder means more text below.
        int rest = 0;
        for (int i = line; i < controlLines.length; i++) {
            if (controlLines[i].charAt(0) == '_') {
                rest += TextRenderer.lineHeight;
            } else {
                rest += TextRenderer.keyHeight;
            }
        }
        scrollDownAvailable = rest > 0;
        scrollUpAvailable = scrollOffset > 1;
        g.setClip(0, 0, 240, 320);
    }

    /**
     * About screen: the text is drawn from the start on each frame, moved up by textScroll pixels
     * and clipped to the menu area. Lines starting with '_' are headings.
     */
    private static void drawAbout(Graphics g, String[] help) {
        TextRenderer.drawString(help[0], g, 0, 67, 2, true, false, 1);
        int y = Game.menuTop;
        int boxHeight = Game.menuHeight;
        g.setClip(0, y, 240, boxHeight);
        int h = y + 4;
        int res = 0;
        boolean endVisible = false;
        boolean startVisible = false;
        for (int i = 1; i < help.length; i++) {
            if (help[i].charAt(0) == '_') {
                TextRenderer.drawString(help[i], g, 0,
                               h - textScroll, 1, true, true, 1);

                // Only lines at or below the top of the box add to the used height.
                if ((h - textScroll) >= y) {
                    res += TextRenderer.lineHeight;
                }
                h += TextRenderer.lineHeight + 1;
            } else {
                TextRenderer.drawString(help[i], g, 0,
                               h - textScroll,
                               0, true, false, 0);

                if ((h - textScroll) >= y) {
                    res += TextRenderer.smallHeight;
                }

                h += TextRenderer.smallHeight;
            }

            // Once the box is full the remaining lines are not drawn.
            if (res >= boxHeight) {
                break;
            }

            // the end of the text is visible
            if (i == help.length - 1 && (h - textScroll + TextRenderer.smallHeight) < y +
                    boxHeight) {
                endVisible = true;
            }

            // the start of the text is visible
            if (i == 1 && textScroll <= 0) {
                startVisible = true;
            }
        }
        scrollIdleFrames++;
        scrollDownAvailable = false;
        scrollUpAvailable = false;

        if (downPressed && !endVisible) {
            // Held keys scroll 6 px per frame. endVisible and startVisible each stop scrolling in
            // their direction.
            textScroll += 6;
            scrollDownAvailable = true;
        }

        if (upPressed && !startVisible) {
            textScroll -= 6;
            scrollUpAvailable = true;
        }

        // scroll on by itself after a while
        if (!endVisible && scrollIdleFrames > 30 && !scrollDownAvailable && !scrollUpAvailable) {
            textScroll++;
        }
        g.setClip(0, 0, 240, 320);
        drawArrows(g, y - 3, boxHeight + 6);
    }

    /**
     * Draws the current talk as a bubble beside a robot and returns true, or clears the talk and
     * returns false once its last page has passed. The text of a page is wrapped once and kept in
     * talk_menu_array until the talk or page changes.
     */
    public static boolean drawTalk(Graphics g) {
        // Starts with 6 px of padding; each text line adds one small line plus 1 px.
        int h = 6;
        // The robot sheet holds two robots side by side, so the bubble is as wide as the screen
        // minus one robot and 4 px.
        int x = 240 - (imgTalking.getWidth() / 2) - 4;
        upd = true;
        if (moreMark == null) {
            moreMark = TextRenderer.wrap(globalTexts[20], 0, x - 6);
        }

        // With settings[2] off these talks are not shown.
        if (!settings[2] && (talkCase == 11 || talkCase == 2 ||
                             talkCase == 3 || talkCase == 6 || talkCase == 8 || talkCase == 7)) {
            return false;
        }

        // talkSteps is the number of steps: one by default, the whole hint list for level
        // hints in story or level select, 2 for talk 2 and 3 for talk 10.
        talkSteps = 1;

        if ((levelSelectMode || Cursor.storyMode) && (talkCase == 0 || talkCase == 12)) {
            talkSteps = levelHints.length;
        }

        if (talkCase == 2) {
            talkSteps = 2;
        }

        if (talkCase == 10) {
            talkSteps = 3;
        }

        if (talkCase != -1 && talkStep < talkSteps) {
            if (talk_menu_array == null) {
                switch (talkCase) {
                case 0:
                case 12: {
                    // Outside story and chapter levels, talk 0 only lists the open goals of a
                    // saved puzzle; otherwise the talk is cancelled.
                    if (!levelSelectMode && !Cursor.storyMode) {
                        if (Cursor.savedLevelMode) {
                            talk_menu_array = TextRenderer.wrap(
                                    buildGoalText(playerName + helpTexts[4]), 0,
                                    x - 6);
                            break;
                        }
                        setTalkCase(-1);
                        return false;
                    }
                    // '_' in a hint is replaced by the player's name
                    String text = levelHints[talkStep];
                    int i;
                    if ((i = levelHints[talkStep].indexOf('_')) != -1) {
                        text = levelHints[talkStep].substring(0, i) +
                               playerName +
                               levelHints[talkStep].substring(i + 1,
                                       levelHints[talkStep].length());
                    }

                    talk_menu_array = TextRenderer.wrap(text, 0, x - 6);
                    break;
                }
                case 1:
                    talk_menu_array = TextRenderer.wrap(helpTexts[0], 0, x - 6);
                    break;
                case 2:
                    talk_menu_array = TextRenderer.wrap(helpTexts[2], 0, x - 6);
                    talkStep = 1;
                    talkSteps = 2;
                    break;
                case 3:
                    talk_menu_array = TextRenderer.wrap(helpTexts[1], 0, x - 6);
                    break;
                case 4:
                    talk_menu_array = TextRenderer.wrap(buildGoalText(helpTexts[3]), 0, x - 6);
                    break;
                case 6:
                    talk_menu_array = TextRenderer.wrap(helpTexts[5], 0, x - 6);
                    break;
                case 7:
                    talk_menu_array = TextRenderer.wrap(helpTexts[6], 0, x - 6);
                    break;
                case 8:
                    talk_menu_array = TextRenderer.wrap(helpTexts[7], 0, x - 6);
                    break;
                case 9: {
                    // Talk 9 picks a greeting by level: level 0 gives text 0, level 1 text 1, the
                    // last level of chapter 1 text 2; other levels show nothing.
                    int talkLevel = -1;
                    if (levelSelectMode) {
                        talkLevel = levelIndex;
                    }

                    if (Cursor.storyMode) {
                        talkLevel = Cursor.level;
                    }
                    int talkIndex = -1;
                    if (talkLevel == 0) {
                        talkIndex = 0;
                    }
                    if (talkLevel == 1) {
                        talkIndex = 1;
                    }
                    if (talkLevel == levelsInChap1 - 1) {
                        talkIndex = 2;
                    }
                    if (!levelSelectMode && !Cursor.storyMode) {
                        break;
                    }
                    if (talkIndex == -1) {
                        return false;
                    }
                    String text = globalTexts[talkIndex];
                    int sep;
                    if ((sep = globalTexts[talkIndex].indexOf('_')) != -1) {
                        text = globalTexts[talkIndex].substring(0, sep) +
                               playerName +
                               globalTexts[talkIndex].substring(sep + 1,
                                       globalTexts[talkIndex].length() - 1);
                    }
                    talk_menu_array = TextRenderer.wrap(text, 0, x - 6);
                    break;
                }
                // Talk 10 pages through endTexts, one text per step, and takes its step count
                // from that list.
                case 10:
                    // Past the end of endTexts no text is built.
                    try {
                        talk_menu_array = TextRenderer.wrap(endTexts[talkStep], 0,
                                                         x - 6);
                        talkSteps = endTexts.length;
                    } catch (Exception ex) {
                    }
                    break;
                case 11:
                    talk_menu_array = TextRenderer.wrap(helpTexts[8], 0, x - 6);
                    break;
                case 13:
                    talk_menu_array = TextRenderer.wrap(helpTexts[9], 0, x - 6);
                    break;
                case 100:
                    talk_menu_array = TextRenderer.wrap(globalTexts[3], 0, x - 6);
                    break;
                case 101:
                    talk_menu_array = TextRenderer.wrap(globalTexts[4], 0, x - 6);
                    break;
                case 102:
                    talk_menu_array = TextRenderer.wrap(globalTexts[5], 0, x - 6);
                    break;
                case 104:
                    talk_menu_array = TextRenderer.wrap(globalTexts[6], 0, x - 6);
                    break;
                case 105:
                    talk_menu_array = TextRenderer.wrap(globalTexts[7], 0, x - 6);
                    break;
                case 106:
                    talk_menu_array = TextRenderer.wrap(globalTexts[8], 0, x - 6);
                    break;
                case 107:
                    talk_menu_array = TextRenderer.wrap(globalTexts[9], 0, x - 6);
                    break;
                case 108:
                    talk_menu_array = TextRenderer.wrap(globalTexts[10], 0, x - 6);
                    break;
                case 109:
                    talk_menu_array = TextRenderer.wrap(globalTexts[11], 0, x - 6);
                    break;
                case 110:
                    talk_menu_array = TextRenderer.wrap(globalTexts[12], 0, x - 6);
                    break;
                case 111:
                    talk_menu_array = TextRenderer.wrap(globalTexts[13], 0, x - 6);
                    break;
                case 112:
                    talk_menu_array = TextRenderer.wrap(globalTexts[14], 0, x - 6);
                    break;
                case 113:
                    talk_menu_array = TextRenderer.wrap(globalTexts[15], 0, x - 6);
                    break;
                case 114:
                    talk_menu_array = TextRenderer.wrap(globalTexts[16], 0, x - 6);
                    break;
                case 115:
                    talk_menu_array = TextRenderer.wrap(globalTexts[17], 0, x - 6);
                    break;
                case 116:
                    talk_menu_array = TextRenderer.wrap(globalTexts[18], 0, x - 6);
                    break;
                case 117:
                    talk_menu_array = TextRenderer.wrap(globalTexts[19], 0, x - 6);
                    break;
                default:
                    break;
                }
            }

            try {
                // Grows the bubble by one line per wrapped line.
                for (int line = 0; line < talk_menu_array.length; line++) {
                    h += TextRenderer.smallHeight + 1;
                }

                // the robot stops moving its mouth once the text has been shown long enough
                if (++talkTimer >= talk_menu_array.length *
                        talk_menu_array[0].length()) {
                    animationTimer = 0;
                }
            } catch (Exception ex) {
            }

            int bubbleX;
            int pointerX;

            // even steps: the robot on the right talks; odd steps: the robot on the left
            if (talkStep % 2 == 0) {
                bubbleX = 2;
                switch (animationTimer) {
                case 0:
                    g.setClip(240 - (imgTalking.getWidth() / 2) + 1, 0,
                              imgTalking.getWidth() / 2, imgTalking.getHeight());
                    g.drawImage(imgTalking, 240 - imgTalking.getWidth() + 1, 0, 0);
                    break;
                case 1:
                    g.setClip(240 - (imgTalking.getWidth() / 2) + 1, 0,
                              imgTalking.getWidth() / 2, imgTalking.getHeight());
                    g.drawImage(imgTalking, 240 - imgTalking.getWidth() + 1, 0, 0);

                    g.setClip(208, 21, imgTalking2.getWidth() / 4, imgTalking2.getHeight());
                    g.drawImage(imgTalking2, 240 - (imgTalking2.getWidth() / 2) - 1 - 32, 21, 0);
                    break;
                case 2:
                    g.setClip(240 - (imgTalking.getWidth() / 2) + 1, 0,
                              imgTalking.getWidth() / 2, imgTalking.getHeight());
                    g.drawImage(imgTalking, 240 - imgTalking.getWidth() + 1, 0, 0);

                    g.setClip(208, 21, imgTalking2.getWidth() / 4, imgTalking2.getHeight());
                    g.drawImage(imgTalking2, 208 - 3 * imgTalking2.getWidth() / 4 - 1, 21, 0);
                    break;
                default:
                    break;
                }
                g.setClip(0, 0, 240, 320);
                pointerX = x + 2;
            } else {
                switch (animationTimer) {
                case 0:
                    g.setClip(0, 0, imgTalking.getWidth() / 2, imgTalking.getHeight());
                    g.drawImage(imgTalking, 0, 0, 0);
                    break;
                case 1:
                    g.setClip(0, 0, imgTalking.getWidth() / 2, imgTalking.getHeight());
                    g.drawImage(imgTalking, 0, 0, 0);

                    g.setClip(15, 25, imgTalking2.getWidth() / 4, imgTalking2.getHeight());
                    g.drawImage(imgTalking2, 15, 25, 0);
                    break;
                case 2:
                    g.setClip(0, 0, imgTalking.getWidth() / 2, imgTalking.getHeight());
                    g.drawImage(imgTalking, 0, 0, 0);

                    g.setClip(15, 25, imgTalking2.getWidth() / 4, imgTalking2.getHeight());
                    g.drawImage(imgTalking2, 15 - imgTalking2.getWidth() / 4 - 1, 25, 0);
                    break;
                default:
                    break;
                }
                g.setClip(0, 0, 240, 320);
                bubbleX = 2 + (imgTalking.getWidth() / 2) - 1;
                pointerX = bubbleX - cursorImages[4].getWidth() + 1;
            }

            // Cycles the robot frame 0, 1, 2.
            if (++animationTimer == 3) {
                animationTimer = 0;
            }

            // Talks 0 and 13 get one extra line at the bottom for the first line of moreMark,
            // drawn in the lower right corner.
            if (talkCase == 0 || talkCase == 13) {
                h += TextRenderer.smallHeight;
            }
            // Fills and outlines the bubble, then draws pointer image 4 or 5 by page parity
            // pointing at the speaking robot.
            g.setColor(15784611);
            g.fillRect(bubbleX, 2, x, h);
            g.setColor(8405267);
            g.drawRect(bubbleX, 2, x, h);

            g.drawImage(cursorImages[talkStep % 2 + 4], pointerX, 10, 0);
            for (int i = 0; i < talk_menu_array.length; i++) {
                TextRenderer.drawText(talk_menu_array[i], g,
                               bubbleX + 5, 2 + i * (TextRenderer.smallHeight + 1) + 3,
                               0);
            }

            if (talkCase == 0 || talkCase == 13) {
                TextRenderer.drawText(moreMark[0], g,
                               bubbleX + x - TextRenderer.smallHeight - 1,
                               h + 2 - TextRenderer.smallHeight - 1,
                               0);
            }
            upd = false;
            return true;
        }

        // Past the last page the talk ends and its cache is dropped.
        setTalkCase(-1);
        talk_menu_array = null;
        return false;
    }

    /**
     * Lists the goals of the current level that are not yet reached.
     */
    private static String buildGoalText(String string) {
        // Without goals a fixed message is returned instead.
        if (!Cursor.hasGoals()) {
            return "No goals defined.";
        }

        // Number of characters added after the prefix; any label added makes it nonzero, so the
        // next label gets ", " first.
        int addedCount = 0;
        string = string + " ";
        // A goal whose type has no label adds nothing, so ", " comes only after a label.
        int prefixLength = string.length();

        // Status 0 goals and goals with no target add nothing; each label is added at most once
        // because the text is searched for it first. With labels A and B found, the result is the
        // prefix, a space, "A, B" and a final ".".
        for (int i = 0; i < ObjectList.count; i++) {
            short cur_goal;
            int cur_status;
            if ((cur_status = ObjectList.getGoalStatus(cur_goal = ObjectList.ids[i])) != 0) {
                if (cur_status == 1 && ObjectList.getGoalTarget(cur_goal) != -1) {
                    switch (ObjectList.getType(cur_goal)) {
                    case 3:
                        if (string.indexOf(goalLabels[3]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[3];
                        }
                        break;
                    case 4:
                        if (string.indexOf(goalLabels[4]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[4];
                        }
                        break;
                    case 7:
                        if (string.indexOf(goalLabels[7]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            // Some types put a subject word chosen by the goal variant in front of
                            // their label.
                            string = string + (ObjectList.getVariant(cur_goal) == 0 ? goalSubjects[3] : goalSubjects[4])
                                     + " " + goalLabels[7];
                        }
                        break;
                    case 10:
                        if (string.indexOf(goalLabels[10]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[10];
                        }
                        break;
                    case 11:
                        if (string.indexOf(goalLabels[11]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[11];
                        }
                        break;
                    case 12:
                        if (string.indexOf(goalLabels[12]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[12];
                        }
                        break;
                    case 13:
                        if (string.indexOf(goalLabels[13]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[13];
                        }
                        break;
                    case 14:
                        if (string.indexOf(goalLabels[14]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalSubjects[0] + " "
                                     + (ObjectList.getVariant(cur_goal) == 0 ? optionLabels[0].toLowerCase() : optionLabels[1].toLowerCase())
                                     + " " + goalLabels[14];
                        }
                        break;
                    case 15:
                        if (string.indexOf(goalLabels[15]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[15];
                        }
                        break;
                    case 16:
                        if (string.indexOf(goalLabels[16]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[16];
                        }
                        break;
                    case 20:
                        if (string.indexOf(goalLabels[20]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalSubjects[0] + " "
                                     + (ObjectList.getVariant(cur_goal) == 0 ? optionLabels[0].toLowerCase() : optionLabels[1].toLowerCase())
                                     + " " + goalLabels[20];
                        }
                        break;
                    case 21:
                        if (string.indexOf(goalLabels[21]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[21];
                        }
                        break;
                    case 24:
                        if (string.indexOf(goalLabels[24]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[24];
                        }
                        break;
                    case 25:
                        if (string.indexOf(goalLabels[25]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + (ObjectList.getVariant(cur_goal) == 0 ? goalSubjects[1] : goalSubjects[6])
                                     + " " + goalLabels[25];
                        }
                        break;
                    case 26:
                        if (string.indexOf(goalLabels[26]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + (ObjectList.getVariant(cur_goal) == 0 ? goalSubjects[5] : goalSubjects[6])
                                     + " " + goalLabels[26];
                        }
                        break;
                    case 27:
                        if (string.indexOf(goalLabels[27]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + (ObjectList.getVariant(cur_goal) == 0 ? goalSubjects[5] : goalSubjects[6])
                                     + " " + goalLabels[27];
                        }
                        break;
                    case 28:
                        if (string.indexOf(goalLabels[28]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[28];
                        }
                        break;
                    case 29:
                        if (string.indexOf(goalLabels[29]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[29];
                        }
                        break;
                    case 30:
                        if (string.indexOf(goalLabels[30]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[30];
                        }
                        break;
                    case 31:
                        if (string.indexOf(goalLabels[31]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[31];
                        }
                        break;
                    case 38:
                        if (string.indexOf(goalLabels[38]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[38];
                        }
                        break;
                    case 39:
                        if (string.indexOf(goalLabels[39]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[39];
                        }
                        break;
                    case 44:
                        if (string.indexOf(goalLabels[44]) == -1) {
                            if (addedCount != 0) {
                                string = string + ", ";
                            }
                            string = string + goalLabels[44];
                        }
                        break;
                    default:
                        break;
                    }
                    addedCount = string.length() - prefixLength;
                } else if (cur_status == 2 && ObjectList.getGoalTarget(cur_goal) != -1) {
                    if ((ObjectList.getType(cur_goal) == 2 || ObjectList.getType(cur_goal) == 36
                            || ObjectList.getType(cur_goal) == 34) && string.indexOf(goalLabels[2]) == -1) {
                        if (addedCount != 0) {
                            string = string + ", ";
                        }
                        string = string + goalLabels[2];
                    }
                    if (ObjectList.getType(cur_goal) == 9 && string.indexOf(goalLabels[9]) == -1) {
                        if (addedCount != 0) {
                            string = string + ", ";
                        }
                        string = string + goalLabels[9];
                    }
                    if (ObjectList.getType(cur_goal) == 26 && string.indexOf(goalLabels[26]) == -1) {
                        if (addedCount != 0) {
                            string = string + ", ";
                        }
                        string = string + goalLabels[26];
                    }
                    if (ObjectList.getType(cur_goal) == 27 && string.indexOf(goalLabels[27]) == -1) {
                        if (addedCount != 0) {
                            string = string + ", ";
                        }
                        string = string + goalLabels[27];
                    }
                    addedCount = string.length() - prefixLength;
                }
            }
        }

        return string + ".";
    }

    /**
     * Returns a blank 1 by 1 image when the resource cannot be read, so callers can draw the
     * result without checking for null; only IOException is caught.
     */
    public static Image loadImage(String s) {
        Image img;

        try {
            img = Image.createImage(s);
        } catch (IOException ex) {
            img = Image.createImage(1, 1);
            ex.printStackTrace();
        }
        return img;
    }

    /**
     * Draws entries first to first + count - 1 of a list; selectedIndex uses the same
     * absolute indexes.
     */
    private static void drawScrollList(Graphics g, String[] items, int first, int count) {
        int firstShown = 0;
        int rowsShown;

        // On the saved list two rows of the area are taken by the load and edit hints.
        if (screenState == 52) {
            // two lines are taken by the load / edit hints
            rowsShown = (Game.menuHeight - 2 * TextRenderer.keyHeight) / TextRenderer.lineHeight;
        } else {
            rowsShown = Game.menuHeight / TextRenderer.lineHeight;
        }

        // The up arrow shows once the selection has moved the list down.
        if ((selectedIndex - first) >= rowsShown) {
            scrollUpAvailable = true;
        } else {
            scrollUpAvailable = false;
        }
        // The down arrow shows while the selection is not on the last entry.
        if (selectedIndex < first + count - 1) {
            scrollDownAvailable = true;
        } else {
            scrollDownAvailable = false;
        }

        // firstShown keeps the selection on the last visible row. With rowsShown 6, first 15 and
        // selectedIndex 22, firstShown is 2 and entries 17 to 22 are shown.
        if ((selectedIndex - first) >= rowsShown) {
            firstShown = (selectedIndex - first) - rowsShown + 1;
        }
        // Drawing stops after the window or the list, whichever is shorter.
        int shownCount = Math.min(count, rowsShown);
        int listEnd = first + firstShown + shownCount;

        int arrowSpan = Game.menuHeight + 4;
        if (screenState == 52) {
            TextRenderer.drawString(optionLabels[8], g, 0, 64, 2, true, false, 1);
        }
        if (screenState == 57) {
            TextRenderer.drawString(optionLabels[9], g, 0, 64, 2, true, false, 1);
        }
        if (screenState == 58) {
            TextRenderer.drawString(optionLabels[10], g, 0, 64, 2, true, false, 1);
        }
        if (screenState == 59) {
            TextRenderer.drawString(optionLabels[11], g, 0, 64, 2, true, false, 1);
        }
        if (screenState == 60) {
            TextRenderer.drawString(optionLabels[12], g, 0, 64, 2, true, false, 1);
        }

        int yc = 64 + TextRenderer.boldHeight;
        if (count != 0) {
            // The saved list draws two hint lines under its title; talkCase and compactLayout are
            // set around the first hint and talkCase is left at -1 afterwards.
            if (screenState == 52) {
                talkCase = 200;
                compactLayout = true;
                TextRenderer.drawString(optionLabels[13], g, 0, 67 + TextRenderer.boldHeight + 2, 0, true, false, 2);
                compactLayout = false;
                talkCase = -1;
                TextRenderer.drawString(optionLabels[14], g, 0, 67 + TextRenderer.keyHeight + 2 + TextRenderer.boldHeight, 0, true, false, 3);
                yc = yc + (2 * TextRenderer.keyHeight) - 1;
                // The arrow span shrinks by the two hint lines and by half the rows the hints took
                // from the list.
                arrowSpan -= (2 * TextRenderer.keyHeight) +
                          (Game.menuHeight / TextRenderer.lineHeight - rowsShown) * TextRenderer.lineHeight / 2;
                arrowSpan += 4;
            }

            // Centres the shown rows in the space above the 62 px bottom bar.
            yc += (320 - yc - shownCount * TextRenderer.lineHeight - 62) / 2;

            // Scroll arrows appear only when the list is longer than the window.
            if (count > rowsShown) {
                drawArrows(g, yc - 3, arrowSpan);
            }

            for (int i = first + firstShown; i < listEnd; i++) {
                // Moving up onto the last visible row cancels the slide, as the row below it is
                // not drawn.
                if ((selectedIndex == listEnd - 1) && !lastForward) {
                    slideAnimating = false;
                }

                if (i == selectedIndex) {
                    if (slideAnimating) {
                        if (lastForward) {
                            drawItem(g, items[i - 1], items[i], yc + TextRenderer.lineHeight * (i - firstShown - first - 1), lastForward, 1, slideTransition);
                        } else {
                            if (selectedIndex - first - firstShown >= rowsShown) {
                                slideTransition = 3;
                            }

                            drawItem(g, items[i + 1], items[i], yc + TextRenderer.lineHeight * (i - firstShown - first + 1), lastForward, 1, slideTransition);
                        }

                        slideTransition++;

                        if (slideTransition >= 3) {
                            slideAnimating = false;
                            slideTransition = 0;
                        }
                    } else {
                        drawArrows(g, items[i], 0, yc + TextRenderer.lineHeight * (i - firstShown - first), 1);
                    }
                }

                TextRenderer.drawString(items[i], g, 0, yc + TextRenderer.lineHeight * (i - firstShown - first), 1, (i == selectedIndex), false, 0);
            }
            return;
        }

        // An empty list shows a centred message instead: the saved list one of two texts depending
        // on progress, chapters 2 to 4 their own texts.
        String[] heading = null;
        if (screenState == 52) {
            if (unlockedLevels <= levelsInChap1 + levelsInChap2 + levelsInChap3) {
                heading = TextRenderer.wrap(optionLabels[17], 1, Game.textWidth);
            } else {
                heading = TextRenderer.wrap(optionLabels[2], 1, Game.textWidth);
            }
        }

        if (screenState == 58) {
            heading = TextRenderer.wrap(optionLabels[15], 1, Game.textWidth);
        }
        if (screenState == 59) {
            heading = TextRenderer.wrap(optionLabels[16], 1, Game.textWidth);
        }
        if (screenState == 60) {
            heading = TextRenderer.wrap(optionLabels[17], 1, Game.textWidth);
        }
        int top = Game.menuTop;

        for (int i = 0; i < heading.length; i++) {
            TextRenderer.drawText(heading[i], g, (240 - TextRenderer.stringWidth(heading[i], 1, false)) / 2,
                           (320 - top - TextRenderer.lineHeight * heading.length - 62) / 2 + top + (TextRenderer.lineHeight * i), 1);
        }
    }

    /**
     * Workshop greeting: before chapters 1 to 3 are done a centred message shows with no left key
     * icon; afterwards the background and talk 13 are drawn.
     */
    private static void drawWorkshopHello(Graphics g) {
        if (unlockedLevels <= levelsInChap1 + levelsInChap2 +
                levelsInChap3) {
            compactLayout = false;
            String[] lines = TextRenderer.wrap(optionLabels[17], 1,
                                           Game.textWidth);
            int top = Game.menuTop;

            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawText(lines[i], g, (240 -
                                            TextRenderer.stringWidth(lines[i], 1, false)) / 2,
                               (320 - top - TextRenderer.lineHeight * lines.length - 62) / 2 + top +
                               (TextRenderer.lineHeight * i) -
                               TextRenderer.boldHeight, 1);
            }
            drawKeys(g, 8, 2);
            return;
        }

        if (GameCanvas.backgroundImage != null) {
            g.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
        } else {
            g.drawImage(GameCanvas.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        talkCase = 13;
        DebugLog.log("drawWorkShopHello; talkCase = ROB_WORK_SHOP_HELLO");
        drawTalk(g);
        drawKeys(g, 0, 2);
    }

    /**
     * Background choice screen: locked like the workshop greeting, otherwise the chosen background
     * with arrows at both edges (state 54 handles left and right) and talk 1.
     */
    private static void drawHello(Graphics g) {
        if (unlockedLevels <= levelsInChap1 + levelsInChap2 +
                levelsInChap3) {
            compactLayout = false;
            String[] lines = TextRenderer.wrap(optionLabels[17], 1,
                                           Game.textWidth);
            int top = Game.menuTop;

            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawText(lines[i], g, (240 -
                                            TextRenderer.stringWidth(lines[i], 1, false)) / 2,
                               (320 - top - TextRenderer.lineHeight * lines.length - 62) / 2 + top +
                               (TextRenderer.lineHeight * i) -
                               TextRenderer.boldHeight, 1);
            }
            drawKeys(g, 8, 2);
            return;
        }

        if (GameCanvas.backgroundImage != null) {
            g.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
        } else {
            g.drawImage(GameCanvas.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(cursorImages[1], 2, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cursorImages[0], 240 -
                    cursorImages[0].getWidth() - 2, 160,
                    Graphics.TOP | Graphics.LEFT);
        talkCase = 1;

        drawTalk(g);
        drawKeys(g, 0, 2);
    }

    /**
     * Exact, case-sensitive match of currEnteredName against the valid saved names.
     */
    private static boolean isNameSaved() {
        for (int j = 0; j < savedCount; j++) {
            if (savedNames[j].equals(currEnteredName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the name: '?' in slot 0, '_' in the rest, and restarts multi-tap at slot 0.
     */
    private static void resetNameEntry() {
        nameBuffer[0] = '?';
        for (int i = 1; i < nameBuffer.length; i++) {
            nameBuffer[i] = '_';
        }
        lastNameKey = 0;
        letterStep = 0;
        nameCursor = 0;
    }

    /**
     * Draws text in a box centred on x 120, 5 px wider than the text on each side and one line
     * plus 5 px high, filled first and then outlined.
     */
    public static void drawLabelBox(Graphics g, String text, int y) {
        int width = TextRenderer.stringWidth(text, 1, false);
        g.setColor(15784611);
        g.fillRect(120 - (width + 10) / 2, y, width + 10, TextRenderer.lineHeight + 5);
        g.setColor(8405267);
        g.drawRect(120 - (width + 10) / 2, y, width + 10, TextRenderer.lineHeight + 5);
        TextRenderer.drawText(text, g, 120 - (width + 10) / 2 + 5, y + 3, 1);
    }
}
