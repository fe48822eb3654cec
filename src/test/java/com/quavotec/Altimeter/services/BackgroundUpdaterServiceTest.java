/*
 * Checks how BackgroundUpdaterService schedules its alarm and switches the current background by
 * time of day. localTime shifts the default time zone so the local clock reads a chosen time
 * without changing System.currentTimeMillis, and tearDown restores the zone saved at construction.
 * insertBought writes a small JPEG and stores a purchased row that points both orientations at it.
 * runStartedService takes the last service intent recorded by the shadow application and runs it
 * synchronously, so each step must be followed by it before results are checked.
 */
package com.quavotec.Altimeter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.widget.RelativeLayout;

import com.quavotec.Altimeter.MainActivity;
import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.TestSupport;
import com.quavotec.Altimeter.fragments.FragmentSettings;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.receivers.MainReceiver;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundUpdaterServiceTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Saved when the instance is created, before any test moves the zone, so tearDown can put it
     * back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private AlarmManager mAlarmManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        mAlarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /** Moves the clock's time zone so that the local time of day is now the one given. */
    private static void localTime(int hours, int minutes) {
        long day = DateUtils.DAY_IN_MILLIS;
        // System.currentTimeMillis() % day is the UTC time of day, and the added day keeps the
        // difference non-negative. For example, at 02:00 UTC, asking for 19:45 gives 17h45, which
        // is more than half a day, so it becomes -6h15. The zone has no daylight saving, and the
        // local time drifts from the requested one as real time passes.
        long offset = (hours * DateUtils.HOUR_IN_MILLIS + minutes * DateUtils.MINUTE_IN_MILLIS
                - System.currentTimeMillis() % day + day) % day;
        if (offset > day / 2) offset -= day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    private Uri insertBought(long backgroundId) throws Exception {
        // The file name carries the id, so every bought row gets its own file, and the returned
        // URI is what the screen is later expected to show.
        File file = new File(mApp.getFilesDir(), "background_" + backgroundId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ContentValues values = new ContentValues();
        values.put("background_id", backgroundId);
        values.put("purchased", 1);
        values.put("uri_portrait", Uri.fromFile(file).toString());
        values.put("uri_landscape", Uri.fromFile(file).toString());
        mApp.getContentResolver().insert(BackgroundsContract.getContentUri(mApp), values);
        return Uri.fromFile(file);
    }

    private void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BackgroundUpdaterService service = Robolectric.buildService(BackgroundUpdaterService.class, intent).create().get();
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsCheckboxSetsAlarmAtNextStartOfABoughtBackground() throws Exception {
        // Evening and Sunset (3 and 2) start at 18:00 and 19:30, the two starts the alarm is
        // expected to choose between.
        insertBought(2);
        insertBought(3);
        localTime(19, 45);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.openDrawer(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        TestSupport.page(activity, FragmentSettings.class).getView().findViewById(R.id.checkbox_auto_update_background).performClick();
        assertTrue(Settings.getInstance(mApp).isAutoUpdateBackground());
        runStartedService();

        // 18:00 and 19:30 have passed today: the next start is 18:00 tomorrow.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mAlarmManager).peekNextScheduledAlarm();
        // The alarm is an RTC_WAKEUP at a wall-clock time, so the expected value is built from
        // local midnight.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long midnight = Utils.Date.getBeginTimeOfToday().getTimeInMillis();
        assertEquals(midnight + DateUtils.DAY_IN_MILLIS + 18 * DateUtils.HOUR_IN_MILLIS, alarm.triggerAtTime);
        // The alarm's PendingIntent targets MainReceiver with the service's update action, so
        // firing it goes through the receiver rather than straight to the service.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(BackgroundUpdaterService.ACTION_UPDATE_BACKGROUND, fired.getAction());

        // Before 18:00 the next start is today's.
        localTime(10, 0);
        BackgroundUpdaterService.startToSetupAlarms(mApp);
        runStartedService();
        // Midnight is recomputed because the zone changed, which moves the start of "today".
        midnight = Utils.Date.getBeginTimeOfToday().getTimeInMillis();
        assertEquals(midnight + 18 * DateUtils.HOUR_IN_MILLIS, shadowOf(mAlarmManager).peekNextScheduledAlarm().triggerAtTime);

        // A second click turns auto-update off, and the service it starts leaves no alarm
        // scheduled.
        TestSupport.page(activity, FragmentSettings.class).getView().findViewById(R.id.checkbox_auto_update_background).performClick();
        runStartedService();
        assertNull(shadowOf(mAlarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void alarmMakesABoughtBackgroundInItsWindowCurrent() throws Exception {
        localTime(19, 45);
        insertBought(2);
        insertBought(3);
        Uri custom = insertBought(BackgroundsContract.ID_CUSTOM_BACKGROUND);
        Settings.getInstance(mApp).setAutoUpdateBackground(true);
        // Sunset (2) starts as current, so the update has to move away from it.
        Settings.getInstance(mApp).setCurrentBackgroundId(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The background is shown by the root's first child, whose private mUri is read below to
        // check which file is on screen.
        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
        BackgroundUpdaterService.startToSetupAlarms(mApp);
        runStartedService();

        // The alarm reaches MainReceiver, which starts the update. Of the rows whose window holds
        // 19:45 (not Evening's, 18:00 to 19:30), the free default is not bought and Sunset (2) is
        // current: Your own (-2) is taken.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Firing delivers the PendingIntent's broadcast. Idling lets MainReceiver run and start
        // the service, which is then run by hand.
        shadowOf(mAlarmManager).fireAlarm(shadowOf(mAlarmManager).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        runStartedService();
        assertEquals(-2L, Settings.getInstance(mApp).getCurrentBackgroundId());
        assertEquals(custom, ReflectionHelpers.getField(root.getChildAt(0), "mUri"));
        // After an update an alarm is still scheduled for the next start.
        assertTrue(shadowOf(mAlarmManager).peekNextScheduledAlarm() != null);

        // Now Your own is current and left out: Sunset is the one left in its window.
        runUpdate();
        assertEquals(2L, Settings.getInstance(mApp).getCurrentBackgroundId());

        // After boot the update runs too.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Only the service's start with the update action is checked here, and the service is not
        // run.
        assertEquals(BackgroundUpdaterService.ACTION_UPDATE_BACKGROUND,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    private void runUpdate() {
        BackgroundUpdaterService.startToUpdateBackground(mApp);
        runStartedService();
    }
}
