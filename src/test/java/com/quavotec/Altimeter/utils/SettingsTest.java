/*
 * Checks how Settings tells listeners about changes: a plain setter notifies at once, while
 * between beginTransaction and endTransaction values are staged, read back by the getters, kept
 * out of the default shared preferences and sent as one notification naming every staged key;
 * cancelTransaction drops what was staged, so the following endTransaction writes and notifies
 * nothing.
 */
package com.quavotec.Altimeter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quavotec.Altimeter.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void transactionsStageValuesThenCommitOnceOrCancel() {
        Settings settings = Settings.getInstance(mApp);
        final List<String> notified = new ArrayList<>();
        settings.addOnSettingsChangeListener(new Settings.OnSettingsChangeListener() {
            @Override
            public void onSettingsChanged(Settings changed, String... keys) {
                // Keys are sorted so the assertions do not depend on the order Settings lists them
                // in, and each notification is recorded as one string.
                List<String> sorted = new ArrayList<>(Arrays.asList(keys));
                java.util.Collections.sort(sorted);
                notified.add(sorted.toString());
            }
        });

        settings.setSysWeightSystem(Settings.WEIGHT_SYSTEM_IMPERIAL);
        settings.setSysWeightSystem(5);
        // There is only one entry because the second call, with 5, raised no notification.
        assertEquals("[[sys.weight_system]]", notified.toString());

        settings.beginTransaction();
        settings.setSysWeightSystem(Settings.WEIGHT_SYSTEM_METRIC);
        settings.setLocationListenerMinDistance(30);
        assertEquals(Settings.WEIGHT_SYSTEM_METRIC, settings.getSysWeightSystem());
        assertEquals(30, settings.getLocationListenerMinDistance());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains(Settings.PKEY_LOCATION_LISTENER_MIN_DISTANCE));
        // Nothing is notified while the transaction is open.
        assertEquals(1, notified.size());
        settings.endTransaction();
        assertEquals("[location_listener.min_distance, sys.weight_system]", notified.get(1));
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(mApp).getInt(Settings.PKEY_LOCATION_LISTENER_MIN_DISTANCE, 0));

        settings.beginTransaction();
        settings.setLocationListenerMinTime(1L);
        settings.cancelTransaction();
        // endTransaction still follows cancelTransaction here, and it must neither apply the
        // staged time nor notify.
        settings.endTransaction();
        assertEquals(Settings.PKEY_LOCATION_LISTENER_MIN_TIME_DEFAULT, settings.getLocationListenerMinTime());
        assertEquals(2, notified.size());
    }
}
