/*
 * Holds app-wide constants; the action and extra names take the class's fully qualified name as a
 * prefix so they stay distinct.
 */
package com.quavotec.Altimeter.utils;

/**
 * Contains utility constants that are used all around the application.
 */
public class Sys {
	private static final String CLASSNAME = Sys.class.getName();
	public static final String DIR_BACKGROUNDS = "backgrounds";
	public static final String FILE_BACKGROUNDS_PREFIX = "background_";
	public static final String ACTION_UPDATE_BACKGROUND = CLASSNAME + ".update_background";
	public static final String EXTRA_BACKGROUND_ID = CLASSNAME + ".background_id";
	public static final int NOTIFICATION_ID_GENERATING_BACKGROUND = 0;
	private final boolean mDebugMode = false;

	private Sys(){}

	/**
	 * Reads the flag through a new instance on each call; it is always false.
	 */
	public static boolean isDebugMode() { return new Sys().mDebugMode; }
}
