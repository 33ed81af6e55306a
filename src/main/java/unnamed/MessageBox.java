package unnamed;

import java.util.Vector;

/**
 * A modal message: open is true while the box is on screen, so isClosed() returns false during
 * that time.
 */
public final class MessageBox {
	public ScriptEngine screen;
	boolean open;
	public int posX, posY;
	String text, optionsText;
	Vector options = new Vector();
	int selected, scrollIndex;
	int charCount;
	boolean centered, revealing;
	int ticks, autoCloseTicks, width, height;

	public MessageBox(ScriptEngine screen) {
		this.screen = screen;
	}

	public final boolean isClosed() {
		if (!this.open) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored while a message is already showing. A null title is skipped, but a null message
	 * throws.
	 */
	public final void show(String title, String message, String options, boolean centered) {
		if (this.open) {
			return;
		}
		this.screen.blackCount++;
		this.screen.blackTotal++;
		StringBuffer buffer = new StringBuffer();
		if (title != null) {
			buffer.append('(').append(title).append('\uff1a').append(')');
		}
		if (message.length() > 0) {
			buffer.append(message);
		}
		this.text = buffer.toString();
		this.optionsText = options;
		this.centered = centered;
		this.revealing = true;
		this.open = true;
		this.autoCloseTicks = 0;
		this.charCount = 0;
		this.scrollIndex = 0;
		if (centered) {
			// A centered box fits one line of the text, title included, and shows all its
			// characters at once; otherwise a two-line box sits at the bottom.
			this.width = Utils.getStringWidth(this.text) + 4;
			this.height = Config.fontHeight + 2;
			this.posX = (Config.screenWidth - this.width) / 2;
			this.posY = (Config.screenHeight - this.height) / 2;
			this.charCount = this.text.length();
		} else {
			this.width = Config.screenWidth - 8;
			this.height = Config.fontHeight << 1;
			this.posX = 4;
			this.posY = Config.screenHeight - this.height - 4;
		}
		if (options != null) {
			this.selected = 0;
			this.options.removeAllElements();
			int start = 0;
			// Options are separated by '|'
			for (int idx = 0; idx < options.length(); ++idx) {
				if (options.charAt(idx) == '|') {
					this.options.addElement(options.substring(start, idx));
					start = idx + 1;
				}
			}
			// The text after the last '|' is always added, so "a||b" gives three options including
			// an empty one, and "" gives one empty option.
			this.options.addElement(options.substring(start, options.length()));
		}
	}

}
