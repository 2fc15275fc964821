import com.joybits.demomaker.runtime.midp20.DemoMessage;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * MAIN MIDLET CLASS
 */

public class Mid extends MIDlet {

	public static boolean paused = true;

	public static boolean ready = false;

	public Mid() {
		GameCanvas canvas;

		// create canvas and set it to current view
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Guarded by paused because startApp and showNotify both call this on one resume, so the
	 * second call returns early. Without gameReady, paused stays true so a later call can try
	 * again.
	 */
	public synchronized void prepareToResume() {

		// if we get called twice on resume, make an ignore case
		if (!paused) {
			return;
		}

		// if app hasn't yet been initialized, then it should not be resumed
		if (!GameCanvas.gameReady)
			return;

		paused = false;

		if (GameState.screenState == 50) {
			Cursor.pendingState = 0;
		}

		// Sound 4 restarts looping and reloaded, only with settings[1] on, no compact layout, and
		// screen state neither 12 nor 10.
		if (GameState.settings[1]
				&& !GameState.compactLayout
				&& GameState.screenState != 12
				&& GameState.screenState != 10) {
			GameState.soundPlayer.playSound(4, true, true);
		}

	}

	public void startApp() {

		// ping the dm that we're back

		DemoMessage.startApp(this);

		// now ping the midlet
		prepareToResume();

	}

	// notify and pause are callbacks to catch the midlet being exited and
	// reentered by a 'non-interrupt'

	public void showNotify() {
		prepareToResume();
	}

	public boolean getPauseState() {
		return paused;
	}

	/**
	 * Mirrors prepareToResume and runs for both pauseApp and hideNotify. Clearing gameReady makes
	 * resume return early until the canvas sets it again.
	 */
	public synchronized void prepareToPause() {

		if (paused)
			return;

		paused = true;
		GameCanvas.gameReady = false;

		if (Cursor.active) {
			Cursor.reset();
		}
		// Stops the looping sound 4 started in prepareToResume.
		GameState.soundPlayer.stopSound(4);

		// leave screen state 50 and switch to state 10
		if (GameState.screenState == 50) {
			GameState.setState(10);
			Cursor.busy = false;
			Cursor.mode = 1;
			// With hints on, pendingState becomes 1; otherwise hints are switched on and
			// pendingState becomes 0.
			if (GameCanvas.hintsOn) {
				Cursor.pendingState = 1;
			} else {
				GameCanvas.hintsOn = true;
				Cursor.pendingState = 0;
			}
			GameState.selectedIndex = 1;

		}

	}

	public void pauseApp() {
		prepareToPause();
	}

	public void hideNotify() {
		prepareToPause();
	}

	public void destroyApp(boolean unconditional) {

	}

}
