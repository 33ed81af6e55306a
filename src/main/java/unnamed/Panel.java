package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens driven by a ScriptEngine; subclasses supply update and paint.
 */
public abstract class Panel {
	public ScriptEngine owner;
	boolean active;
	public int state;
	public boolean enabled = true;

	public Panel(ScriptEngine g1) {
		this.owner = g1;
	}

	/**
	 * The activation hook fires only when the active flag actually changes; the state value is
	 * always stored.
	 */
	public final void setState(boolean a, int b) {
		if (this.active != a) {
			this.active = a;
			onActiveChanged(a);
		}
		this.state = b;
		System.gc();
	}

	protected void onActiveChanged(boolean a) {
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	public boolean accepts(int a) {
		return true;
	}

	public boolean paintLevel(Graphics g, int level) {
		return false;
	}

	public boolean paintRow(Graphics g, int level, Object item, int row, int x, int y) {
		return false;
	}

	public void decorateRow(Graphics g, int level, Object item, int row, int x, int y) {

	}

}
