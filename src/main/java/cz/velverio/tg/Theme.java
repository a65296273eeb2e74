/*
 * Static int color constants for text and its shadow, the status bar in normal and active states,
 * the background and two alarm backgrounds.
 */
package cz.velverio.tg;

public class Theme {
    public static final int COLOR_TEXT = 0xffffff;
    public static final int COLOR_STATUSBAR_BG = 0x646464;
    public static final int COLOR_STATUSBAR_BG_ACTIVE = 0x006600;
    public static final int COLOR_TEXT_SHADOW = 0x000000;
    public static final int COLOR_BG = 0x000000;

    public static final int COLOR_BG_ALARM_FINISHED = 0x880000;
    public static final int COLOR_BG_ALARM_PREPARING = 0x440000;
}
