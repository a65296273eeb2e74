/*
 * Draws and edits the value held by an InputScreen, which this canvas only reads and never stores
 * itself. Each key press removes the last character, confirms the screen, or appends a digit, or a
 * star when allowed. paint centres the current value, either as typed or masked.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Theme;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas bound to a user input.
 */
public class InputCanvas extends Canvas {

	private static final int BACKSPACE_KEY = -8;
	private static final int ENTER_KEY = -5;

	private final InputScreen inputScreen;
	private final boolean showContent;
	private final boolean asteriskAllowed;

	public InputCanvas(InputScreen inputScreen, boolean showContent, boolean asteriskAllowed) {
		this.inputScreen = inputScreen;
		this.showContent = showContent;
		this.asteriskAllowed = asteriskAllowed;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		g.setColor(Theme.COLOR_BG);
		g.fillRect(0,0,w,h);

		g.setColor(Theme.COLOR_TEXT);
		if(showContent) {
			g.drawString(inputScreen.getValue(), w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
		} else {
			g.drawString(obfuscateString(inputScreen.getValue()), w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Returns one '*' per character, so the length of a PIN stays visible but its digits do not;
	 * an empty value gives an empty string.
	 */
	private String obfuscateString(String src) {
		int len = src.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == BACKSPACE_KEY) {
			inputScreen.backspace();
			// Repainting after each edit keeps the drawn value in step with the screen's value,
			// because paint reads it fresh every time.
			repaint();
		} else if (keyCode == ENTER_KEY) {
			inputScreen.confirmed();
		} else {
			// Only the digit keys are accepted, whose key codes are the characters '0' to '9'; the
			// star key passes only when asterisks are allowed.
			if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || (asteriskAllowed && keyCode == KEY_STAR)) {
				inputScreen.append((char) keyCode);
				repaint();
			}
		}
	}
}
