/*
 * Checks the loaders behind the game's art after a normal boot. It tests that the loading stages
 * filled every animation type, and that packed .dat files find, size and read entries. It tests
 * that short or broken data raises IOException without touching loaded images. It also tests that
 * animation instances step, draw by layer, and free and refill their slots. Each test opens and
 * closes its own packed file, because the loader keeps one file open as static state.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
	}

	@Test
	public void loadingStagesLoadEveryAnimation() {
		// A null DebugLog message is taken to mean that loading logged nothing.
		assertNull(DebugLog.message);
		// Types 0 to 46 each need at least two frames, and a hotspot of positive width that ends
		// inside the frame width.
		for (int t = 0; t < 47; t++) {
			assertNotNull("type " + t, animration.images[t][0]);
			assertTrue(animration.images[t].length >= 2);
			assertTrue(animration.getHotspotWidth(t) > 0 && animration.getHotspotX(t) + animration.getHotspotWidth(t) <= animration.getWidth(t));
		}
		assertEquals(24, animration.getWidth(0));
		assertEquals(24, animration.getHeight(0));
	}

	@Test
	public void packedFileEntries() throws Exception {
		ResourceLoader.open("/amenu.dat", 0);
		// entries can be found in any order
		assertTrue(ResourceLoader.seek("/7.png"));
		assertTrue(ResourceLoader.seek("/3.png"));
		// getSize reports the entry found by the last seek; a PNG starts with byte 0x89 then 'P'.
		byte[] b = new byte[ResourceLoader.getSize()];
		assertTrue(b.length > 8);
		assertTrue(ResourceLoader.read(b));
		assertEquals((byte) 0x89, b[0]);
		assertEquals('P', b[1]);
		assertEquals(48, Image.createImage(b, 0, b.length).getWidth());
		// an entry reads once
		assertFalse(ResourceLoader.read(new byte[b.length]));
		// a buffer of the wrong size
		assertTrue(ResourceLoader.seek("/3.png"));
		// Seeking again makes the entry readable once more, and a buffer one byte shorter than
		// getSize is refused.
		assertFalse(ResourceLoader.read(new byte[b.length - 1]));
		// a missing entry
		assertFalse(ResourceLoader.seek("/8.png"));
		// After a failed seek the size is 0 and any read fails.
		assertEquals(0, ResourceLoader.getSize());
		assertFalse(ResourceLoader.read(new byte[4]));
		ResourceLoader.close();
		// After close, seeks fail until open is called again; opening a file that does not exist
		// makes seeks fail instead of throwing.
		assertFalse(ResourceLoader.seek("/3.png"));
		ResourceLoader.open("/none.dat", 0);
		assertFalse(ResourceLoader.seek("/0.png"));
	}

	@Test
	public void cutShortEntryFails() throws Exception {
		// a packed file whose entry claims 100 bytes but holds 10, next to the test classes
		File dir = new File(ResourcesTest.class.getResource("/ResourcesTest.class").toURI()).getParentFile();
		// Writes the entry layout the loader reads: a name by writeUTF, a size by writeInt, then
		// the bytes. The loader therefore sees entry "5" claiming 100 bytes with only 10 present.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "cut.dat")));
		out.writeUTF("5");
		out.writeInt(100);
		out.write(new byte[10]);
		out.close();
		ResourceLoader.open("/cut.dat", 0);
		assertTrue(ResourceLoader.seek("5"));
		assertEquals(100, ResourceLoader.getSize());
		try {
			AnimationLoader.load(new int[] {5}, new byte[1][], 0);
			fail();
		} catch (IOException e) {
			// indexOf greater than 0 also requires the phrase not to open the message.
			assertTrue(e.getMessage().indexOf("cut short") > 0);
		}
		ResourceLoader.close();
	}

	@Test
	public void decodesRealEntries() throws Exception {
		// Type 30's current images are kept to compare with what a fresh decode builds.
		Image[] before = animration.images[30];
		int[] idx = {30};
		byte[][] data = new byte[1][];
		ResourceLoader.open("/animation.dat", 0);
		AnimationLoader.load(idx, data, 0);
		ResourceLoader.close();
		byte[] raw = data[0];
		// decode turns the loaded bytes into images for the type and sets the data slot to null.
		AnimationLoader.decode(idx, data, 0);
		assertNull(data[0]);
		assertEquals(before.length, animration.images[30].length);
		assertEquals(before[0].getWidth(), animration.getWidth(30));
		// broken bytes throw and leave the type as it was
		data[0] = new byte[raw.length / 2];
		System.arraycopy(raw, 0, data[0], 0, data[0].length);
		// Decoding half the real bytes must throw and leave the very same array in place, checked
		// by identity.
		Image[] ok = animration.images[30];
		try {
			AnimationLoader.decode(idx, data, 0);
			fail();
		} catch (IOException e) {
		}
		assertSame(ok, animration.images[30]);
		try {
			ResourceLoader.open("/animation.dat", 0);
			// Type 47 lies just past the 47 types the first test covers, so load throws.
			AnimationLoader.load(new int[] {47}, new byte[1][], 0);
			fail();
		} catch (IOException e) {
		}
		ResourceLoader.close();
	}

	@Test
	public void instancesStepDrawAndReset() throws Exception {
		int a = animration.create(0);
		assertTrue(a >= 0);
		animration.setMode(a, 1);
		int n = animration.images[0].length;
		// In mode 1 each AnimationLoader.update advances the frame index state[a][3] by one,
		// wrapping to 0 after n frames.
		for (int i = 1; i <= n; i++) {
			AnimationLoader.update();
			assertEquals(i % n, animration.state[a][3]);
		}
		animration.update(a);
		// resetAll returns the frame to 0, and in mode 0 further updates leave it there.
		animration.resetAll();
		assertEquals(0, animration.state[a][3]);
		animration.update(a);
		animration.setMode(a, 0);
		assertEquals(0, animration.state[a][3]);
		animration.update(a);
		assertEquals(0, animration.state[a][3]);

		// drawn by layer: a on layer 5 covers b on layer 1; a part marks a corner
		int b = animration.create(2);
		animration.setLayer(a, 5);
		animration.setLayer(b, 1);
		animration.setPosition(b, 10, 10);
		animration.setPosition(a, 10, 10);
		animration.enablePart(a, 1);
		animration.flip(a);
		Image screen = Image.createImage(240, 320);
		AnimationLoader.draw(screen.getGraphics());
		// Screen pixel (15,15) equals pixel (5,5) of type 0's first frame, so a, at (10,10) on
		// layer 5, was drawn over b.
		assertEquals(pixel(animration.images[0][0], 5, 5), pixel(screen, 15, 15));
		assertEquals(0x202020, pixel(screen, 10 + 22, 11));

		animration.remove(a);
		assertFalse(animration.live(a));
		animration.update(a);
		// The slot freed by remove is handed out by the next create.
		assertEquals(a, animration.create(4));
		animration.clear();
		int taken = 0;
		// After clear, create is called until it returns -1, which must fill each slot of state
		// exactly once.
		while (animration.create(1) != -1) {
			taken++;
		}
		assertEquals(animration.state.length, taken);
		animration.clear();
	}

	private static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the pixel compares with plain RGB values.
		return p[0] & 0xFFFFFF;
	}
}
