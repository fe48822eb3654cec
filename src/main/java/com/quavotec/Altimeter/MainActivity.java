/*
 * Shows an altimeter screen: a main fragment displays GPS altitude, accuracy, coordinates and
 * compass heading, and a drawer holds a three-page pager for shares, backgrounds and settings. A
 * background view sits at index 0 of the root layout, behind the other children. It is rebuilt
 * from the stored background id when a local update broadcast arrives or the orientation changes.
 * A system providers-changed broadcast re-checks location state and shows or hides a flipping
 * warning. The settings page reports whether its input is valid through the pager adapter, which
 * then locks or unlocks the drawer, and back press will not close the drawer until the settings
 * commit.
 */
package com.quavotec.Altimeter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavotec.Altimeter.fragments.FragmentBackgrounds;
import com.quavotec.Altimeter.fragments.FragmentSettings;
import com.quavotec.Altimeter.fragments.FragmentShares;
import com.quavotec.Altimeter.listeners.OnInputValuesChangeListener;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.services.BackgroundUpdaterService;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Texts;
import com.quavotec.Altimeter.utils.Utils;

import java.util.List;

public class MainActivity extends FragmentActivity {
    /**
     * Log tag, used when the location mode setting cannot be read.
     */
    private static final String CLASSNAME = MainActivity.class.getName();

    /**
     * Container that receives the background view at index 0, so the background is drawn under
     * every other child.
     */
    private RelativeLayout mRootView;
    /**
     * Visible and flipping only while location is reported as off.
     */
    private ViewFlipper mViewWarning;
    private ViewPager mViewPager;
    /**
     * Background view currently added to mRootView, or null when none is added; updateBackground
     * removes it before building a replacement.
     */
    private View mBackgroundView;
    /**
     * Handle at the left edge. The drawer listener shows it only while the drawer is closed and at
     * rest, and tapping it opens the drawer.
     */
    private View mImageExpandingFromLeft;
    private DrawerLayout mDrawerLayout;

    /**
     * Assigned only on a fresh start. After recreation the fragment manager restores the fragment
     * itself, and this field stays null.
     */
    private PlaceholderFragment mFragmentMain;
    private PagerAdapter mAdapter;

    /**
     * Last orientation seen, so onConfigurationChanged rebuilds the background only when the
     * orientation really changes.
     */
    private int mOrientation;

    /**
     * Listens GPS component status changes and updates UI state respectively.
     */
    private final BroadcastReceiver mLocationProviderStatusReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The intent is not inspected; any providers change leads to a full re-read of
                    // the location setting.
                    checkGpsComponentStatus();
                }
            };

    /**
     * Hides the handle while the drawer moves and shows it again only once the drawer has settled
     * closed.
     */
    private final DrawerLayout.DrawerListener mDrawerListener =
            new DrawerLayout.SimpleDrawerListener() {

                @Override
                public void onDrawerStateChanged(int newState) {
                    switch (newState) {
                        case DrawerLayout.STATE_DRAGGING:
                            if (mImageExpandingFromLeft.getVisibility() != View.GONE) {
                                mImageExpandingFromLeft.setVisibility(View.GONE);
                            }
                            break;
                        case DrawerLayout.STATE_IDLE:
                            // Idle is reported both after opening and after closing, so the
                            // drawer's real state decides whether the handle comes back.
                            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                                mImageExpandingFromLeft.setVisibility(View.GONE);
                            } else {
                                mImageExpandingFromLeft.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // After the drawer has been opened once, the hint toast in onResume stops
                    // appearing on later resumes.
                    Settings.getInstance(MainActivity.this).setShowHintToOpenSettings(false);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    mImageExpandingFromLeft.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Slide events come repeatedly during a drag, so the visibility check avoids
                    // calling setVisibility on each one.
                    if (mImageExpandingFromLeft.getVisibility() != View.GONE) {
                        mImageExpandingFromLeft.setVisibility(View.GONE);
                    }
                }
            };

    private final View.OnClickListener mImageExpandingFromLeftOnClickListener =
            new View.OnClickListener() {

                @Override
                @SuppressLint("InlinedApi")
                public void onClick(View v) {

                    // Tapping the handle while the drawer is already open does nothing.
                    if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            };


    private final BroadcastReceiver mBackgroundUpdaterReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate already limits the action; the check keeps other
            // intents from rebuilding the background.
            if (Sys.ACTION_UPDATE_BACKGROUND.equals(intent.getAction())) {
                updateBackground();
            }
        }
    };

    /**
     * Sets up the activity UI, receivers and background.
     *
     * @param savedInstanceState Saved activity state.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views are looked up first, because checkGpsComponentStatus and
        // updateBackground use mViewWarning and mRootView straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize UI components.
        mRootView = (RelativeLayout) findViewById(R.id.root);
        mViewWarning = (ViewFlipper) findViewById(R.id.view_warning);
        mImageExpandingFromLeft = findViewById(R.id.image_expanding_from_left);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mImageExpandingFromLeft.setOnClickListener(mImageExpandingFromLeftOnClickListener);
        mDrawerLayout.setDrawerListener(mDrawerListener);
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // The drawer pager opens on the backgrounds page rather than on page 0.
        mViewPager.setCurrentItem(PagerAdapter.PAGE_BACKGROUNDS);

        // Registered here and unregistered in onDestroy, so the warning tracks provider changes
        // for the activity's whole lifetime.
        registerReceiver(mLocationProviderStatusReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // The broadcast reports only changes, so the current state is read once at start.
        checkGpsComponentStatus();
        updateBackground();

        // Adding the fragment only when there is no saved state prevents a second copy on top of
        // the one the fragment manager restores.
        if (savedInstanceState == null) {
            mFragmentMain = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main, mFragmentMain).commit();
        }

        // Local broadcasts come from resetBackgroundToDefault and from other components that
        // change the selected background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBackgroundUpdaterReceiver,
                new IntentFilter(Sys.ACTION_UPDATE_BACKGROUND));

        mOrientation = getResources().getConfiguration().orientation;

        // Asks the updater service to set up its alarms on each activity creation.
        BackgroundUpdaterService.startToSetupAlarms(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Custom toast layout placed at the top-left corner, pushed down by a dimension resource;
        // it appears on every resume until the drawer has been opened once.
        if (Settings.getInstance(this).isShowHintToOpenSettings()) {
            Toast toast = new Toast(this);

            toast.setView(getLayoutInflater().inflate(R.layout.view_hint_to_open_settings, null));
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.LEFT, 0,
                    getResources().getDimensionPixelSize(
                            R.dimen.view_hint_to_open_settings_top));
            toast.show();
        }

        // Check GPS state for devices on the lower OS version.
        if (android.os.Build.VERSION.SDK_INT <
                android.os.Build.VERSION_CODES.GINGERBREAD) {
            checkGpsComponentStatus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only orientation changes rebuild the background, because the image URI is chosen per
        // orientation.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            updateBackground();
        }
    }

    /**
     * Closes the left drawer first, if it is open.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onBackPressed() {
        // With the drawer open, the first FragmentSettings found must validate and commit. If it
        // fails, the pager jumps to the settings page and the drawer stays open. If no settings
        // fragment exists, the drawer simply closes.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentSettings) {
                    if (((FragmentSettings) fragment).validateAndCommitSettings()) {
                        // All settings are correct.
                        break;
                    } else {
                        mViewPager.setCurrentItem(PagerAdapter.PAGE_SETTINGS);
                        return;
                    }
                }
            }

            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            // Default back handling applies only when the drawer is closed.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers that onCreate registered, so neither receiver outlives the
        // activity.
        unregisterReceiver(mLocationProviderStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackgroundUpdaterReceiver);

        super.onDestroy();
    }

    /**
     * Shows warning if GPS component is turned off.
     */
    @SuppressLint("InlinedApi")
    private void checkGpsComponentStatus() {
        // Need to check GPS status
        boolean gpsOn;

        // Before KitKat the allowed-providers list is read, and any non-empty value counts as on,
        // so a value listing only a network provider also hides the warning.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            String stringGpsOn = android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            gpsOn = !TextUtils.isEmpty(stringGpsOn);
        } else {
            try {
                // From KitKat the location mode decides: any mode other than off counts as on. A
                // missing setting is logged and treated as off, which shows the warning.
                gpsOn = android.provider.Settings.Secure.getInt(getContentResolver(),
                        android.provider.Settings.Secure.LOCATION_MODE)
                        != android.provider.Settings.Secure.LOCATION_MODE_OFF;
            } catch (android.provider.Settings.SettingNotFoundException e) {
                Log.e(CLASSNAME, "", e);
                gpsOn = false;
            }
        }

        if (gpsOn) {
            // Flipping is stopped before the view is hidden and started after it is shown, so the
            // flipper animates only while visible.
            mViewWarning.stopFlipping();
            mViewWarning.setVisibility(View.GONE);
        } else {
            mViewWarning.setVisibility(View.VISIBLE);
            mViewWarning.startFlipping();
        }
    }

    /**
     * Update current background depending on orientation.
     */
    @SuppressLint("InlinedApi")
    private void updateBackground() {
        Settings settings = Settings.getInstance(this);
        // Every call rebuilds the view from the stored id; nothing is cached between calls.
        final long backgroundId = settings.getCurrentBackgroundId();

        // Remove view if needed.
        if (mBackgroundView != null) {
            // The old view is dropped first, so at most one background is ever attached to the
            // root.
            mRootView.removeView(mBackgroundView);
            mBackgroundView = null;
        }

        // Use default background if none is selected.
        if (backgroundId == BackgroundsContract.ID_DEFAULT_BACKGROUND) {
            // The default layout's body view gets a generated gradient instead of an image.
            mBackgroundView = getLayoutInflater().inflate(R.layout.default_background, null);

            final ShapeDrawable drawable = new ShapeDrawable();

            drawable.setShape(new RectShape());
            // The factory runs whenever the drawable is resized, so the gradient follows the
            // view's current size.
            drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {

                @Override
                public Shader resize(int width, int height) {
                    // Centered horizontally at one third of the height, with a radius of three
                    // quarters of the width; for 1080x1920 that is center (540, 640) and radius
                    // 810. Null positions spread the three colors evenly, and CLAMP repeats the
                    // last color beyond the radius.
                    return new RadialGradient(width / 2, height / 3, width * 3 / 4,
                            new int[]{
                                    Color.rgb(0xFF, 0xC5, 0x0C),
                                    Color.rgb(0xFB, 0xA1, 0x17),
                                    Color.rgb(0xE5, 0x56, 0x1E)
                            }, null, Shader.TileMode.CLAMP
                    );
                }
            });

            View bodyView = mBackgroundView.findViewById(R.id.body);

            // View.setBackground exists only from Jelly Bean, so older systems use the deprecated
            // setter.
            if (android.os.Build.VERSION.SDK_INT
                    < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                bodyView.setBackgroundDrawable(drawable);
            } else {
                bodyView.setBackground(drawable);
            }
        } else {
            Uri uri = BackgroundsContract.getContentUri(this);
            // Matches the one row whose background_id equals the stored id; the numeric id is
            // concatenated directly into the selection.
            String selection = "background_id=" + backgroundId;

            Cursor cursor = getContentResolver().query(uri, null, selection, null, null);

            try {
                if ((cursor != null) && (cursor.moveToFirst())) {
                    // Each orientation has its own image column. Any other orientation value
                    // leaves path null, which falls through to the default reset.
                    int orientation = getResources().getConfiguration().orientation;
                    String path = null;

                    switch (orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            path = cursor.getString(cursor.getColumnIndex("uri_portrait"));
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            path = cursor.getString(cursor.getColumnIndex("uri_landscape"));
                            break;
                    }

                    // The variable is reused: from here on it holds the image URI, and null means
                    // the row had no usable path.
                    uri = null;
                    if (!TextUtils.isEmpty(path)) {
                        uri = Uri.parse(path);
                    }

                    if (uri != null) {
                        mBackgroundView = getLayoutInflater()
                                .inflate(R.layout.image_main_background, null, false);

                        // The image is set only when the inflated root is an ImageView; otherwise
                        // the view is added without an image.
                        if (mBackgroundView instanceof ImageView) {
                            ((ImageView) mBackgroundView).setImageURI(uri);
                        }
                    } else {
                        // Neither reset branch assigns mBackgroundView, so this pass adds nothing.
                        // The broadcast sent by resetBackgroundToDefault then calls
                        // updateBackground again, and that call takes the default branch.
                        resetBackgroundToDefault();
                    }
                } else {
                    resetBackgroundToDefault();
                }
            } finally {
                // The cursor is closed on every path, including when a column lookup throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Null here after either reset branch, which leaves the root without a background until
        // the reset broadcast is handled.
        if (mBackgroundView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            mRootView.addView(mBackgroundView, 0, layoutParams);
        }
    }

    /**
     * Stores the default id and broadcasts locally, so every listening receiver, this activity's
     * included, rebuilds its background through the normal path.
     */
    private void resetBackgroundToDefault() {
        Settings.getInstance(this).setCurrentBackgroundId(BackgroundsContract.ID_DEFAULT_BACKGROUND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(Sys.ACTION_UPDATE_BACKGROUND));
    }

    /**
     * Main fragment class.
     */
    public static class PlaceholderFragment extends Fragment implements SensorEventListener {

        /**
         * Unit suffixes appended directly after the numbers, with no space.
         */
        final static String UNIT_METERS = "m";
        final static String UNIT_FEET = "f";
        /**
         * A fix no older than this many milliseconds makes the GPS icon green.
         */
        final static long GOOD_GPS_INTERVAL = 30 * 1000; // 30 seconds
        /**
         * Latest fix values, in meters and degrees; they stay at 0.0 until the first fix, and
         * updateUI shows those zeros.
         */
        float mAccuracy = 0.0f;
        double mAltitude = 0.0;
        double mLatitude = 0.0;
        double mLongitude = 0.0;
        Settings mSettings;
        /**
         * Here is button for changing coordinates format.
         */
        private View mBtnCoordinatesFormat;
        private RadioGroup mRadioGroupWeightSystem;
        /**
         * Holds text label saying about current accuracy.
         */
        private String mStringAccuracy;
        /**
         * Holds text view saying about current accuracy.
         */
        private TextView mTextAccuracy;
        /**
         * Holds text view saying about current altitude.
         */
        private TextView mTextAltitude;
        /**
         * Holds text label saying about current altitude value measurement units.
         */
        private TextView mTextAltitudeUnit;
        /**
         * Holds text view saying about current coordinates.
         */
        private TextView mTextCoordinates;
        /**
         * Holds text view saying about current sign.
         */
        private TextView mTextHeading;
        /**
         * Signs.
         */
        private String mSignN, mSignNE, mSignE, mSignSE, mSignS, mSignSW, mSignW, mSignNW;
        /**
         * Sensor manager.
         */
        private SensorManager mSensorManager;
        /**
         * Accelerometer sensor.
         */
        private Sensor mSensorAccelerometer;
        /**
         * Magnetic field sensor.
         */
        private Sensor mSensorMagneticField;
        /**
         * GPS manager.
         */
        private LocationManager mLocationManager;
        /**
         * @see android.hardware.SensorEvent
         */
        private float[] mGravityVector = new float[3];
        /**
         * @see android.hardware.SensorEvent
         */
        private float[] mGeomagneticVector = new float[3];
        /**
         * @see android.hardware.SensorEvent
         */
        private float[] mRotationMatrix = new float[9];
        TextView mTextGps;
        /**
         * elapsedRealtime of the last fix, in milliseconds. With 0 the icon shows yellow once the
         * device has been up longer than GOOD_GPS_INTERVAL.
         */
        long mLastGpsUpdate = 0;

        private final Settings.OnSettingsChangeListener mSettingsOnSettingsChangeListener =
                new Settings.OnSettingsChangeListener() {

                    @Override
                    public void onSettingsChanged(Settings settings, String... keys) {
                        // Only the minimum time and minimum distance keys re-register location
                        // updates; the break gives one reset per notification even when both keys
                        // changed.
                        for (String key : keys) {
                            if (Settings.PKEY_LOCATION_LISTENER_MIN_DISTANCE.equals(key)
                                    || Settings.PKEY_LOCATION_LISTENER_MIN_TIME.equals(key)) {
                                resetLocationListeners();
                                break;
                            }
                        }
                    }
                };

        /**
         * Self-rescheduling once-a-second loop that colors the GPS icon by the age of the last
         * fix. onResume starts it and onPause stops it.
         */
        private final Handler mGpsHealthyUpdater = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (!isRemoving() && !isDetached()) {
                    // Clearing pending messages before posting the next one keeps a single tick
                    // queued, even if an extra message arrived.
                    removeCallbacksAndMessages(null);

                    // Example: last fix at 100000 ms and now 125000 gives 25000, which is green;
                    // at 131000 the age is 31000, which is yellow.
                    if (SystemClock.elapsedRealtime() - mLastGpsUpdate <= GOOD_GPS_INTERVAL) {
                        mTextGps.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                                R.drawable.ic_gps_green);
                    } else {
                        mTextGps.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                                R.drawable.ic_gps_yellow);
                    }

                    sendEmptyMessageDelayed(0, 1000L);
                }
            }
        };

        /**
         * Handle clicking on button for switching coordinates format.
         */
        private final View.OnClickListener mBtnCoordinatesFormatOnClickListener
                = new View.OnClickListener() {

            // Modern switches to native, and every other value switches to modern; the text is
            // redrawn at once.
            @Override
            public void onClick(View v) {
                // Toggle coordinates format.
                if (mSettings.getCoordinatesFormat() == Settings.COORDINATES_FORMAT_MODERN) {
                    mSettings.setCoordinatesFormat(Settings.COORDINATES_FORMAT_NATIVE);
                } else {
                    mSettings.setCoordinatesFormat(Settings.COORDINATES_FORMAT_MODERN);
                }

                updateUI();
            }
        };

        private final RadioGroup.OnCheckedChangeListener mRadioGroupWeightSystemOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id leaves the setting unchanged but still refreshes the text.
                switch (checkedId) {
                    case R.id.radio_button_meters:
                        mSettings.setSysWeightSystem(Settings.WEIGHT_SYSTEM_METRIC);
                        break;
                    case R.id.radio_button_feet:
                        mSettings.setSysWeightSystem(Settings.WEIGHT_SYSTEM_IMPERIAL);
                        break;
                }

                // Settings are written before updateUI, so the redraw reads the new unit.
                updateUI();
            }
        };

        /**
         * Listens for changes of location and/or GPS status.
         */
        private final LocationListener mLocationListener =
                new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        // Uses the same clock as mGpsHealthyUpdater, so the age comparison is
                        // consistent. getAltitude returns 0.0 when the fix carries no altitude.
                        mLastGpsUpdate = SystemClock.elapsedRealtime();
                        mAccuracy = location.getAccuracy();
                        mAltitude = location.getAltitude();
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();

                        updateUI();
                    }

                    // Provider enablement is handled by the activity's providers-changed receiver,
                    // not here.
                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };

        /**
         * Invoked on create view process.
         *
         * @param inflater           Layout inflater.
         * @param container          Root view.
         * @param savedInstanceState Saved activity state.
         * @return This fragment view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Preferences
            mSettings = Settings.getInstance(getActivity());
            // Removed again in onDestroy. The listener can call resetLocationListeners, which
            // checks lifecycle state before touching mLocationManager.
            mSettings.addOnSettingsChangeListener(mSettingsOnSettingsChangeListener);

            /* Text label saying about accuracy. */
            mStringAccuracy = getString(R.string.accuracy);

            // Expand view.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // Initialize UI components
            mTextAccuracy = (TextView) rootView.findViewById(R.id.text_accuracy);
            mTextAltitude = (TextView) rootView.findViewById(R.id.text_altitude);
            mTextAltitudeUnit = (TextView) rootView.findViewById(R.id.text_altitude_unit);
            mTextCoordinates = (TextView) rootView.findViewById(R.id.text_coordinates);
            mTextGps = (TextView) rootView.findViewById(R.id.text_gps);
            mTextHeading = (TextView) rootView.findViewById(R.id.text_heading);
            mBtnCoordinatesFormat = rootView.findViewById(R.id.image_coordinates_format);
            mRadioGroupWeightSystem = (RadioGroup) rootView.findViewById(R.id.radio_group_weight_system);

            // Set up listeners and initial state.
            mBtnCoordinatesFormat.setOnClickListener(mBtnCoordinatesFormatOnClickListener);
            // The initial check happens before the listener is attached, so restoring the stored
            // unit neither writes settings nor redraws.
            if (mSettings.getSysWeightSystem() == Settings.WEIGHT_SYSTEM_IMPERIAL) {
                mRadioGroupWeightSystem.check(R.id.radio_button_feet);
            } else {
                mRadioGroupWeightSystem.check(R.id.radio_button_meters);
            }
            mRadioGroupWeightSystem.setOnCheckedChangeListener(mRadioGroupWeightSystemOnCheckedChangeListener);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Runs after onCreateView, so the text views used by updateUI already exist. Either
            // sensor may be null on devices without it.
            super.onActivityCreated(savedInstanceState);

            /* Initialize signs. */
            mSignE = getString(R.string.sign_heading_east);
            mSignN = getString(R.string.sign_heading_north);
            mSignNE = getString(R.string.sign_heading_north_east);
            mSignNW = getString(R.string.sign_heading_north_west);
            mSignS = getString(R.string.sign_heading_south);
            mSignSE = getString(R.string.sign_heading_south_east);
            mSignSW = getString(R.string.sign_heading_south_west);
            mSignW = getString(R.string.sign_heading_west);

            /* Accelerometer and magnetic field sensors */
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            /* GPS service */
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Draws the stored settings with zero values before any fix arrives.
            updateUI();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Register location listeners to receive changes.
            resetLocationListeners();

            // Find out accelerometer and magnetic field sensors availability.
            boolean sensorsAvailable = (mSensorAccelerometer != null) && (mSensorMagneticField != null);

            // Heading needs both sensors. If the magnetic registration fails after the
            // accelerometer succeeded, every registration for this listener is removed, so heading
            // is either fully on or shown as not available.
            if (sensorsAvailable) {
                boolean sensorAccelerometerListenerRegistered = mSensorManager
                        .registerListener(this, mSensorAccelerometer,
                                SensorManager.SENSOR_DELAY_UI);

                if (sensorAccelerometerListenerRegistered) {
                    if (!mSensorManager.registerListener(this, mSensorMagneticField,
                            SensorManager.SENSOR_DELAY_UI)) {
                        mSensorManager.unregisterListener(this);
                        sensorsAvailable = false;
                    }
                } else {
                    sensorsAvailable = false;
                }
            }

            // If sensors not available tell user heading information is not available too.
            if (!sensorsAvailable) {
                mTextHeading.setText(R.string.sign_not_available);
            }

            // Starts the icon loop; its first tick runs without delay.
            mGpsHealthyUpdater.sendEmptyMessage(0);
        }

        /**
         * Releases sensors and removes location listener.
         */
        @Override
        public void onPause() {
            super.onPause();

            /* Release sensors. */
            if ((mSensorAccelerometer != null) || (mSensorMagneticField != null)) {
                mSensorManager.unregisterListener(this);
            }

            /* Remove location listeners. */
            mLocationManager.removeUpdates(mLocationListener);

            // Stops the icon loop so no tick runs while paused.
            mGpsHealthyUpdater.removeCallbacksAndMessages(null);
        }

        @Override
        public void onDestroy() {
            mSettings.removeOnSettingsChangeListener(mSettingsOnSettingsChangeListener);

            super.onDestroy();
        }

        /**
         * Updates heading information.
         *
         * @param event sensor event.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event updates only its own vector, and the heading is computed from the latest
            // pair of readings.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravityVector, 0, mGravityVector.length);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeomagneticVector, 0, mGeomagneticVector.length);
                    break;
            }

            // getRotationMatrix returns false when no matrix can be built, for example while one
            // vector is still all zeros; the label then keeps its previous text.
            if (SensorManager.getRotationMatrix(mRotationMatrix, null, mGravityVector, mGeomagneticVector)) {
                float[] orientation = SensorManager.getOrientation(mRotationMatrix, new float[3]);
                // Azimuth in degrees, between -180 and 180, with 0 at north and positive values
                // toward east.
                double heading = Math.toDegrees(orientation[0]);
                String sign;

                /* Determine current sign. */
                if ((heading >= -10) && (heading <= 10)) {
                    sign = mSignN;
                } else if ((heading > 10) && (heading < 80)) {
                    sign = mSignNE;
                } else if ((heading >= 80) && (heading <= 100)) {
                    sign = mSignE;
                } else if ((heading > 100) && (heading < 170)) {
                    sign = mSignSE;
                } else if ((heading >= 170) || (heading <= -170)) {
                    sign = mSignS;
                } else if ((heading > -170) && (heading < -100)) {
                    sign = mSignSW;
                } else if ((heading >= -100) && (heading <= -80)) {
                    sign = mSignW;
                } else {
                    sign = mSignNW;
                }

                mTextHeading.setText(sign);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            /* Do nothing. */
        }

        final void resetLocationListeners() {
            // Registers only while the fragment is attached and resumed, so a settings change
            // during pause does not start updates.
            if ((!isDetached()) && (!isRemoving()) && (isResumed())) {
                // Existing registrations are removed first, so the new minimum time and distance
                // apply to every provider.
                mLocationManager.removeUpdates(mLocationListener);

                // Listens on every provider the manager lists, not just GPS, so network and other
                // providers also feed mLocationListener.
                List<String> providers = mLocationManager.getAllProviders();

                if (providers != null) {
                    for (String provider : providers) {
                        mLocationManager.requestLocationUpdates(provider,
                                mSettings.getLocationListenerMinTime(),
                                mSettings.getLocationListenerMinDistance(), mLocationListener);
                    }
                }
            }
        }

        /**
         * Updates all bindable UI entities according to current settings.
         */
        final void updateUI() {
            // Only WEIGHT_SYSTEM_IMPERIAL selects feet, and every other value shows meters.
            // Accuracy is converted together with altitude.
            if (mSettings.getSysWeightSystem() == Settings.WEIGHT_SYSTEM_IMPERIAL) {
                // String.format uses the default locale, so the decimal separator can be a comma.
                // Example: 1234.56 m becomes "1234.6" in metric, and accuracy 4.0 becomes the
                // label followed by " 4.0m".
                mTextAltitude.setText(String.format("%.1f", Utils.Measurement.metersToFeet(mAltitude)));
                mTextAltitudeUnit.setText(UNIT_FEET);
                mTextAccuracy.setText(String.format("%s %.1f%s", mStringAccuracy, Utils.Measurement.metersToFeet(mAccuracy), UNIT_FEET));
            } else {
                mTextAltitude.setText(String.format("%.1f", mAltitude));
                mTextAltitudeUnit.setText(UNIT_METERS);
                mTextAccuracy.setText(String.format("%s %.1f%s", mStringAccuracy, mAccuracy, UNIT_METERS));
            }

            // COORDINATES_FORMAT_MODERN splits each value with decimalDegreesToDegrees. Every
            // other value shows plain decimal degrees.
            if (mSettings.getCoordinatesFormat() == Settings.COORDINATES_FORMAT_MODERN) {
                double[] decimalDegreesLatitude = Utils.Measurement.Coordinates.decimalDegreesToDegrees(mLatitude);
                double[] decimalDegreesLongitude = Utils.Measurement.Coordinates.decimalDegreesToDegrees(mLongitude);

                // Latitude goes on the first line and longitude on the second, in both formats.
                mTextCoordinates.setText(String.format("%s\n%s",
                        Texts.formatLatitudeInDegrees(decimalDegreesLatitude),
                        Texts.formatLongitudeInDegrees(decimalDegreesLongitude)));
            } else {
                mTextCoordinates.setText(String.format("%s\n%s",
                        Texts.formatLatitudeInDecimalDegrees(mLatitude),
                        Texts.formatLongitudeInDecimalDegrees(mLongitude)));
            }
        }
    }

    /**
     * Implements switching between pages.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter
            implements OnInputValuesChangeListener {

        /**
         * Page indices; they must stay within 0 to getCount() - 1, and the activity opens on
         * PAGE_BACKGROUNDS.
         */
        static final int PAGE_SHARES = 0;
        static final int PAGE_BACKGROUNDS = 1;
        static final int PAGE_SETTINGS = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Any index outside the three pages returns null; getCount keeps the pager from asking
            // for one.
            Fragment result = null;

            switch (i) {
                case PAGE_SHARES:
                    result = new FragmentShares();
                    break;
                case PAGE_BACKGROUNDS:
                    result = new FragmentBackgrounds();
                    break;
                case PAGE_SETTINGS:
                    // The adapter is attached as the settings page's validity listener, which
                    // drives onInputValuesChanged.
                    result = new FragmentSettings().setOnInputValuesChangeListener(this);
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            CharSequence result = null;

            switch (i) {
                case PAGE_SHARES:
                    // Titles are upper-cased with the default locale.
                    result = getString(R.string.share).toUpperCase();
                    break;
                case PAGE_BACKGROUNDS:
                    result = getString(R.string.backgrounds).toUpperCase();
                    break;
                case PAGE_SETTINGS:
                    result = getString(R.string.settings).toUpperCase();
                    break;
            }

            return result;
        }

        @Override
        @SuppressLint("InlinedApi")
        public void onInputValuesChanged(boolean valid) {
            // Invalid input locks the drawer open, so it cannot be swiped shut; back press runs
            // its own validation in onBackPressed.
            if (valid) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.START);
            }
        }
    }
}
