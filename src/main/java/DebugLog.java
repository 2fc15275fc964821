import javax.microedition.lcdui.Graphics;

/**
 * Log lines for the console and the last error, shown on the screen by GameCanvas.
 */
public final class DebugLog {

	// the last error, or null when none
	public static String message = null;

	public static void log(String text) {
		System.out.println(text);
	}

	public static void log(String text, String where) {
		System.out.println(where + ": " + text);
	}

	public static void trace(String text) {
		System.out.println(text);
	}

	public static void error(String text, String where) {
		message = where + ": " + text;
		System.out.println("ERROR " + message);
	}

	public static void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFF0000);
		g.drawString(message, 2, 2, Graphics.TOP | Graphics.LEFT);
	}
}
