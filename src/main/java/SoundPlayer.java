/*
 * Loads seven sound resources into realized media players when constructed, choosing the AMR or
 * MIDI type from each file's extension, and then plays, stops and queries them by slot. playSound
 * drops calls that come too soon after the last accepted one, can rebuild a player before starting
 * it, and rebuilds and retries once if starting throws. Vibration is a separate static path that
 * depends on a settings flag and on setDisplay having been called first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	// for all platforms:
	private static int volume = 10;

	/**
	 * Time of the last accepted playSound call. For example, with a last play at 5000 ms, a call
	 * at 5800 returns at once, and a call at 6500 plays unless the sound is 2, which needs 2000
	 * ms.
	 */
	private long lastPlayTime = 0;

	/**
	 * Seven slots, one per LayoutMetrics.soundFiles entry, indexed by sound number; a slot whose
	 * player could not be created stays null.
	 */
	private Player players[] = null;
	private String midiMimeType = "audio/midi";
	private String amrMimeType = "audio/amr";
	private String currentMimeType = null;

	private static boolean vibrationEnabled = true;
	private static Display display;

	public SoundPlayer() {

		players = new Player[7];
		loadSounds();

	}

	/**
	 * Any failure here, such as the player having no volume control, is swallowed so that loading
	 * goes on.
	 */
	private static final void setVolume(Player p, int volume) {

		try {
			VolumeControl vol;
			vol = (VolumeControl) p.getControl("VolumeControl");
			vol.setLevel(volume);
		} catch (Exception e) {

		}

	}

	private void loadSounds() {

		// Each slot loads on its own; a failure is logged and the loop moves on to the next file.
		for (int i = 0; i < 7; i++) {
			try {
				Object temp = new Object();
				InputStream is = temp.getClass().getResourceAsStream(
						LayoutMetrics.soundFiles[i]);

				if (LayoutMetrics.soundFiles[i].endsWith(".amr"))
					currentMimeType = amrMimeType;
				else
					currentMimeType = midiMimeType;

				players[i] = Manager.createPlayer(is, currentMimeType);
				players[i].realize();
				setVolume(players[i], volume);

			} catch (Exception e) {
				DebugLog.log(e.toString(), "initSound");
			}
		}

	}

	/**
	 * @param loop
	 *            set this true if sound should loop
	 * @param force
	 *            set this true to close and reload the sound's player first
	 */
	public final void playSound(int sound, boolean loop, boolean force) {
		// In the media API a loop count of 1 plays once and -1 repeats until stopped.
		int loopCount = 0;

		if ((System.currentTimeMillis() - lastPlayTime) < 1000)
			return;

		if (sound == 2
				&& (System.currentTimeMillis() - lastPlayTime) < 2000) {
			return;
		}

		// The stamp is set before playback, so a play that then fails still starts the waiting
		// window.
		lastPlayTime = System.currentTimeMillis();

		// Forcing stops and closes the current player, then builds a fresh realized one from the
		// resource, so the sound restarts from the beginning.
		if (force) {
			// close
			try {

				if (players[sound] != null) {
					
					if (players[sound].getState() == Player.STARTED) {
						players[sound].stop();
					}

					players[sound].close();
					players[sound] = null;
				}
			} catch (Exception e) {
				DebugLog.log(e.toString(), "playSound\nDealocating sound number"
						+ Integer.toString(sound));
			}
			// open
			try {
				if (LayoutMetrics.soundFiles[sound].endsWith(".amr"))
					currentMimeType = amrMimeType;
				else
					currentMimeType = midiMimeType;
				Object temp = new Object();
				InputStream is = temp.getClass().getResourceAsStream(
						LayoutMetrics.soundFiles[sound]);
				
				players[sound] = Manager.createPlayer(is, currentMimeType);
				players[sound].realize();
				setVolume(players[sound], volume);

			} catch (Exception e) {
				DebugLog.log(e.toString(), "playSound\nLoading file"
						+ LayoutMetrics.soundFiles[sound]);
			}
		}

		// try to loop the sound or play

		if (loop == false)
			loopCount = 1;
		else
			loopCount = -1;

		// If starting throws, including a NullPointerException on an empty slot, the player is
		// closed and rebuilt once, then started again; a second failure is only logged.
		try {

			players[sound].setLoopCount(loopCount);
			players[sound].start();
			players[sound].setMediaTime(-100);

		} catch (Exception e1) {
			// player broken -> reload and play

			try {

				if (players[sound] != null) {
					players[sound].close();
					
					players[sound] = null;
				}
			} catch (Exception e) {
				DebugLog.log(e.toString(), "playSound\nDealocating sound number"
						+ Integer.toString(sound));
			}
			// open
			try {
				if (LayoutMetrics.soundFiles[sound].endsWith(".amr"))
					currentMimeType = amrMimeType;
				else
					currentMimeType = midiMimeType;
				Object temp = new Object();
				InputStream is = temp.getClass().getResourceAsStream(
						LayoutMetrics.soundFiles[sound]);

				players[sound] = Manager.createPlayer(is, currentMimeType);
				players[sound].realize();
				setVolume(players[sound], volume);
				players[sound].setLoopCount(loopCount);
				players[sound].start();

			} catch (Exception e) {
				DebugLog.log(e.toString(), "playSound/nLoading file"
						+ LayoutMetrics.soundFiles[sound]);
			}

			e1.printStackTrace();
		}

	}

	public final void playBackground(int sound, boolean looping) {
		playSound(6, false, false);
	}

	public final void stopSound(int sound) {
		try {

			if (players[4].getState() == Player.STARTED) {
				players[4].stop();
			}

		} catch (Exception e) {
			DebugLog.log(e.toString(), "stopSound");
		}
	}

	public final void stopAllSounds() {
		// A null or failing slot throws into the empty catch, so the other slots are still
		// stopped.
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i].getState() == Player.STARTED) {
					players[i].stop();
				}
			} catch (Exception e) {
			}
		}
	}

	public final boolean isSoundPlaying(int sound) {

		boolean isPlaying = false;

		try {
			isPlaying = (players[4].getState() == Player.STARTED);

		} catch (Exception e) {

		}

		return isPlaying;

	}

	/**
	 * Returns silently when settings entry 4 or vibrationEnabled is false; setDisplay must run
	 * first, or an error line is printed instead.
	 */
	public static void vibrate(int milliseconds) {
		if (!GameState.settings[4]) {
			return;
		}
		if (!vibrationEnabled) {
			return;
		}
		if (display == null) {
			System.out.println("ERROR! Display must be set");
			return;
		}
		display.vibrate(milliseconds);
	}

	public static void setDisplay(Display d) {
		display = d;
	}

} // End of SoundPlayer class
