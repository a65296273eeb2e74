/*
 * Detects a long press of either of two alarm keys. Pressing one records the press time, repaints,
 * and schedules a one-shot repaint after Config.ALARM_KEY_THRESHOLD. Releasing that key calls
 * PatrolScreen.userAlarm only if it was held at least that long. PatrolScreen.paint reads the
 * stored press times through isPreparingAlarm and isFinishedAlarm to choose the background colour.
 */
package cz.velverio.tg.screen;

import cz.velverio.tg.Config;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen used as target for patrol actions.
 * Detects alarm button presses and executes alarm.
 */
public class PatrolCanvas extends Canvas {
	private static final int LEFT_ALARM_KEY = -95;
	private static final int RIGHT_ALARM_KEY = -103;

	private final PatrolScreen patrolScreen;
	private final Timer alarmTimer = new Timer();

	private Date leftAlarmPressed;
	private Date rightAlarmPressed;

	PatrolCanvas(PatrolScreen patrolScreen) {
		super();

		this.patrolScreen = patrolScreen;
	}

	protected void paint(Graphics g) {
		patrolScreen.paint(g);
	}

	public boolean isPreparingAlarm() {
		return leftAlarmPressed != null || rightAlarmPressed != null;
	}

	public boolean isFinishedAlarm() {
		if (!isPreparingAlarm()) return false;

		long now = new Date().getTime();
		return isAlarmApplicable(now, leftAlarmPressed) || isAlarmApplicable(now, rightAlarmPressed);
	}

	private boolean isAlarmApplicable(long now, Date pressed) {
		if (pressed == null) {
			return false;
		}
		return (now - pressed.getTime()) >= Config.ALARM_KEY_THRESHOLD;
	}

	/**
	 * The delayed repaint lets the background change to the finished colour while the key is still
	 * held, since no key event arrives at that moment.
	 */
	private void scheduleTimer() {
		alarmTimer.schedule(new TimerTask() {
			public void run() {
				repaint();
			}
		}, Config.ALARM_KEY_THRESHOLD);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == LEFT_ALARM_KEY) {
			leftAlarmPressed = new Date();
			scheduleTimer();
			repaint();
		} else if (keyCode == RIGHT_ALARM_KEY) {
			rightAlarmPressed = new Date();
			scheduleTimer();
			repaint();
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == LEFT_ALARM_KEY || keyCode == RIGHT_ALARM_KEY) {
			long now = new Date().getTime();

			if (keyCode == LEFT_ALARM_KEY) {
				if (isAlarmApplicable(now, leftAlarmPressed)) {
					patrolScreen.userAlarm();
					// Clearing the other key's press time means holding both keys and then
					// releasing them raises only one alarm.
					rightAlarmPressed = null;
				}
				leftAlarmPressed = null;
			} else if (keyCode == RIGHT_ALARM_KEY) {
				if (isAlarmApplicable(now, rightAlarmPressed)) {
					patrolScreen.userAlarm();
					leftAlarmPressed = null;
				}
				rightAlarmPressed = null;
			}

			repaint();
		}
	}
}
