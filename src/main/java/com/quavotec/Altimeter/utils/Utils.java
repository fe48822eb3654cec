/*
 * Groups static helpers used across the app: posting and cancelling a status notification about
 * background loading, finding the start of the current day, converting units and coordinates,
 * building android.resource URIs, deriving a key from the app's signing certificate for encrypting
 * strings, and resizing floating dialogs on large screens. Each nested class has a private
 * constructor and only static methods, so nothing is instantiated and no state is kept between
 * calls. The Security helpers combine the stored uid from Settings with the signature key, and the
 * UI helper reads its resize factors from the ScreenSize enum.
 */
package com.quavotec.Altimeter.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;

import com.quavotec.Altimeter.MainActivity;
import com.quavotec.Altimeter.R;

import java.util.Calendar;

public class Utils {

    /**
     * Builds the store listing link from the running package name, so it follows the application
     * id of whichever build is installed.
     */
    public static String getGooglePlayAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private Utils() {}

    /**
     * Posts under Sys.NOTIFICATION_ID_GENERATING_BACKGROUND, the same id the memory-issue
     * notification uses, so either one replaces the other and cancelNotificationLoadingBackground
     * removes whichever is showing.
     */
    public static void showNotificationLoadingBackground(final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping opens MainActivity. NEW_TASK lets the intent start from a non-activity context
        // such as a service. Request code 0 with FLAG_UPDATE_CURRENT makes both notification
        // methods share and refresh one pending intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The same text serves as both title and ticker.
        final String title = context.getString(R.string.msg_loading_background);

        // Auto-cancel removes the notification once it is tapped, and the shown time is the moment
        // of posting.
        final Notification notification = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_stat_main)
                    .setAutoCancel(true)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .build();

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Sys.NOTIFICATION_ID_GENERATING_BACKGROUND, notification);
    }

    /**
     * Cancelling Sys.NOTIFICATION_ID_GENERATING_BACKGROUND also clears the memory-issue notification.
     */
    public static void cancelNotificationLoadingBackground(final Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Sys.NOTIFICATION_ID_GENERATING_BACKGROUND);
    }

    /**
     * Reuses Sys.NOTIFICATION_ID_GENERATING_BACKGROUND so this message takes the place of the
     * loading notification instead of appearing beside it.
     */
    public static void showNotificationMemoryIssueWhileLoadingBackground(final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Built the same way as the loading notification; only the message text differs.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = context.getString(R.string.msg_memory_is_not_enough_for_loading_background);

        final Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_stat_main)
                .setAutoCancel(true)
                .setWhen(Calendar.getInstance().getTimeInMillis())
                .build();

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Sys.NOTIFICATION_ID_GENERATING_BACKGROUND, notification);
    }

    public static class Date {

        /**
         * HOUR_OF_DAY is cleared last, so it is the most recently set hour field when Calendar
         * resolves the time.
         */
        private static final int[] FIELDS_OF_DAY = { // WARNING: the order is important
                Calendar.MILLISECOND,
                Calendar.SECOND,
                Calendar.MINUTE,
                Calendar.HOUR_OF_DAY
        };

        private Date() {}

        /**
         * Returns a Calendar in the default time zone set to the first millisecond of the current
         * day, e.g. 14:37:05.250 becomes 00:00:00.000 on the same date.
         */
        public static Calendar getBeginTimeOfToday() {
            final Calendar c = Calendar.getInstance();
            for (final int field : FIELDS_OF_DAY) {
                c.set(field, 0);
                // Forces the calendar to recompute after each field is cleared, so each later set
                // works on normalized fields.
                c.getTimeInMillis();
            }
            return c;
        }
    }

    public static class Measurement {

        private Measurement() {}

        /**
         * Scales by the current display density, and the result is not rounded; 5 dip at density
         * 2.0 gives 10.0 px.
         */
        public static float dipToPixels(final Context context, final float dipValue) {
            final android.content.res.Resources r = context.getResources();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
        }

        public static double feetToMeters(final double feet) {
            // One international foot is 0.3048 m, so 1000 ft gives 304.8 m.
            return feet * 0.3048;
        }

        public static double metersToFeet(final double meters) {
            // Inverse of feetToMeters: 304.8 m gives 1000 ft.
            return meters / 0.3048;
        }

        public static class Coordinates {

            /**
             * Converts coordinates from DMS (d°m's") to decimal format.
             *
             * @param degrees is number of degrees of coordinate
             * @param minutes is number of minutes of coordinate
             * @param seconds is number of seconds of coordinate
             *
             * @return coordinate in decimal format (xx.xxxx)
             */
            public static double degreesToDecimalDegrees(final double degrees, final double minutes, final double seconds) {
                // Example: 50° 30' 36" gives 30/60 + 50 + 36/3600 = 0.5 + 50 + 0.01 = 50.51.
                return minutes / 60.0 + degrees + seconds / 3600.0;
            }

            /**
             * Returns coordinates in DMS (d°m's") format, where doubles are rounded to integers.
             *
             * @param decimalDegrees is coordinate in decimal format
             *
             * @return array of 3 doubles where at index 0 is degrees, at index 1 is minutes and at index 2 is seconds
             */
            public static double[] decimalDegreesToDegrees(final double decimalDegrees) {
                // The sign is dropped, so the caller must keep track of the hemisphere; -50.51 and
                // 50.51 both give {50, 30, 36}.
                final double absValue = Math.abs(decimalDegrees);
                double[] degrees = new double[3];
                degrees[0] = (int) Math.floor(absValue);
                // Minutes are the whole part of the fraction times 60: 0.51 * 60 = 30.6 gives 30.
                degrees[1] = (int) Math.floor((absValue - degrees[0]) * 60.0);
                // Seconds come from what remains after whole degrees and minutes, rounded to the
                // nearest integer: 3600 * (50.51 - 50 - 0.5) = 36.
                degrees[2] = (int) Math.round(3600.0 * (absValue - degrees[0] - degrees[1] / 60.0));
                return degrees;
            }
        }
    }

    public static class Resources {

        private Resources() {}

        public static Uri getUriForResource(final Context context, final int resourceId) {
            final String[] parts = context.getResources().getResourceName(resourceId).split(":");
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(parts[0])
                    .appendEncodedPath(parts[1])
                    .build();
        }
    }

    public static class Security {

        private Security() {}

        /**
         * Derives the key from the first signing certificate by hashing its bytes with
         * SimpleWeakEncryption.sha256, then hashing each digest again 127 times, for 128 hashes in
         * all. If the package lookup fails or no signature is reported, the key is a single hash
         * of the package name. The key is recomputed on every call.
         */
        public static byte[] getSignature(final Context context) {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo;

            try {
                packageInfo = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
            } catch (PackageManager.NameNotFoundException e) {
                // Should never be here, we are looking for signature of our own package
                return SimpleWeakEncryption.sha256(context.getPackageName());
            }

            byte[] signature;
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                signature = SimpleWeakEncryption.sha256(packageInfo.signatures[0].toByteArray());
                // Add some more iterations
                for (int i = 0; i < 127; i++) {
                    signature = SimpleWeakEncryption.sha256(signature);
                }
            } else {
                signature = SimpleWeakEncryption.sha256(context.getPackageName());
            }
            return signature;
        }

        /**
         * Encrypts with the uid stored in Settings together with the signature key; decrypt passes
         * the same two inputs in the same order.
         */
        public static String encrypt(final Context context, final String plainText) {
            return SimpleWeakEncryption.encrypt(
                    Settings.getInstance(context).getUid(),
                    getSignature(context),
                    plainText
            );
        }

        /**
         * Mirror of encrypt, obtaining the uid and signature key the same way.
         */
        public static String decrypt(final Context context, final String encryptedText) {
            return SimpleWeakEncryption.decrypt(
                    Settings.getInstance(context).getUid(),
                    getSignature(context),
                    encryptedText
            );
        }
    }

    public static class UI {

        private UI() {}

        public static void adjustDialogSizeForLargeScreens(final Dialog dialog) {
            adjustDialogSizeForLargeScreens(dialog.getWindow());
        }

        public static void adjustDialogSizeForLargeScreens(final Window window) {
            // Only floating windows such as dialogs are resized; other windows keep their layout.
            if (window.isFloating()) {
                final ScreenSize screenSize = ScreenSize.getCurrent(window.getContext());
                // SMALL, NORMAL and UNDEFINED skip the switch, so their 1.0 factors are never
                // applied here.
                switch (screenSize) {
                    case LARGE:
                    case XLARGE:
                        final DisplayMetrics screenMetrics = window.getContext().getResources().getDisplayMetrics();
                        // A square screen counts as landscape.
                        final boolean isPortrait = screenMetrics.widthPixels < screenMetrics.heightPixels;
                        int fixedWidth = screenMetrics.widthPixels;
                        int fixedHeight = screenMetrics.heightPixels;
                        // Width takes the minor factor in portrait and the major one in landscape.
                        // On an XLARGE portrait screen of 1600x2560 this gives 0.7 * 1600 = 1120
                        // wide and 0.6 * 2560 = 1536 high.
                        fixedWidth = (int) ((isPortrait ? screenSize.fixedWidthMinor : screenSize.fixedWidthMajor) * fixedWidth);
                        fixedHeight = (int) ((isPortrait ? screenSize.fixedHeightMajor : screenSize.fixedHeightMinor) * fixedHeight);
                        window.setLayout(fixedWidth, fixedHeight);
                        break;
                }
            }
        }

        /**
         * Maps the configuration's screen size bucket to the fractions of the screen a floating
         * dialog may use. The Major factors apply to the long axis and the Minor factors to the
         * short one.
         */
        public enum ScreenSize {
            SMALL(1.0f, 1.0f, 1.0f, 1.0f),
            NORMAL(1.0f, 1.0f, 1.0f, 1.0f),
            LARGE(0.6f, 0.9f, 0.6f, 0.9f),
            XLARGE(0.6f, 0.9f, 0.5f, 0.7f),
            UNDEFINED(1.0f, 1.0f, 1.0f, 1.0f);

            public final float fixedHeightMajor;
            public final float fixedHeightMinor;

            public final float fixedWidthMajor;
            public final float fixedWidthMinor;

            ScreenSize(final float fixedHeightMajor, final float fixedHeightMinor,
                    final float fixedWidthMajor, final float fixedWidthMinor) {
                this.fixedHeightMajor = fixedHeightMajor;
                this.fixedHeightMinor = fixedHeightMinor;

                this.fixedWidthMajor = fixedWidthMajor;
                this.fixedWidthMinor = fixedWidthMinor;
            }

            /**
             * Masks screenLayout down to its size bits. Any value other than the four known
             * buckets, including SCREENLAYOUT_SIZE_UNDEFINED, maps to UNDEFINED.
             */
            public static ScreenSize getCurrent(final Context context) {
                final ScreenSize screenSize;
                final int screenSizeFlag = context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (screenSizeFlag) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        screenSize = SMALL;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        screenSize = NORMAL;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        screenSize = LARGE;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        screenSize = XLARGE;
                        break;
                    default:
                        screenSize = UNDEFINED;
                }
                return screenSize;
            }
        }
    }
}
