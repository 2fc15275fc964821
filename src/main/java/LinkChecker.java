/** SKELETON: to be written (issue 6). */
public final class LinkChecker {
	public static boolean hasLink(int id) { return false; }
	public static boolean isValidLink(int a, int b) { return false; }
	public static boolean checkItem(int id) { return false; }
	public static boolean checkItemLink(int from, int to) { return false; }
	public static boolean checkRay(int id) { return false; }
	public static boolean checkRayLink(int from, int to) { return false; }
}
