/*
 * Base for text-entry screens. It owns the value string and an InputCanvas that edits it through
 * backspace and append, and it registers itself as the canvas's command listener. Subclasses
 * supply the title and the confirm action, and entering the screen sets the title with the queue
 * size, then clears the value.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Touchguard;

import javax.microedition.lcdui.Displayable;

/**
 * Screen for text input.
 */
public abstract class InputScreen extends Screen {
	protected final InputCanvas canvas;
	private String value = "";

	public InputScreen(Touchguard touchguard, boolean showContent, boolean asteriskAllowed) {
		super(touchguard);

		canvas = new InputCanvas(this, showContent, asteriskAllowed);
		canvas.setCommandListener(this);
	}

	public abstract String getTitle();
	public abstract void confirmed();

	public Displayable getDisplayable() {
		return canvas;
	}

	public void onEnter(int activeQueueSize, int queueSize) {
		onQueueSizeChange(activeQueueSize, queueSize);
		reset();
	}
	public void onLeave() {}

	public void onQueueSizeChange(int activeSize, int newSize) {
		canvas.setTitle(getTitle() + " (" + newSize + ")");
	}

	public void reset() {
		value = "";
	}

	public String getValue() {
		return value;
	}

	/**
	 * When the value is already empty this returns false and changes nothing, so "12" becomes "1",
	 * then "", and then stays "".
	 */
	public boolean backspace() {
		int length = value.length();
		if (length > 0) {
			value = value.substring(0, length - 1);
			return true;
		}
		return false;
	}

	public void append(char c) {
		value += c;
	}
}
