/*
 * Lets the user pick a patrolman from an implicit list that is rebuilt from PatrolmanStorage on
 * every entry. Choosing an item, through either the select command or the login command, opens the
 * PIN prompt for that patrolman. Reload shows the loading screen and asks the immediate service to
 * refresh all data, exit opens the exit-code prompt, and the list title carries the queue size.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Log;
import cz.velverio.tg.Touchguard;
import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.PatrolmanStorage;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Screen containing list of patrolmen.
 */
public class LoginScreen extends Screen {
	private static final Log log = new Log("LoginScreen");
	private static final String TITLE = "Přihlášení";

	private final List list = new List(TITLE, List.IMPLICIT);

	private final Command cmdLogin = new Command("Přihlásit", Command.SCREEN, 0);
	private final Command cmdDefaultLogin = new Command("Přihlásit prostředním tlačítkem", Command.ITEM, 0);
	private final Command cmdReload = new Command("Obnovit", Command.SCREEN, 1);
	private final Command cmdExit = new Command("Ukončit", Command.SCREEN, 2);

	/**
	 * Kept in the same order as the list items, so a selected list index maps straight to the
	 * patrolman at that index.
	 */
	private Patrolman[] patrolmanArray;

	public LoginScreen(Touchguard touchguard) {
		super(touchguard);

		list.addCommand(cmdLogin);
		list.addCommand(cmdReload);
		list.addCommand(cmdExit);
		// As the select command, this fires when a list item itself is activated, so choosing a
		// name works like the login command.
		list.setSelectCommand(cmdDefaultLogin);
		list.setCommandListener(this);
	}

	public Displayable getDisplayable() {
		return list;
	}

	public void onEnter(int activeQueueSize, int queueSize) {
		updateList(PatrolmanStorage.getPatrolmanArray());
		onQueueSizeChange(activeQueueSize, queueSize);
	}

	private void updateList(Patrolman[] newValue) {
		patrolmanArray = newValue;
		list.deleteAll();

		for (int i = 0; i < patrolmanArray.length; i++) {
			list.append(patrolmanArray[i].name, null);
		}
	}

	public void onLeave() {}

	public void commandAction(Command c, Displayable d) {
		log.t("-- commandAction(...) --");

		if (c.equals(cmdLogin) || c.equals(cmdDefaultLogin)) {
			// getSelectedIndex returns -1 when the list is empty; then there is nobody to log in.
			final int index = list.getSelectedIndex();
			if (index >= 0) {
				touchguard.showPinForLogin(patrolmanArray[index]);
			}
		} else if (c.equals(cmdReload)) {
			touchguard.showLoading();
			touchguard.getImmediateService().refreshAllData();
		} else if (c.equals(cmdExit)) {
			touchguard.showExitPin();
		}
	}

	public void onQueueSizeChange(int activeSize, int newSize) {
		list.setTitle(TITLE + " (" + newSize + ")");
	}
}
