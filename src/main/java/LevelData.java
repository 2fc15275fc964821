import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Board text (level files and saved boards share it) and the record stores.
 * Board text, one item a line, numbers split by spaces:
 *   v level, b background, t level type,
 *   o type x y fixed goal variant flag   (an object; x, y = top-left; later fields may be left out),
 *   l a b kind                            (a link from object line a to b; kind 1 item, 2 ray),
 *   c type count                          (objects on offer),
 * other lines are skipped (level files keep their solution in s and k lines).
 * Settings live in the store "settings"; the story board in Cursor.storeName; each saved
 * puzzle in a store named after it.
 */
public final class LevelData {

	public static short[][] objectData = new short[55][];

	static final String SETTINGS = "settings";

	/** Reads the settings store, if there is one. */
	public static void load() {
		byte[] b = get(SETTINGS);
		if (b == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			for (int i = 0; i < GameState.settings.length; i++) {
				GameState.settings[i] = in.readBoolean();
			}
			GameState.playerName = in.readUTF();
			GameState.languageIndex = in.readInt();
			GameState.unlockedLevels = in.readInt();
			Cursor.level = in.readInt();
			GameState.startFromEditor = in.readBoolean();
			GameState.returnRequested = in.readBoolean();
			GameState.savedCount = in.readInt();
			for (int i = 0; i < GameState.savedCount; i++) {
				GameState.savedNames[i] = in.readUTF();
			}
		} catch (Exception e) {
			DebugLog.log(e.toString(), "load settings");
		}
	}

	static void saveSettings() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			for (int i = 0; i < GameState.settings.length; i++) {
				out.writeBoolean(GameState.settings[i]);
			}
			out.writeUTF(GameState.playerName);
			out.writeInt(GameState.languageIndex);
			out.writeInt(Math.max(GameState.unlockedLevels, Cursor.level + 1));
			out.writeInt(Cursor.level);
			out.writeBoolean(GameState.startFromEditor);
			out.writeBoolean(GameState.returnRequested);
			out.writeInt(GameState.savedCount);
			for (int i = 0; i < GameState.savedCount; i++) {
				out.writeUTF(GameState.savedNames[i]);
			}
			put(SETTINGS, b.toByteArray());
		} catch (Exception e) {
			DebugLog.log(e.toString(), "save settings");
		}
	}

	/** The first record of a store, or null when the store does not exist. */
	static byte[] get(String name) {
		String[] all = RecordStore.listRecordStores();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].equals(name)) {
				try {
					RecordStore rs = RecordStore.openRecordStore(name, false);
					byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
					rs.closeRecordStore();
					return b;
				} catch (Exception e) {
					DebugLog.log(e.toString(), "read " + name);
				}
			}
		}
		return null;
	}

	static void put(String name, byte[] b) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			DebugLog.log(e.toString(), "write " + name);
		}
	}

	/** A resource as text ("" when missing). */
	static String text(String path) {
		try {
			InputStream in = LevelData.class.getResourceAsStream(path);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				b.write(c);
			}
			in.close();
			return new String(b.toByteArray());
		} catch (Exception e) {
			DebugLog.log(e.toString(), path);
			return "";
		}
	}

	/**
	 * Puts a board on the (cleared) board: objects, links and the rows of offer into rows (one row
	 * per type, in the order of Cursor.rowType). Returns {level, background, level type}.
	 */
	static int[] parse(String s, short[][] rows) {
		int[] head = {-1, 0, 0};
		short[] made = new short[55];
		int n = 0;
		int p = 0;
		while (p < s.length()) {
			int e = s.indexOf('\n', p);
			if (e < 0) {
				e = s.length();
			}
			int[] v = numbers(s.substring(p, e));
			char c = s.charAt(p);
			p = e + 1;
			if (c == 'v' || c == 'b' || c == 't') {
				head["vbt".indexOf(c)] = v[0];
			} else if (c == 'o' && n < made.length) {
				short id = ObjectList.add(v[0], v[1], v[2], false);
				made[n++] = id;
				ObjectList.set(id, ObjectList.FIXED, v[3]);
				ObjectList.set(id, ObjectList.GOAL, v[4]);
				ObjectList.set(id, ObjectList.VARIANT, v[5]);
				ObjectList.set(id, ObjectList.FLAG, v[6]);
				if (v[5] != 0 && ObjectList.get(id, ObjectList.ANIM) >= 0) {
					animration.setVariant(ObjectList.get(id, ObjectList.ANIM), v[5]);
				}
			} else if (c == 'l' && v[0] < n && v[1] < n) {
				ObjectList.link(made[v[0]], made[v[1]], v[2]);
			} else if (c == 'c') {
				rows[Cursor.rowType(v[0])][1] = (short) v[1];
			}
		}
		return head;
	}

	/** Up to seven numbers of a line (missing ones are 0). */
	static int[] numbers(String line) {
		int[] v = new int[7];
		int k = -1, sign = 1;
		boolean in = false;
		for (int i = 1; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c >= '0' && c <= '9') {
				if (!in && ++k == 7) {
					break;
				}
				v[k] = v[k] * 10 + sign * (c - '0');
				in = true;
			} else {
				in = false;
				sign = c == '-' ? -1 : 1;
			}
		}
		return v;
	}

	/** The board as text; a carried object counts as given back. */
	static String write(int level, int bg, int type, short[][] rows) {
		StringBuffer b = new StringBuffer();
		b.append("v ").append(level).append("\nb ").append(bg).append("\nt ").append(type).append('\n');
		short[] at = new short[55];
		int n = 0;
		short[] c = new short[rows.length];
		for (int i = 0; i < rows.length; i++) {
			c[i] = rows[i][1];
		}
		for (int i = 0; i < ObjectList.count; i++) {
			short[] o = objectData[ObjectList.ids[i]];
			if (o[ObjectList.HELD] != 0) {
				c[Cursor.rowType(o[ObjectList.TYPE])]++;
				continue;
			}
			at[ObjectList.ids[i]] = (short) n++;
			b.append("o ").append(o[0]).append(' ').append(o[1]).append(' ').append(o[2]).append(' ')
					.append(o[ObjectList.FIXED]).append(' ').append(o[ObjectList.GOAL]).append(' ')
					.append(o[ObjectList.VARIANT]).append(' ').append(o[ObjectList.FLAG]).append('\n');
		}
		for (int i = 0; i < ObjectList.count; i++) {
			short[] o = objectData[ObjectList.ids[i]];
			int t = o[ObjectList.LINK];
			if (t >= 0 && o[ObjectList.HELD] == 0 && !ObjectList.isHeld(t)) {
				b.append("l ").append(at[ObjectList.ids[i]]).append(' ').append(at[t]).append(' ')
						.append(o[ObjectList.KIND]).append('\n');
			}
		}
		for (int i = 0; i < c.length; i++) {
			if (c[i] != 0) {
				b.append("c ").append(rows[i][0]).append(' ').append(c[i]).append('\n');
			}
		}
		return b.toString();
	}
}
