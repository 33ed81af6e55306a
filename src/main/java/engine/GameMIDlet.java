package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The suite's MIDlet: creates the game canvas once, shows it and starts its loop thread.
 */
public class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause; only the first call creates the canvas and its
		// loop thread, and later calls just show it again.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
			return;
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	/** Public, and throwing nothing checked, because GameCanvas calls it when its loop ends. */
	public void destroyApp(boolean unconditional) {
	}
}
