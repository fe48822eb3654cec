/*
 * Keeps a purchased, time-scheduled background current while automatic updating is on.
 * ACTION_SETUP_ALARMS schedules one RTC_WAKEUP alarm for the next start time of a purchased
 * background; the alarm broadcasts ACTION_UPDATE_BACKGROUND to MainReceiver, which starts this
 * service again with the update action. An update picks at random among the other purchased
 * backgrounds whose daily window contains the current time, stores the pick in Settings,
 * broadcasts it locally and always reschedules the alarm. mSettings is set in onCreate before any
 * intent is handled and is shared by both actions.
 */
package com.quavotec.Altimeter.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.receivers.MainReceiver;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class BackgroundUpdaterService extends BaseIntentService {
	private static final String CLASSNAME = BackgroundUpdaterService.class.getName();

	public static final String ACTION_SETUP_ALARMS = CLASSNAME + ".setup_alarms";
	public static final String ACTION_UPDATE_BACKGROUND = CLASSNAME + ".update_background";

	private Settings mSettings;

	public static void startToSetupAlarms(Context context) {
		context.startService(new Intent(ACTION_SETUP_ALARMS, null, context, BackgroundUpdaterService.class));
	}

	public static void startToUpdateBackground(Context context) {
		context.startService(new Intent(ACTION_UPDATE_BACKGROUND, null, context, BackgroundUpdaterService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mSettings = Settings.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (ACTION_SETUP_ALARMS.equals(intent.getAction())) {
				setupAlarms();
			} else if (ACTION_UPDATE_BACKGROUND.equals(intent.getAction())) {
				updateBackground();
			}
		}
	}

	private void setupAlarms() {
		// Request code 0 and the same intent give every call the same alarm target, so cancel or
		// set below replaces whatever alarm an earlier call scheduled.
		Intent intentReceiver = new Intent(ACTION_UPDATE_BACKGROUND, null, this, MainReceiver.class);
		PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(this, 0, intentReceiver, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Turning automatic updating off cancels the pending alarm; turning it on again needs
		// another call here.
		if (!mSettings.isAutoUpdateBackground()) {
			alarmManager.cancel(pendingIntentAlarm);
		} else {
			Cursor cursor = getContentResolver().query(BackgroundsContract.getVirtualContentUri(this), null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// Starting times of purchased backgrounds for today and the following day
						List<Long> triggeringTimes = new ArrayList<Long>();
						// virtual_starting_time is a millisecond offset from the start of the day,
						// added to today's midnight.
						int columnId_starting_time = cursor.getColumnIndex("virtual_starting_time");
						int columnId_purchased = cursor.getColumnIndex("purchased");
						do {
							if (cursor.getInt(columnId_purchased) == 1) {
								Calendar calendarTriggeringTime = Utils.Date.getBeginTimeOfToday();
								calendarTriggeringTime.add(Calendar.MILLISECOND, (int) cursor.getLong(columnId_starting_time));
								triggeringTimes.add(calendarTriggeringTime.getTimeInMillis());

								// Adding one DAY_OF_WEEK moves the time one day forward, so each
								// purchased background gives today's and tomorrow's start.
								// Example: with a single 07:00 start, at 09:00 today's time has
								// passed and the alarm is set for 07:00 tomorrow.
								calendarTriggeringTime.add(Calendar.DAY_OF_WEEK, 1);
								triggeringTimes.add(calendarTriggeringTime.getTimeInMillis());
							}
						} while (cursor.moveToNext());

						// After sorting, the first time not earlier than now is the nearest
						// upcoming start, and only that one alarm is set.
						Collections.sort(triggeringTimes);
						long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
						for (Long timeInMillis: triggeringTimes) {
							if (timeInMillis >= currentTimeInMillis) {
								alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntentAlarm);
								break;
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
	}

	private void updateBackground() {
		// With automatic updating off, nothing is changed and the alarm is not rescheduled.
		if (mSettings.isAutoUpdateBackground()) {
			long currentBackgroundId = mSettings.getCurrentBackgroundId();
			Cursor cursor = getContentResolver().query(BackgroundsContract.getVirtualContentUri(this), null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					List<Long> candidates = new ArrayList<Long>();
					int columnId_background_id = cursor.getColumnIndex("background_id");
					int columnId_starting_time = cursor.getColumnIndex("virtual_starting_time");
					int columnId_duration = cursor.getColumnIndex("virtual_duration");
					int columnId_purchased = cursor.getColumnIndex("purchased");

					long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
					long beginTimeOfToday = Utils.Date.getBeginTimeOfToday().getTimeInMillis();
					// Yesterday's window catches ranges that cross midnight. Example: a 22:00
					// start lasting 4 hours still matches at 01:00 through yesterday's 22:00 to
					// 02:00.
					long beginTimeOfYesterday = beginTimeOfToday - DateUtils.DAY_IN_MILLIS;
					do {
						if (cursor.getInt(columnId_purchased) == 1) {
							long backgroundId = cursor.getLong(columnId_background_id);
							// The current background is skipped, so a pick always changes the
							// background; if only the current window is active, nothing changes.
							if (backgroundId != currentBackgroundId) {
								long startingTime = cursor.getLong(columnId_starting_time);
								long duration = cursor.getLong(columnId_duration);
								// The window is inclusive at both ends and lasts duration ms from
								// today's start time, or from yesterday's when it runs past midnight.
								if ((beginTimeOfToday + startingTime <= currentTimeInMillis && currentTimeInMillis <= beginTimeOfToday + startingTime + duration)
										|| (beginTimeOfYesterday + startingTime <= currentTimeInMillis && currentTimeInMillis <= beginTimeOfYesterday + startingTime + duration)) {
									candidates.add(backgroundId);
								}
							}
						}
					} while (cursor.moveToNext());

					if (!candidates.isEmpty()) {
						// The mask turns the signed seed byte into 0 to 255, which keeps the index
						// non-negative. Example: byte 200 with 3 candidates gives index 2.
						int index = (SecureRandom.getSeed(1)[0] & 0xFF) % candidates.size();
						mSettings.setCurrentBackgroundId(candidates.get(index));
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Sys.ACTION_UPDATE_BACKGROUND));
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// Rescheduling sits in finally so the next alarm is set even when there are no
				// candidates or the query fails.
				setupAlarms();
			}
		}
	}

}
