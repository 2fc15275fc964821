import javax.microedition.lcdui.Graphics;
/** SKELETON: to be written (issue 3). */
public final class AnimationLoader {
	public static void prepare(int[] indices) {}
	public static void load(int[] indices, byte[][] data, int i) {}
	public static void decode(int[] indices, byte[][] data, int i) {}
	public static void finish() {}
	public static void update() {}
	public static void draw(Graphics g) {}
}
