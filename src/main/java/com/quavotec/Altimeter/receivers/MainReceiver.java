/*
 * Starts BackgroundUpdaterService with its update action, both after the device finishes booting
 * and when the alarm that BackgroundUpdaterService schedules delivers ACTION_UPDATE_BACKGROUND
 * here; both branches do the same thing.
 */
package com.quavotec.Altimeter.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quavotec.Altimeter.services.BackgroundUpdaterService;

public class MainReceiver extends BroadcastReceiver {
    private static final String CLASSNAME = MainReceiver.class.getName();
    private static final long WAKELOCK_TIME = 5000;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock with a 5000 ms timeout keeps the CPU running briefly after onReceive
		// returns; the timeout releases it, since nothing else does.
		pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME).acquire(WAKELOCK_TIME);

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			BackgroundUpdaterService.startToUpdateBackground(context);
		} else if (BackgroundUpdaterService.ACTION_UPDATE_BACKGROUND.equals(intent.getAction())) {
			BackgroundUpdaterService.startToUpdateBackground(context);
		}
	}

}
