/*
 * Guards leaving the application behind a code prompt. The inherited input canvas collects masked
 * digits, and either the exit command or the canvas enter key calls confirmed. confirmed compares
 * the entry with a fixed ten-digit string and then either reports an error or destroys the app.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Log;
import cz.velverio.tg.Touchguard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Screen displaying PIN code prompt, but it always expects PIN
 * consisting of ten digits in a row (0123456789).
 */
public class ExitPinScreen extends InputScreen {
	private static final Log log = new Log("ExitPinScreen");

	private final Command cmdExit = new Command("Ukončit", Command.OK, 0);
	private final Command cmdCancel = new Command("Zrušit", Command.BACK, 0);

	public ExitPinScreen(Touchguard touchguard) {
		super(touchguard, false, false);

		canvas.addCommand(cmdExit);
		canvas.addCommand(cmdCancel);
	}

	public void confirmed() {
		if (!getValue().equals("0123456789")) {
			// The entry is cleared on both outcomes, so a failed attempt starts again from empty.
			reset();
			touchguard.errorOccurred("Špatný kód");
		} else {
			reset();
			touchguard.destroyApp(false);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c.equals(cmdExit)) {
			confirmed();
		} else if (c.equals(cmdCancel)) {
			// Cancel clears the typed digits before returning to the login list.
			reset();
			touchguard.showLogin();
		}
	}

	public String getTitle() {
		return "Zadejte bezpečnostní kód";
	}
}
