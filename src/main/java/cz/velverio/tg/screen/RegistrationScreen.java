/*
 * Collects registration data as one string split by a star and shows it in clear text. Without a
 * star, confirming reports the expected format. Otherwise the parts before and after the first
 * star go to requestRegistration while the loading screen shows. Back exits the app.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Log;
import cz.velverio.tg.Touchguard;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Screen prompting for registration data.
 */
public class RegistrationScreen extends InputScreen {
	private final static Log log = new Log("RegistrationScreen");

	private final Command cmdOk = new Command("Ok", Command.OK, 0);
	private final Command cmdBack = new Command("Back", Command.BACK, 0);

	public RegistrationScreen(Touchguard tg) {
		super(tg, true, true);

		canvas.addCommand(cmdOk);
		canvas.addCommand(cmdBack);
		// The title is set once here, because this class's onQueueSizeChange only logs and never
		// sets it.
		canvas.setTitle(getTitle());
	}

	public void commandAction(Command c, Displayable d) {
		log.t("-- commandAction(...) --");

		if(c.equals(cmdOk)) {
			confirmed();
		} else if(c.equals(cmdBack)) {
			touchguard.destroyApp(false);
		}
	}

	public void confirmed() {
		int asteriskPos = getValue().indexOf('*');
		if(asteriskPos == -1) {
			touchguard.errorOccurred("Zadejte údaje ve formátu X*YYYYYYYY");
		} else {
			touchguard.showLoading();
			touchguard.getImmediateService().requestRegistration(getValue().substring(0, asteriskPos), getValue().substring(asteriskPos+1));
		}
	}

	public void onQueueSizeChange(int activeSize, int newSize) {
		log.d("Ignoring queue size change");
	}

	public void registrationSucceeded() {
		reset();
	}

	public String getTitle() {
		return "Registrace";
	}
}
