/*
 * Wraps the app's default SharedPreferences in one shared instance with typed getters and setters
 * for its keys. The private set helpers either commit one value at once and tell listeners about
 * that key, or, between beginTransaction and endTransaction, stage values in a Bundle. The get
 * helpers read staged values first while a transaction is open. endTransaction writes all staged
 * values in one commit, then notifies listeners once with every staged key.
 */
package com.quavotec.Altimeter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * This class helps simplifying work with preferences.
 * Set/get methods can be performed inside transaction.
 * To begin transaction invoke {@link com.quavotec.Altimeter.utils.Settings#beginTransaction()} method, to end - {@link com.quavotec.Altimeter.utils.Settings#endTransaction()}.
 * End transaction will apply all set methods.
 */
public class Settings {
	/**
	 * Callback for saved changes; keys holds the single key written by a direct set, or every key
	 * staged in a transaction.
	 */
	public static interface OnSettingsChangeListener {

		public void onSettingsChanged(Settings settings, String... keys);
	}

	public static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	public static final int MAX_BITMAP_SIZE = 10 * 1024 * 1024;
	public static final int WEIGHT_SYSTEM_METRIC = 0;
	public static final int WEIGHT_SYSTEM_IMPERIAL = 1;
	public static final int COORDINATES_FORMAT_NATIVE = 0;
	public static final int COORDINATES_FORMAT_MODERN = 1;
	private static Settings mInstance = null;
	private final SharedPreferences mPreferences;
	private final List<OnSettingsChangeListener> mOnSettingsChangeListeners = new ArrayList<>();
	/**
	 * Pending values while a transaction is open; null means setters write straight to
	 * preferences, which is what inTransaction tests.
	 */
	private Bundle mTransaction = null;
	public static final String PKEY_SYS_WEIGHT_SYSTEM = "sys.weight_system";
	public static final String PKEY_SYS_COORDINATES_FORMAT = "sys.coordinates_format";
	public static final String PKEY_LOCATION_LISTENER_MIN_TIME = "location_listener.min_time";
	/**
	 * Five minutes, that is 300,000 ms, used when no value is stored.
	 */
	public static final long PKEY_LOCATION_LISTENER_MIN_TIME_DEFAULT = DateUtils.MINUTE_IN_MILLIS * 5;
	public static final String PKEY_LOCATION_LISTENER_MIN_DISTANCE = "location_listener.min_distance";
	public static final int PKEY_LOCATION_LISTENER_MIN_DISTANCE_DEFAULT = 10;
	public static final String PKEY_DISPLAY_BACKGROUND_ID = "display.background_id";
	public static final String PKEY_DISPLAY_AUTO_UPDATE_BACKGROUND = "display.auto_update_background";
	public static final String PKEY_DISPLAY_SHOW_HINT_TO_OPEN_SETTINGS = "display.show_hint_to_open_settings";
	public static final String PKEY_SECURITY_UID = "security.uid";

	/**
	 * Preferences come from the application context, and the passed context itself is not kept.
	 */
	private Settings(Context context) { mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()); }

	/**
	 * Only the first call's context is used; later calls return the same instance whatever context
	 * they pass.
	 */
	public static Settings getInstance(Context context) {
		if (mInstance == null) mInstance = new Settings(context);
		return mInstance;
	}

	/**
	 * Returns this for chaining; the list allows duplicates, so a listener added twice is notified
	 * twice.
	 */
	public Settings addOnSettingsChangeListener(OnSettingsChangeListener listener) {
		mOnSettingsChangeListeners.add(listener);
		return this;
	}

	/**
	 * Removes one occurrence and returns false if the listener was not registered.
	 */
	public boolean removeOnSettingsChangeListener(OnSettingsChangeListener listener) { return mOnSettingsChangeListeners.remove(listener); }

	private void notifySettingsChanged(String ...keys) {
		for (OnSettingsChangeListener listener : mOnSettingsChangeListeners) listener.onSettingsChanged(this, keys);
	}

	/**
	 * Transactions do not nest: a second call keeps the existing Bundle, and one endTransaction
	 * then applies everything staged.
	 */
	public void beginTransaction() {
		if (mTransaction == null) mTransaction = new Bundle();
	}

	/**
	 * Does nothing when no transaction is open.
	 */
	public void endTransaction() {
		if (mTransaction != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// The Bundle overwrites a key set twice, so each key is written and reported once,
			// with its last value.
			String keys[] = mTransaction.keySet().toArray(new String[0]);
			for (String key : keys) {
				Object val = mTransaction.get(key);
				if (val instanceof Boolean) editor.putBoolean   (key, (Boolean)val);
				else if (val instanceof Float  ) editor.putFloat  (key, (Float  )val);
				else if (val instanceof Integer) editor.putInt    (key, (Integer)val);
				else if (val instanceof Long   ) editor.putLong   (key, (Long   )val);
				else if (val instanceof String ) editor.putString (key, (String )val);
			}
			// commit writes synchronously, so the values are stored before listeners run.
			editor.commit();
			// Cleared before notifying so that getters called from listeners read the committed
			// preferences rather than the Bundle.
			mTransaction = null;
			notifySettingsChanged(keys);
		}
	}

	/**
	 * Drops staged values without writing or notifying; does nothing outside a transaction.
	 */
	public void cancelTransaction() {
		if (mTransaction != null) {
			mTransaction.clear();
			mTransaction = null;
		}
	}

	public boolean inTransaction() { return mTransaction != null; }

	private void setString(String key, String val) {
		// Inside a transaction the value is only staged, and listeners hear nothing until
		// endTransaction.
		if (inTransaction()) mTransaction.putString(key, val);
		else {
			mPreferences.edit().putString(key, val).commit();
			notifySettingsChanged(key);
		}
	}

	private String getString(String key) {
		// The containsKey check lets keys not staged in the open transaction fall back to stored
		// preferences, which return null when absent.
		return inTransaction() && mTransaction.containsKey(key) ? mTransaction.getString(key) : mPreferences.getString(key, null);
	}

	private void setInt(String key, int val) {
		if (inTransaction()) mTransaction.putInt(key, val);
		else {
			mPreferences.edit().putInt(key, val).commit();
			notifySettingsChanged(key);
		}
	}

	/**
	 * Example: outside a transaction with nothing stored, getInt(k, 5) returns 5; after setInt(k,
	 * 7) inside a transaction it returns 7 before endTransaction, and 5 again if the transaction
	 * is cancelled.
	 */
	private int getInt(String key, int default_val) {
		return inTransaction() && mTransaction.containsKey(key) ? mTransaction.getInt(key, default_val) : mPreferences.getInt(key, default_val);
	}

	private int getInt(String key) { return getInt(key, 0); }

	private void setLong(String key, long val) {
		if (inTransaction()) mTransaction.putLong(key, val);
		else {
			mPreferences.edit().putLong(key, val).commit();
			notifySettingsChanged(key);
		}
	}

	private long getLong(String key, long default_val) {
		return inTransaction() && mTransaction.containsKey(key) ? mTransaction.getLong(key, default_val) : mPreferences.getLong(key, default_val);
	}

	private long getLong(String key) { return getLong(key, 0L); }

	private void setFloat(String key, float val) {
		if (inTransaction()) mTransaction.putFloat(key, val);
		else {
			mPreferences.edit().putFloat(key, val).commit();
			notifySettingsChanged(key);
		}
	}

	private float getFloat(String key, float default_val) {
		return inTransaction() && mTransaction.containsKey(key) ? mTransaction.getFloat(key, default_val) : mPreferences.getFloat(key, default_val);
	}

	private float getFloat(String key) { return getFloat(key, 0f); }

	private void setBoolean(String key, boolean val) {
		if (inTransaction()) mTransaction.putBoolean(key, val);
		else {
			mPreferences.edit().putBoolean(key, val).commit();
			notifySettingsChanged(key);
		}
	}

	private boolean getBoolean(String key, boolean default_val) {
		return inTransaction() && mTransaction.containsKey(key) ? mTransaction.getBoolean(key, default_val) : mPreferences.getBoolean(key, default_val);
	}

	private boolean getBoolean(String key) { return getBoolean(key, false); }

	/**
	 * If the stored value is null or empty, builds one from 127 seed bytes and stores it; inside a
	 * transaction the new id is only staged, so after a cancel the next call generates a different
	 * one.
	 */
	public char[] getUid() {
		String uid = getString(PKEY_SECURITY_UID);
		if (TextUtils.isEmpty(uid)) {
			uid = SimpleWeakEncryption.Base36.toBase36(SecureRandom.getSeed(127));
			setString(PKEY_SECURITY_UID, uid);
		}
		return uid.toCharArray();
	}

	public int getSysWeightSystem() { return getInt(PKEY_SYS_WEIGHT_SYSTEM, WEIGHT_SYSTEM_METRIC); }

	/**
	 * Values other than the two WEIGHT_SYSTEM constants are silently ignored; for example 2 leaves
	 * the stored value unchanged and notifies nobody.
	 */
	public void setSysWeightSystem(int sysWeightSystem) {
		switch (sysWeightSystem) {
			case WEIGHT_SYSTEM_METRIC:
			case WEIGHT_SYSTEM_IMPERIAL:
				setInt(PKEY_SYS_WEIGHT_SYSTEM, sysWeightSystem);
				break;
		}
	}

	/**
	 * Defaults to COORDINATES_FORMAT_MODERN (1) when unset, while the weight system defaults to
	 * metric (0).
	 */
	public int getCoordinatesFormat() { return getInt(PKEY_SYS_COORDINATES_FORMAT, COORDINATES_FORMAT_MODERN); }

	/**
	 * Like setSysWeightSystem, accepts only the two format constants and ignores anything else.
	 */
	public void setCoordinatesFormat(int coordinatesFormat) {
		switch (coordinatesFormat) {
			case COORDINATES_FORMAT_NATIVE:
			case COORDINATES_FORMAT_MODERN:
				setInt(PKEY_SYS_COORDINATES_FORMAT, coordinatesFormat);
				break;
		}
	}

	public long getLocationListenerMinTime() { return getLong(Settings.PKEY_LOCATION_LISTENER_MIN_TIME, Settings.PKEY_LOCATION_LISTENER_MIN_TIME_DEFAULT); }

	/**
	 * No range check here, unlike the weight and format setters; the value is stored as given.
	 */
	public void setLocationListenerMinTime(long val) { setLong(Settings.PKEY_LOCATION_LISTENER_MIN_TIME, val); }

	public int getLocationListenerMinDistance() { return getInt(Settings.PKEY_LOCATION_LISTENER_MIN_DISTANCE, Settings.PKEY_LOCATION_LISTENER_MIN_DISTANCE_DEFAULT); }

	public void setLocationListenerMinDistance(int val) { setInt(Settings.PKEY_LOCATION_LISTENER_MIN_DISTANCE, val); }

	public long getCurrentBackgroundId() { return getLong(PKEY_DISPLAY_BACKGROUND_ID, BackgroundsContract.ID_DEFAULT_BACKGROUND); }

	public void setCurrentBackgroundId(long backgroundId) { setLong(PKEY_DISPLAY_BACKGROUND_ID, backgroundId); }

	public boolean isAutoUpdateBackground() { return getBoolean(PKEY_DISPLAY_AUTO_UPDATE_BACKGROUND, false); }

	public void setAutoUpdateBackground(boolean val) { setBoolean(PKEY_DISPLAY_AUTO_UPDATE_BACKGROUND, val); }

	/**
	 * Defaults to true, so the hint shows until something stores false.
	 */
	public boolean isShowHintToOpenSettings() { return getBoolean(PKEY_DISPLAY_SHOW_HINT_TO_OPEN_SETTINGS, true); }

	public void setShowHintToOpenSettings(boolean val) { setBoolean(PKEY_DISPLAY_SHOW_HINT_TO_OPEN_SETTINGS, val); }
}
