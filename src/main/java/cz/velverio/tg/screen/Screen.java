/*
 * Base type of every screen: each exposes its Displayable, hooks for entering and leaving, and
 * queue size updates, and it handles its own commands as a CommandListener.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Touchguard;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Parent of all screens. Declares basic screen operations.
 */
public abstract class Screen implements CommandListener {
	protected final Touchguard touchguard;

	protected Screen(Touchguard touchguard) {
		this.touchguard = touchguard;
	}

	public abstract Displayable getDisplayable();

	public abstract void onEnter(int activeSize, int newSize);
	public abstract void onLeave();

	public abstract void onQueueSizeChange(int activeSize, int newSize);
}
