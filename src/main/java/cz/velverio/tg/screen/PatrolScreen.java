/*
 * Shows the patrol view on a PatrolCanvas: a status bar with the patrolman name and queue size,
 * the last tag id, and a word-wrapped message. The patrol event methods set that message, and each
 * setter repaints. paint reads the canvas alarm state to choose the background. A completed long
 * press calls userAlarm, which plays the alarm sound and hands an "alarm" Uploadable to
 * touchguard. Depending on a setting, logout either asks for the stored PIN or goes straight
 * through.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Log;
import cz.velverio.tg.SoundPlayer;
import cz.velverio.tg.Theme;
import cz.velverio.tg.Touchguard;
import cz.velverio.tg.storage.CheckpointStorage;
import cz.velverio.tg.storage.SettingsStorage;
import cz.velverio.tg.storage.Uploadable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen used as target for patrol actions.
 * Detects when alarm button is pressed and executes alarm.
 */
public class PatrolScreen extends Screen {
	private static final Log log = new Log("PatrolScreen");

	private final PatrolCanvas canvas = new PatrolCanvas(this);

	private final Command cmdLogout = new Command("Odhlásit", Command.BACK, 0);
	private final Command cmdReload = new Command("Obnovit", Command.SCREEN, 1);

	private String patrolmanName;
	private String lastTagId;
	private String text;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int queueSize;

	public PatrolScreen(Touchguard touchguard) {
		super(touchguard);

		canvas.addCommand(cmdLogout);
		canvas.addCommand(cmdReload);
		canvas.setCommandListener(this);
	}

	public Displayable getDisplayable() {
		return canvas;
	}

	public void onEnter(int activeQueueSize, int queueSize) {
		patrolmanName = SettingsStorage.getPatrolmanName();
		// The message is cleared on each entry so that text from an earlier visit does not
		// reappear.
		text = "";
		this.queueSize = queueSize;
	}

	public void onLeave() {}

	public void commandAction(Command c, Displayable d) {
		log.t("-- commandAction(...) --");

		if (c.equals(cmdLogout)) {
			if (SettingsStorage.getRequirePinOnLogout()) {
				touchguard.showPinForLogout(SettingsStorage.getPatrolmanPin());
			} else {
				touchguard.logout();
			}
		} else if (c.equals(cmdReload)) {
			touchguard.showLoading();
			touchguard.getImmediateService().refreshAllData();
		}
	}

	public void paint(Graphics g) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		if (canvas.isPreparingAlarm()) {
			if (canvas.isFinishedAlarm()) {
				g.setColor(Theme.COLOR_BG_ALARM_FINISHED);
			} else {
				g.setColor(Theme.COLOR_BG_ALARM_PREPARING);
			}
		} else {
			g.setColor(Theme.COLOR_BG);
		}
		g.fillRect(0,0,w,h);

		int statusBg;
		// The status bar is grey when no checkpoints are stored and green otherwise.
		if (CheckpointStorage.getCheckpointCount() == 0) {
			statusBg = Theme.COLOR_STATUSBAR_BG;
		} else {
			statusBg = Theme.COLOR_STATUSBAR_BG_ACTIVE;
		}

		g.setColor(statusBg);
		g.fillRect(0,0,w,font.getHeight());
		drawShadowText(patrolmanName, g, 0, 0, Graphics.TOP | Graphics.LEFT);

		String queueStr = "(" + queueSize + ")";
		g.setColor(statusBg);
		// The count's area is filled again, from two pixels left of its text width to the right
		// edge, so a long name drawn there does not show through the count.
		g.fillRect(w-font.stringWidth(queueStr)-2,0,w,font.getHeight());
		drawShadowText(queueStr, g, w, 0, Graphics.TOP | Graphics.RIGHT);

		g.setColor(Theme.COLOR_TEXT);
		if(lastTagId != null) {
			g.drawString(lastTagId, 0, font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		// Message lines start below the status bar, and one line lower when a tag id is shown.
		int curLine = (lastTagId != null) ? 2 : 1;

		int curStart = 0;
		int curEnd;
		int newEnd;
		String curText;
		String newText;
		// Greedy word wrap: a line grows by whole words while it still fits the width, is then
		// drawn, and the next line starts after the ending space. For "aa bb cc", when "aa bb"
		// fits but "aa bb cc" does not, "aa bb" is drawn and then "cc". A single word wider than
		// the screen is still drawn whole on its own line.
		while (curStart < text.length()) {
			curEnd = nextWord(curStart);
			newEnd = curEnd;
			curText = text.substring(curStart, newEnd);

			newText = curText;
			while (font.stringWidth(newText) <= w) {
				curText = newText;
				curEnd = newEnd;
				if(newEnd == text.length()) break;

				newEnd = nextWord(curEnd + 1);
				newText = text.substring(curStart, newEnd);
			}

			g.drawString(curText, 0, font.getHeight() * curLine++, Graphics.TOP | Graphics.LEFT);
			curStart = curEnd + 1;
		}
	}

	/**
	 * Gives the index of the next space at or after start, or the text length when none remains,
	 * so each substring ends at a word boundary.
	 */
	private int nextWord(int start) {
		int end = text.indexOf(' ', start);
		if (end == -1) {
			end = text.length();
		}
		return end;
	}

	public void keyReleased(int keyCode) {
		if (log.traceEnabled()) {
			log.t("-- keyReleased(" + keyCode + ") --");
		}
	}

	public void errorOccurred(String description) {
		setText(description);
	}

	public void patrolStarted(String patrolName) {
		setText("Pochůzka \"" + patrolName + "\" byla zahájena.");
	}

	public void patrolChecked() {
		setText("Kontrolní bod byl navštíven.");
	}

	public void patrolEnded() {
		setText("Pochůzka byla ukončena.");
	}

	public void notStartingCheckpoint() {
		SoundPlayer.ERROR.play();
		setText("Tímto kontrolním bodem nezačíná žádná pochůzka.");
	}

	public void unknownCheckpoint() {
		SoundPlayer.ERROR.play();
		setText("Neznámý kontrolní bod.");
	}

	public void multipleStartingTags() {
		SoundPlayer.ERROR.play();
		setText("Tento bod spouští více různých pochůzek.");
	}

	/**
	 * Draws the text first in the shadow colour, two pixels right and down, then in the text
	 * colour at the given point.
	 */
	private void drawShadowText(String text, Graphics g, int w, int h, int anchor) {
		g.setColor(Theme.COLOR_TEXT_SHADOW);
		g.drawString(text, w+2, h+2, anchor);
		g.setColor(Theme.COLOR_TEXT);
		g.drawString(text, w, h, anchor);
	}

	private void setText(String text) {
		this.text = text;
		canvas.repaint();
	}

	public void setLastTagId(String lastTagId) {
		this.lastTagId = lastTagId;
		canvas.repaint();
	}

	public void onQueueSizeChange(int activeSize, int newSize) {
		queueSize = newSize;
		canvas.repaint();
	}

	void userAlarm() {
		SoundPlayer.ALARM.play();

		// Only the type field is set before the uploadable goes to touchguard.
		Uploadable uploadable = new Uploadable();
		uploadable.type = "alarm";
		touchguard.addUploadable(uploadable);
	}
}
