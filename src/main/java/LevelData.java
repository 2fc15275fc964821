/** SKELETON: to be written (issue 6). */
public final class LevelData {
	public static short[][] objectData = new short[55][12];
	public static void load() {}
}
