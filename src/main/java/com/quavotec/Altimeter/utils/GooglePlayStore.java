package com.quavotec.Altimeter.utils;

import android.content.Context;

/**
 * Google Play helpers. The public license key is stored encrypted with a password derived from the app signature.
 */
public class GooglePlayStore {
	/**
	 * Decrypted at runtime by getPublicLicenseKey with a password derived from the app signature.
	 */
	private static final char ENCRYPTED_LICENSE_KEY[] = "ENCRYPTED_LICENSE_KEY_PLACEHOLDER".toCharArray();

	private GooglePlayStore(){}

	public static String getPublicLicenseKey(Context context) {
		// The password is the base-36 form of the signature returned by
		// Utils.Security.getSignature.
		char pwd[] = SimpleWeakEncryption.Base36.toBase36(Utils.Security.getSignature(context)).toCharArray();
		return SimpleWeakEncryption.decrypt(pwd, null, new String(ENCRYPTED_LICENSE_KEY));
	}

	public static String getSkuForBackground(long background_id) {
		String sku = Sys.FILE_BACKGROUNDS_PREFIX;
		// An id of -2 gives "background_custom". Any other id is appended as is, e.g. 7 gives
		// "background_7".
		if (background_id == -2L) {
			sku = sku + "custom";
		} else {
			sku = sku + background_id;
		}
		return sku;
	}
}
