/*
 * Robolectric tests of the main screen: the altitude readout, coordinates, GPS health icon and
 * heading, the drawer pages, and settings that persist across starts. Location fixes go through
 * the shadow LocationManager and sensor events through the shadow SensorManager. The main looper
 * is idled after each so posted UI updates run before the asserts. Every test begins with
 * TestSupport.newProcess and builds its own activity.
 */
package com.quavotec.Altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavotec.Altimeter.fragments.FragmentSettings;
import com.quavotec.Altimeter.fragments.FragmentShares;
import com.quavotec.Altimeter.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context mApp;
    private LocationManager mLocationManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Idling after setup runs the work the activity posted while starting, such as the first
     * readout.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a GPS fix from the given values and idles the main looper so the readout shows it.
     */
    private void fix(double altitude, float accuracy, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(mLocationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsReadoutOnDefaultGradientAndDrawerPages() {
        MainActivity activity = start();

        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
        assertTrue(root.getChildAt(0).findViewById(R.id.body).getBackground() instanceof ShapeDrawable);
        // With no fix yet, the altitude reads 0.0 in meters, the default unit.
        assertEquals("0.0", text(activity, R.id.text_altitude));
        assertEquals("m", text(activity, R.id.text_altitude_unit));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("SHARE", pager.getAdapter().getPageTitle(0));
        assertEquals("BACKGROUNDS", pager.getAdapter().getPageTitle(1));
        assertEquals("SETTINGS", pager.getAdapter().getPageTitle(2));
        // The pager opens on the backgrounds page, index 1 of the three.
        assertEquals(1, pager.getCurrentItem());

        // The hint shows until the drawer was opened once; the edge image opens it.
        assertEquals(mApp.getString(R.string.msg_hint_to_open_settings),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Only one hint toast has been shown so far.
        assertEquals(1, ShadowToast.shownToastCount());
        DrawerLayout drawer = TestSupport.openDrawer(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.GONE, activity.findViewById(R.id.image_expanding_from_left).getVisibility());
        // A second start in the same process, after the drawer was opened, shows no new hint, so
        // the count stays 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void liveReadoutShowsFixGpsHealthAndHeading() {
        MainActivity activity = start();
        // With no heading sensors registered, the heading reads not available.
        assertEquals("not available", text(activity, R.id.text_heading));

        fix(1234.5, 5f, 46.5, 7.25);
        assertEquals("1234.5", text(activity, R.id.text_altitude));
        assertEquals("Accuracy: 5.0m", text(activity, R.id.text_accuracy));
        // Traced: 46.5 degrees is 46° and 0.5*60 = 30 minutes, and 7.25 is 7° and 15 minutes;
        // positive latitude and longitude give N and E.
        assertEquals("+46°30'0\" N\n+7°15'0\" E", text(activity, R.id.text_coordinates));
        // The icon is green one second after a fix and turns yellow once 30 more seconds pass with
        // no new fix.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_gps_green, gpsIcon(activity));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_gps_yellow, gpsIcon(activity));
    }

    private static int gpsIcon(MainActivity activity) {
        Drawable icon = ((TextView) activity.findViewById(R.id.text_gps)).getCompoundDrawables()[3];
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void headingSectorsAtTheirEdges() {
        // Both sensors are registered before start so the activity finds them when it begins
        // listening.
        SensorManager sensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magneticField);
        MainActivity activity = start();
        // A flat device at rest has gravity only along z.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());

        // Each value lies just inside a sector edge at 10°, 80°, 100° and 170° or their negatives,
        // so the table checks that N covers -10 to 10, NE 10 to 80, E 80 to 100, and so on around
        // the circle.
        double[] headings = {0, 9.9, 10.1, 79.9, 80.1, 99.9, 100.1, 169.9, 170.1, -170.1, -169.9,
                -100.1, -99.9, -80.1, -79.9, -10.1, -9.9};
        String[] signs = {"N", "N", "NE", "NE", "E", "E", "SE", "SE", "S", "S", "SW",
                "SW", "W", "W", "NW", "NW", "N"};
        for (int i = 0; i < headings.length; i++) {
            double a = Math.toRadians(headings[i]);
            // Flat device: the azimuth is atan2(-x, y) of the horizontal field.
            float[] field = {(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40f};
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magneticField, field).build());
            assertEquals("heading " + headings[i], signs[i], text(activity, R.id.text_heading));
        }
    }

    @Test
    public void unitsAndCoordinatesFormatAreKeptAcrossStarts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        fix(100, 5f, 46.5, 7.25);

        activity.findViewById(R.id.radio_button_feet).performClick();
        // Traced: 100 m at about 3.281 feet per meter is 328.1, the 5 m accuracy gives 16.4, and
        // the 10 m minimum distance shows as 33.
        assertEquals("328.1", text(activity, R.id.text_altitude));
        assertEquals("f", text(activity, R.id.text_altitude_unit));
        assertEquals("Accuracy: 16.4f", text(activity, R.id.text_accuracy));
        FragmentSettings settings = TestSupport.page(activity, FragmentSettings.class);
        assertEquals("33", ((EditText) settings.getView().findViewById(R.id.text_min_distance)).getText().toString());
        assertTrue(((TextView) settings.getView().findViewById(R.id.text_min_distance_desc)).getText().toString().endsWith("in feet"));

        activity.findViewById(R.id.image_coordinates_format).performClick();
        // The coordinates button switches to decimal degrees with five decimals and the hemisphere
        // first.
        assertEquals("N +46.50000°\nE +7.25000°", text(activity, R.id.text_coordinates));

        // After a full restart, the feet unit and the decimal format are kept, while the
        // coordinates read zero because no fix came in.
        controller.pause().stop().destroy();
        activity = start();
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_button_feet)).isChecked());
        assertEquals("f", text(activity, R.id.text_altitude_unit));
        assertEquals("N +0.00000°\nE +0.00000°", text(activity, R.id.text_coordinates));
        activity.findViewById(R.id.radio_button_meters).performClick();
        activity.findViewById(R.id.image_coordinates_format).performClick();
        assertEquals("m", text(activity, R.id.text_altitude_unit));
        assertEquals("+0°0'0\" N\n+0°0'0\" E", text(activity, R.id.text_coordinates));
    }

    @Test
    public void locationWarningFlipsWhileLocationIsOff() {
        shadowOf(mLocationManager).setLocationEnabled(false);
        MainActivity activity = start();
        ViewFlipper warning = (ViewFlipper) activity.findViewById(R.id.view_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.isFlipping());

        shadowOf(mLocationManager).setLocationEnabled(true);
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, warning.getVisibility());
        assertFalse(warning.isFlipping());
    }

    @Test
    public void settingsAreValidatedOnBackAndReRegisterLocationUpdates() {
        MainActivity activity = start();
        DrawerLayout drawer = TestSupport.openDrawer(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View page = TestSupport.page(activity, FragmentSettings.class).getView();
        EditText distance = (EditText) page.findViewById(R.id.text_min_distance);
        EditText time = (EditText) page.findViewById(R.id.text_min_time);
        assertEquals("10", distance.getText().toString());
        assertEquals("5", time.getText().toString());

        // An empty or non-numeric distance locks the drawer open. Back then returns the pager to
        // the settings page, shows the toast and leaves the stored 10 m.
        for (String invalid : new String[]{"", "12a"}) {
            distance.setText(invalid);
            pager.setCurrentItem(1);
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.START));
            activity.onBackPressed();
            TestSupport.settleDrawer(drawer);
            assertEquals("Enter a valid distance", ShadowToast.getTextOfLatestToast());
            assertEquals(2, pager.getCurrentItem());
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            assertEquals(10, Settings.getInstance(activity).getLocationListenerMinDistance());
        }

        // With a valid distance, the time is checked next; an invalid time stops the commit, so
        // the stored 5 minutes remain.
        distance.setText("25");
        time.setText("x");
        activity.onBackPressed();
        assertEquals("Enter a valid time", ShadowToast.getTextOfLatestToast());
        assertEquals(5 * 60000L, Settings.getInstance(activity).getLocationListenerMinTime());

        // With both values valid, the drawer unlocks before Back. Back then closes it, stores 25 m
        // and 2 minutes (entered in minutes, stored in milliseconds) and registers GPS updates
        // again with these values.
        time.setText("2");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        activity.onBackPressed();
        TestSupport.settleDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(25, Settings.getInstance(activity).getLocationListenerMinDistance());
        assertEquals(2 * 60000L, Settings.getInstance(activity).getLocationListenerMinTime());
        android.location.LocationRequest request = shadowOf(mLocationManager)
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(2 * 60000L, request.getIntervalMillis());
        assertEquals(25f, request.getMinUpdateDistanceMeters(), 0f);

        // In feet the distance shows as 82 and commits back unchanged, not as 24 m.
        activity.findViewById(R.id.radio_button_feet).performClick();
        TestSupport.openDrawer(activity);
        // Traced: 25 m times 3.281 is 82.0, shown as 82.
        assertEquals("82", distance.getText().toString());
        activity.onBackPressed();
        assertEquals(25, Settings.getInstance(activity).getLocationListenerMinDistance());
    }

    @Test
    public void sharePageSendsStoreLinkThroughChooser() {
        MainActivity activity = start();
        TestSupport.openDrawer(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        TestSupport.page(activity, FragmentShares.class).getView().findViewById(R.id.button_share).performClick();

        // The chooser carries the send intent in EXTRA_INTENT, which is where its type and text
        // are read.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.quavotec.Altimeter"));
    }
}
