/*
 * Settings screen that shows the location listener's minimum distance and minimum time as editable
 * text, plus a background auto-update switch, all backed by the shared Settings object. updateUI
 * fills the fields from Settings on resume and again when the weight system changes. Distance is
 * shown in feet or meters to match the weight system, and time in whole minutes. Each edit is
 * checked as digits only and reported to the OnInputValuesChangeListener, while
 * validateAndCommitSettings, called by the host, parses both fields and writes them back. The
 * switch, unlike the text fields, saves as soon as it is toggled.
 */
package com.quavotec.Altimeter.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.listeners.OnInputValuesChangeListener;
import com.quavotec.Altimeter.services.BackgroundUpdaterService;
import com.quavotec.Altimeter.utils.Dlg;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Utils;

public class FragmentSettings extends Fragment {
    private OnInputValuesChangeListener mOnInputValuesChangeListener;
    private Settings mSettings;
    private EditText mTextMinDistance;
    private TextView mTextMinDistanceDesc;
    private EditText mTextMinTime;
    private CompoundButton mCheckAutoUpdateBackground;
    /**
     * Refreshes the fields only when the first changed key is the weight system, so the distance
     * is redrawn in the new unit; other keys and an empty key list are ignored.
     */
    private final Settings.OnSettingsChangeListener mSettingsOnSettingsChangeListener = new Settings.OnSettingsChangeListener() {
        @Override
        public void onSettingsChanged(Settings settings, String... keys) {
            if (keys.length == 0) return;
            final String key = keys[0];
            if (Settings.PKEY_SYS_WEIGHT_SYSTEM.equals(key)) {
                updateUI();
            }
        }
    };
    /**
     * Shared by both number fields, so each report reflects only the field just edited, not both
     * together.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (getOnInputValuesChangeListener() != null) {
                // matches needs the whole text to be digits, so "12" is valid while "", "-3" or
                // "1.5" are not; a digit string too long for an int still passes here and is
                // caught later by parseInt.
                final boolean isValid = !TextUtils.isEmpty(s)
                        && s.toString().matches("[0-9]+");
                getOnInputValuesChangeListener().onInputValuesChanged(isValid);
            }
        }
    };
    private final CompoundButton.OnCheckedChangeListener mCheckAutoUpdateBackgroundOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag is saved before startToSetupAlarms runs, so that call reads the new value.
            mSettings.setAutoUpdateBackground(isChecked);
            BackgroundUpdaterService.startToSetupAlarms(getActivity());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSettings = Settings.getInstance(getActivity());
        // Registered here and removed in onDestroy, so the listener can call updateUI while the
        // fragment lives.
        mSettings.addOnSettingsChangeListener(mSettingsOnSettingsChangeListener);

        final View view = inflater.inflate(R.layout.fragment_settings, null);
        mTextMinDistance = (EditText) view.findViewById(R.id.text_min_distance);
        mTextMinDistanceDesc = (TextView) view.findViewById(R.id.text_min_distance_desc);
        mTextMinTime = (EditText) view.findViewById(R.id.text_min_time);
        mCheckAutoUpdateBackground = (CompoundButton) view.findViewById(R.id.checkbox_auto_update_background);

        // The setText calls in updateUI also pass through this watcher, so loading stored values
        // reports their validity too.
        mTextMinDistance.addTextChangedListener(mTextWatcher);
        mTextMinTime.addTextChangedListener(mTextWatcher);

        // set the initial state before attaching the listener so it is not triggered
        mCheckAutoUpdateBackground.setChecked(mSettings.isAutoUpdateBackground());
        mCheckAutoUpdateBackground.setOnCheckedChangeListener(mCheckAutoUpdateBackgroundOnCheckedChangeListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onDestroy() {
        mSettings.removeOnSettingsChangeListener(mSettingsOnSettingsChangeListener);
        super.onDestroy();
    }

    /**
     * Returns this so the call can be chained after construction; while the listener is null,
     * validity is not reported.
     */
    public FragmentSettings setOnInputValuesChangeListener(OnInputValuesChangeListener listener) {
        mOnInputValuesChangeListener = listener;
        return this;
    }

    public OnInputValuesChangeListener getOnInputValuesChangeListener() {
        return mOnInputValuesChangeListener;
    }

    /**
     * Writes stored values into the fields; the minimum time is stored in milliseconds and shown
     * in whole minutes by integer division, so 300000 shows "5" and 90000 shows "1".
     */
    private void updateUI() {
        // WEIGHT_SYSTEM_IMPERIAL selects feet. Any other value shows meters, the stored unit.
        if (mSettings.getSysWeightSystem() == Settings.WEIGHT_SYSTEM_IMPERIAL) {
            mTextMinDistanceDesc.setText(String.format("%s %s",
                    getString(R.string.desc_gps_listener_min_distance),
                    getString(R.string.msg_in_feet)));
            // %.0f rounds the converted feet to a whole number, so the field passes the
            // digits-only check.
            mTextMinDistance.setText(String.format("%.0f", Utils.Measurement.metersToFeet(mSettings.getLocationListenerMinDistance())));
        } else {
            mTextMinDistanceDesc.setText(String.format("%s %s",
                    getString(R.string.desc_gps_listener_min_distance),
                    getString(R.string.msg_in_meters)));
            mTextMinDistance.setText(String.format("%d", mSettings.getLocationListenerMinDistance()));
        }
        mTextMinTime.setText(Long.toString(mSettings.getLocationListenerMinTime() / DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * On a bad field it shows a toast, focuses that field and returns false; a bad distance
     * returns at once, so the time is then neither parsed nor saved, while a bad time keeps the
     * distance already saved.
     */
    public boolean validateAndCommitSettings() {
        boolean isSaved = true;

        try {
            int minDistance = Integer.parseInt(mTextMinDistance.getText().toString());
            if (mSettings.getSysWeightSystem() == Settings.WEIGHT_SYSTEM_IMPERIAL) {
                // Rounded to whole meters, so the whole feet shown for a stored value commit back to it.
                minDistance = (int) Math.round(Utils.Measurement.feetToMeters(minDistance));
            }
            mSettings.setLocationListenerMinDistance(minDistance);
        } catch (Throwable e) {
            mTextMinDistance.requestFocus();
            Dlg.toast(getActivity(), R.string.msg_enter_valid_distance, Toast.LENGTH_SHORT);
            return false;
        }

        try {
            final int minTime = Integer.parseInt(mTextMinTime.getText().toString());
            // int minutes times the long MINUTE_IN_MILLIS is computed in long, so "5" is stored as
            // 300000 without int overflow.
            mSettings.setLocationListenerMinTime(minTime * DateUtils.MINUTE_IN_MILLIS);
        } catch (Throwable e) {
            mTextMinTime.requestFocus();
            Dlg.toast(getActivity(), R.string.msg_enter_valid_time, Toast.LENGTH_SHORT);
            isSaved = false;
        }

        return isSaved;
    }
}
