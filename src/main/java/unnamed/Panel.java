/*
 * Base class for screens tied to a ScriptEngine. Subclasses supply update and paint, and setState
 * reports changes of the active flag through onActiveChanged before storing state and requesting
 * garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel {
	public ScriptEngine owner;
	boolean active;
	public int state;
	public boolean enabled = true;

	public Panel(ScriptEngine owner) {
		this.owner = owner;
	}

	public final void setState(boolean active, int state) {
		if (this.active != active) {
			this.active = active;
			onActiveChanged(active);
		}
		this.state = state;
		System.gc();
	}

	protected void onActiveChanged(boolean active) {
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	/**
	 * By default every level is accepted, and the painting hooks draw nothing and return false.
	 */
	public boolean accepts(int level) {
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
