/*
 * Gives both background services a partial wake lock held from onCreate until onDestroy, so the
 * CPU keeps running while the IntentService worker thread handles queued intents.
 */
package com.quavotec.Altimeter.services;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

public abstract class BaseIntentService extends IntentService {
	private static final String CLASSNAME = BaseIntentService.class.getName();

	private PowerManager.WakeLock mWakeLock;

	public BaseIntentService() {
		super(CLASSNAME);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
		mWakeLock.acquire();
	}
	
	@Override
	public void onDestroy() {
		// Releasing a lock that is no longer held throws, hence the isHeld check.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}
	
}
