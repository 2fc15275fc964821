/**
 * Rules for links made with the entries 17 (item: a short link, at most ITEM px between the
 * centres, over walls) and 18 (ray: a straight line across or down the board, at most RAY px,
 * that no wall (type 19) stands in). Both ends
 * must exist and lie on the board, neither may be a wall (type 19) or a link entry (17, 18),
 * each object starts at most one link and ends at most one.
 */
public final class LinkChecker {

	static final int ITEM = 100, RAY = 200, ALIGN = 8;

	static boolean end(int id) {
		int t = ObjectList.getType(id);
		return ObjectList.exists(id) && !ObjectList.isHeld(id) && t != 17 && t != 18 && t != 19;
	}

	static int cx(int id) {
		return ObjectList.getX(id) + ObjectList.w(id) / 2;
	}

	static int cy(int id) {
		return ObjectList.getY(id) + ObjectList.h(id) / 2;
	}

	/** Some object's link already ends at id. */
	static boolean ended(int id) {
		for (int i = 0; i < ObjectList.count; i++) {
			if (ObjectList.getLinked(ObjectList.ids[i]) == id) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasLink(int id) {
		return ObjectList.getLinked(id) != -1;
	}

	/** a holds a link to b and its rule still holds where the two now stand. */
	public static boolean isValidLink(int a, int b) {
		if (a == b || ObjectList.getLinked(a) != b || !end(a) || !end(b)) {
			return false;
		}
		return ObjectList.get(a, ObjectList.KIND) == 2 ? ray(a, b) : item(a, b);
	}

	static boolean item(int a, int b) {
		int dx = cx(a) - cx(b), dy = cy(a) - cy(b);
		return dx * dx + dy * dy <= ITEM * ITEM;
	}

	static boolean ray(int a, int b) {
		int dx = Math.abs(cx(a) - cx(b)), dy = Math.abs(cy(a) - cy(b));
		if (dx > ALIGN && dy > ALIGN || dx + dy > RAY) {
			return false;
		}
		int x0 = Math.min(cx(a), cx(b)), x1 = Math.max(cx(a), cx(b));
		int y0 = Math.min(cy(a), cy(b)), y1 = Math.max(cy(a), cy(b));
		for (int i = 0; i < ObjectList.count; i++) {
			int w = ObjectList.ids[i];
			int x = ObjectList.getX(w), y = ObjectList.getY(w);
			if (ObjectList.getType(w) == 19 && x < x1 && x + ObjectList.w(w) > x0
					&& y < y1 + 1 && y + ObjectList.h(w) > y0) {
				return false;
			}
		}
		return true;
	}

	static boolean to(int from, int to) {
		return from != to && end(to) && !ended(to) && ObjectList.getLinked(to) != from;
	}

	public static boolean checkItem(int id) {
		return end(id) && !hasLink(id);
	}

	public static boolean checkItemLink(int from, int to) {
		return checkItem(from) && to(from, to) && item(from, to);
	}

	public static boolean checkRay(int id) {
		return end(id) && !hasLink(id);
	}

	public static boolean checkRayLink(int from, int to) {
		return checkRay(from) && to(from, to) && ray(from, to);
	}
}
