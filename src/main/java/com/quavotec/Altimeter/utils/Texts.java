package com.quavotec.Altimeter.utils;

/**
 * This class contains some utility methods for working with strings
 */
public class Texts {
	/** Degrees symbol */
	public static final char SYMBOL_DEGREE = (char) 0x00b0;
	/** Plain text mime type */
	public static final String MIME_TEXT_PLAIN = "text/plain";
	/** Image mime type */
	public static final String MIME_IMAGE = "image/*";

	/**
	 * Returns formatted coordinates in decimal degrees
	 * @param coordinates - coordinates in decimal degrees
	 * @return formatted coordinates in decimal degrees
	 */
	public static final String formatCoordinatesInDecimalDegrees(double coordinates) {
		// Uses five decimals and the default locale's separator, e.g. 12.3456789 gives
		// "+12.34568°".
		return String.format("+%.5f%s", coordinates, SYMBOL_DEGREE);
	}

	/**
	 * Returns formatted latitude in decimal degrees
	 * @param latitude - latitude in decimal degrees
	 * @return formatted latitude in decimal degrees
	 */
	public static final String formatLatitudeInDecimalDegrees(double latitude) {
		// For example, 12.5 gives "N +12.50000°".
		return String.format("N %s", formatCoordinatesInDecimalDegrees(latitude));
	}

	/**
	 * Returns formatted longitude in decimal degrees
	 * @param longitude - longitude in decimal degrees
	 * @return formatted longitude in decimal degrees
	 */
	public static final String formatLongitudeInDecimalDegrees(double longitude) {
		// For example, 7.25 gives "E +7.25000°".
		return String.format("E %s", formatCoordinatesInDecimalDegrees(longitude));
	}

	/**
	 * Returns formatted coordinates in degrees
	 * @param degrees - degrees
	 * @param minutes - minutes
	 * @param seconds - seconds
	 * @return formatted coordinates in degrees
	 */
	public static final String formatCoordinatesInDegrees(double degrees, double minutes, double seconds) {
		// Each part is rounded to a whole number, e.g. (12, 30, 15.6) gives "+12°30'16"". A value
		// of 59.6 seconds prints as 60.
		return String.format("+%.0f%s%.0f'%.0f\"", degrees, SYMBOL_DEGREE, minutes, seconds);
	}

	/**
	 * Returns formatted latitude in degrees
	 * @param degrees - degrees
	 * @param minutes - minutes
	 * @param seconds - seconds
	 * @return formatted latitude in degrees
	 */
	public static final String formatLatitudeInDegrees(double degrees, double minutes, double seconds) {
		// The hemisphere letter follows the value, e.g. "+12°30'16" N".
		return String.format("%s N", formatCoordinatesInDegrees(degrees, minutes, seconds));
	}

	/**
	 * Returns formatted latitude in degrees
	 * @param latitudeInDegrees - degrees, minutes and seconds of the latitude
	 * @return formatted latitude in degrees
	 */
	public static final String formatLatitudeInDegrees(double[] latitudeInDegrees) { return formatLatitudeInDegrees(latitudeInDegrees[0], latitudeInDegrees[1], latitudeInDegrees[2]); }

	/**
	 * Returns formatted longitude in degrees
	 * @param degrees - degrees
	 * @param minutes - minutes
	 * @param seconds - seconds
	 * @return formatted longitude in degrees
	 */
	public static final String formatLongitudeInDegrees(double degrees, double minutes, double seconds) {
		// The hemisphere letter follows the value, e.g. "+7°15'0" E".
		return String.format("%s E", formatCoordinatesInDegrees(degrees, minutes, seconds));
	}

	/**
	 * Returns formatted longitude in degrees
	 * @param longitudeInDegrees - degrees, minutes and seconds of the longitude
	 * @return formatted longitude in degrees
	 */
	public static final String formatLongitudeInDegrees(double[] longitudeInDegrees) { return formatLongitudeInDegrees(longitudeInDegrees[0], longitudeInDegrees[1], longitudeInDegrees[2]); }

	/**
	 * Formats price in dollars
	 * @param priceInDollars - price in dollars
	 * @return formatted price
	 */
	public static final String formatPriceInDollars(double priceInDollars) {
		// Whole amounts drop the cents, e.g. 5.0 gives "$5".
		if (Math.floor(priceInDollars) == Math.ceil(priceInDollars)) return String.format("$%.0f", priceInDollars);
		// Fractional amounts keep two decimals, e.g. 4.5 gives "$4.50" and 4.999 rounds to
		// "$5.00".
		return String.format("$%.2f", priceInDollars);
	}
}
