/*
 * Holds only static helpers; toast shows a Toast from a string resource with the given duration.
 */
package com.quavotec.Altimeter.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short-hand for the dialogs and toasts shown all around the application.
 */
public class Dlg {
	private Dlg(){}

	public static void toast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
}
