/*
 * Checks a typed PIN in one of two flows. initializeForLogin stores a patrolman with its pin and
 * shows the login command. initializeForLogout stores a given pin with no patrolman and shows the
 * logout command. A non-null currentPatrolman marks the login flow, which decides where success
 * and cancel lead.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Log;
import cz.velverio.tg.Touchguard;
import cz.velverio.tg.storage.Patrolman;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Screen displaying a PIN code prompt.
 */
public class PinScreen extends InputScreen {
	private static final Log log = new Log("PinScreen");

	private final Command cmdLogin = new Command("Přihlásit", Command.OK, 0);
	private final Command cmdLogout = new Command("Odhlásit", Command.OK, 0);

	private final Command cmdCancel = new Command("Zrušit", Command.BACK, 0);

	private Patrolman currentPatrolman;
	private String pin;

	public PinScreen(Touchguard touchguard) {
		super(touchguard, false, false);

		canvas.addCommand(cmdCancel);
	}

	public void initializeForLogin(Patrolman patrolman) {
		this.currentPatrolman = patrolman;
		this.pin = currentPatrolman.pin;

		canvas.addCommand(cmdLogin);
		// Adding one command and removing the other leaves just one confirm command on the canvas
		// when the screen is reused for the other flow.
		canvas.removeCommand(cmdLogout);
	}

	public void initializeForLogout(String pin) {
		this.currentPatrolman = null;
		this.pin = pin;

		canvas.addCommand(cmdLogout);
		canvas.removeCommand(cmdLogin);
	}

	private boolean isLogin() {
		return this.currentPatrolman != null;
	}

	public Patrolman getCurrentPatrolman() {
		return this.currentPatrolman;
	}

	private void success() {
		if(isLogin()) {
			touchguard.doLogin(currentPatrolman);
		} else {
			touchguard.logout();
		}
	}

	private void back() {
		if(isLogin()) {
			touchguard.showLogin();
		} else {
			touchguard.showPatrol();
		}
	}

	public void confirmed() {
		// Before either initialize method runs, pin is null and every entry is rejected.
		if (!getValue().equals(this.pin)) {
			reset();
			touchguard.errorOccurred("Špatný PIN");
		} else {
			reset();
			success();
		}
	}

	public void commandAction(Command c, Displayable d) {
		log.t("-- commandAction(...) --");

		if (c.equals(cmdLogin) || c.equals(cmdLogout)) {
			confirmed();
		} else if (c.equals(cmdCancel)) {
			reset();
			back();
		}
	}

	public String getTitle() {
		return "Zadejte PIN nebo přiložte kartu";
	}
}
