import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the object animations from the packed file open in ResourceLoader ("/animation.dat"),
 * and updates and draws every live animation. The entry of type t is named "t": the number of
 * frames, the hotspot x, y, w, h (one byte each), then per frame its length (a short) and PNG.
 */
public final class AnimationLoader {

	public static void prepare(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			animration.images[indices[i]] = null;
			animration.hotspot[indices[i]] = null;
		}
	}

	/** data[i] = the raw entry of animation indices[i]; a missing or short entry throws. */
	public static void load(int[] indices, byte[][] data, int i) throws IOException {
		if (!ResourceLoader.seek(String.valueOf(indices[i]))) {
			throw new IOException("no animation " + indices[i]);
		}
		data[i] = new byte[ResourceLoader.getSize()];
		if (!ResourceLoader.read(data[i])) {
			throw new IOException("animation " + indices[i] + " is cut short");
		}
	}

	/** Turns data[i] into the frames and hotspot of type indices[i], then drops the raw bytes. */
	public static void decode(int[] indices, byte[][] data, int i) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data[i]));
		int n = in.readUnsignedByte();
		if (n == 0) {
			throw new IOException("animation " + indices[i] + " has no frames");
		}
		int[] spot = new int[4];
		for (int k = 0; k < 4; k++) {
			spot[k] = in.readUnsignedByte();
		}
		Image[] frames = new Image[n];
		for (int f = 0; f < n; f++) {
			byte[] png = new byte[in.readUnsignedShort()];
			in.readFully(png);
			frames[f] = Image.createImage(png, 0, png.length);
		}
		animration.images[indices[i]] = frames;
		animration.hotspot[indices[i]] = spot;
		data[i] = null;
	}

	/** Reports the first type that did not load. */
	public static void finish() {
		for (int t = 0; t < animration.images.length; t++) {
			if (animration.images[t] == null) {
				DebugLog.error("animation " + t + " missing", "AnimationLoader");
				return;
			}
		}
	}

	public static void update() {
		for (int id = 0; id < animration.state.length; id++) {
			animration.update(id);
		}
	}

	/** Every live animation, layer 0 first. */
	public static void draw(Graphics g) {
		for (int l = 0; l < 10; l++) {
			for (int id = 0; id < animration.state.length; id++) {
				if (animration.live(id) && animration.state[id][8] == l) {
					animration.draw(g, id);
				}
			}
		}
	}
}
