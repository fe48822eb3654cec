/*
 * Hands out sequential int ids from one static counter, starting at zero.
 */
package com.quavotec.Altimeter.utils;

public class Loaders {
	private static int mId = 0;

	private Loaders() {}

	public static int genId() {
		return mId++;
	}
}
