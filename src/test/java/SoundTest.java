/*
 * Boots the game from target/classes under the emulator's own class loader. Its classes there are
 * not the test's copies, so statics are read by reflection through get. One test walks the first
 * start and the settings menu by key. It checks that sound 4's player starts, stops and starts
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Sounds through the host's media players. The MIDlet runs under the emulator's own class loader
 * here, the way the window runs it, so its classes are read by reflection.
 */
public class SoundTest {

	private static ClassLoader loader;
	private static DisplayAccess display;

	@BeforeClass
	public static void boot() throws Exception {
		Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(),
			"--resizableDevice", "240", "320", "Mid"});
		MIDlet mid = MIDletBridge.getCurrentMIDlet();
		loader = mid.getClass().getClassLoader();
		display = MIDletBridge.getMIDletAccess(mid).getDisplayAccess();
		// Polls every 50 ms, up to 600 times, until the loading stage reaches 10.
		for (int i = 0; i < 600 && ((Integer) get("GameCanvas", "stage", null)).intValue() < 10; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
	}

	private static Object get(String cls, String name, Object o) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int screen() throws Exception {
		return ((Integer) get("GameState", "screenState", null)).intValue();
	}

	private static Player player(int i) throws Exception {
		// Reads the players array from the SoundPlayer object held in GameState.soundPlayer.
		return ((Player[]) get("SoundPlayer", "players", get("GameState", "soundPlayer", null)))[i];
	}

	private static void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		// the players drop a call within a second of the last one
		Thread.sleep(1100);
	}

	@Test
	public void musicFollowsTheFirstStartAnswerAndTheSettingsRow() throws Exception {
		for (int i = 0; i < 7; i++) {
			assertTrue("sound " + i + " loaded", player(i) != null);
		}
		assertEquals(35, screen());
		key(Emu.FIRE);
		assertEquals(55, screen());
		key(Emu.SELECT);
		// Choosing on screen 55 turns music on, so player 4 is running.
		assertEquals(Player.STARTED, player(4).getState());
		key(Emu.SELECT);
		assertEquals(0, screen());
		key(Emu.DOWN);
		key(Emu.FIRE);
		assertEquals(2, screen());
		// On the settings screen, Fire on the second row stops the music and a second Fire
		// restarts it.
		key(Emu.DOWN);
		key(Emu.FIRE);
		assertTrue("music off", player(4).getState() != Player.STARTED);
		key(Emu.FIRE);
		assertEquals(Player.STARTED, player(4).getState());
	}
}
