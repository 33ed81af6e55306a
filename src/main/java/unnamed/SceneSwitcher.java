/*
 * Holds one child panel, built from state on activation (0 intro, 1 menu, 2 result), and forwards
 * update and paint to it; deactivation deactivates and drops the child, then requests garbage
 * collection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneSwitcher extends Panel {

	private Panel current;

	public SceneSwitcher(ScriptEngine owner) {
		super(owner);
	}

	public final void onActiveChanged(boolean enable) {
		if (enable) {
			switch (state) {
			case 0:
				current = new IntroScreen(this.owner);
			break;
			case 1:
				current = new MenuScreen(this.owner);
			break;
			case 2:
				current = new ResultScreen(this.owner);
			default:
			break;
			}
			current.onActiveChanged(true);
		} else {
			current.onActiveChanged(false);
			current = null;
			System.gc();
		}
	}

	public final void update() {
		if (current != null) {
			current.update();
		}
	}

	public final void paint(Graphics g) {
		if (current != null) {
			current.paint(g);
		}
	}

}
