/*
 * Edits the profile's time step, HMAC algorithm, UTC time, auto-sync flag and standby time.
 * initializeFields fetches the profile's configuration object once, and the radio-group and
 * checkbox listeners write to it, or to the profile settings, as soon as a choice changes. The
 * listeners are attached before setInterfaceFromProfile, so loading the stored choices fires them;
 * they write the same values back and call updateProfile. updateProfile and onPause put the
 * configuration back on the profile, and they copy a typed UTC time only while auto sync is off.
 */
package com.valvodex.nfcburner2.fragments.entities;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.valvodex.nfcburner2.MainActivity;
import com.valvodex.nfcburner2.R;
import com.valvodex.nfcburner2.fragments.behaviour.FragmentProfileUpdater;
import com.valvodex.nfcburner2.profile.ProfileConfiguration;
import com.valvodex.nfcburner2.ui.FragmentType;

public class ConfigureProfileFragment extends CustomFragment implements FragmentProfileUpdater {

    /**
     * Declared again here, so this class reads its own field rather than the one in
     * CustomFragment; initializeFields assigns it.
     */
    private MainActivity activity;
    private RadioGroup rgTimeStep;
    private RadioGroup rgAlg;

    private EditText mEtUTCTime;
    private CheckBox chBoxAutoSync;
    /**
     * Fetched once in initializeFields; the listeners change it, and updateProfile sets it back on
     * the profile.
     */
    private ProfileConfiguration config;

    private Button btnBurnConfig;
    private Button btnConnect;
    private Button btnDisconnect;
    private Button btnGetInfo2;
    private RadioGroup rgStandbyTime;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listeners are attached before setInterfaceFromProfile, so checking the stored
        // choices already triggers them and calls updateProfile.
        initializeFields();
        initializeListeners();
        setInterfaceFromProfile();
        updateButtonState();
        clearFocus();
    }

    @Override
    protected void initializeFields() {
        activity = ((MainActivity) getActivity());
        activity.currentFragment = FragmentType.CONFIGURE_PROFILE_FRAGMENT;
        config = activity.profile.getProfileConfiguration();

        rgTimeStep = getView().findViewById(R.id.rg_time_step);
        rgAlg = getView().findViewById(R.id.rg_alg);
        mEtUTCTime = getView().findViewById(R.id.et_utc_time);
        chBoxAutoSync = getView().findViewById(R.id.ch_box_auto_sync);

        btnBurnConfig = getView().findViewById(R.id.es_btn_burn_config);
        btnConnect = getView().findViewById(R.id.es_btn_connect2);
        btnDisconnect = getView().findViewById(R.id.es_btn_disconnect2);
        btnGetInfo2 = getView().findViewById(R.id.es_btn_get_info2);

        rgStandbyTime = getView().findViewById(R.id.rg_standby_time);
    }

    @Override
    protected void initializeListeners() {
        rgTimeStep.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                config.setTimeStep(getRgTimeStepValue());
                updateProfile();
            }
        });

        rgAlg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                config.sethMacAlgorithm(getRgAlgValue());
                updateProfile();
            }
        });

        rgStandbyTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Standby time goes to the profile settings rather than to config; updateProfile
                // still runs, so config is stored as well.
                activity.profile.getProfileSettings().setStandByTime(getStandByTime());
                updateProfile();
            }
        });

        chBoxAutoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Calling setChecked with the state the box already has fires no further event, so
                // these calls do not recurse.
                if (!isChecked) {
                    chBoxAutoSync.setChecked(false);
                    activity.profile.getProfileConfiguration().setAutoSync(false);
                    mEtUTCTime.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    chBoxAutoSync.setChecked(true);
                    activity.profile.getProfileConfiguration().setAutoSync(true);
                    // TYPE_NULL turns off keyboard input for the time field while auto sync
                    // supplies the time; unchecking the box restores plain text input.
                    mEtUTCTime.setInputType(InputType.TYPE_NULL);
                    mEtUTCTime.clearFocus();
                    activity.hideSoftKeyboard(getView());
                }
            }
        });
    }

    /**
     * Only 30 and 60 have buttons, so any other step leaves the group's current check as it is.
     */
    private void setRgTimeStep(int intTimeStep) {
        switch (intTimeStep) {
            case 30:
                rgTimeStep.check(R.id.rb_step_30);
                break;

            case 60:
                rgTimeStep.check(R.id.rb_step_60);
                break;

        }
    }

    /**
     * Maps the checked button to 30 or 60. With nothing checked, getCheckedRadioButtonId returns
     * -1 and this method returns -2.
     */
    private int getRgTimeStepValue() {
        switch (rgTimeStep.getCheckedRadioButtonId()) {
            case R.id.rb_step_30:
                return 30;

            case R.id.rb_step_60:
                return 60;

            default:
                return -2;
        }
    }

    /**
     * Only SHA1 and SHA256 have buttons, so other algorithms leave the group unchanged; a null
     * argument throws NullPointerException at the switch.
     */
    private void setRgAlg(HMacAlgorithm hMacAlgorithm) {
        switch (hMacAlgorithm) {
            case SHA1:
                rgAlg.check(R.id.rb_sha1);
                break;

            case SHA256:
                rgAlg.check(R.id.rb_sha256);
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when neither algorithm button is checked.
     */
    private HMacAlgorithm getRgAlgValue() {
        switch (rgAlg.getCheckedRadioButtonId()) {
            case R.id.rb_sha1:
                return HMacAlgorithm.SHA1;

            case R.id.rb_sha256:
                return HMacAlgorithm.SHA256;

            default:
                return null;
        }
    }

    /**
     * Falls back to 15 when no standby button is checked, which is the same default
     * setRgStandbyTime uses.
     */
    private int getStandByTime() {
        switch (rgStandbyTime.getCheckedRadioButtonId()) {
            case R.id.tb_standby_15:
                return 15;

            case R.id.tb_standby_30:
                return 30;

            case R.id.tb_standby_60:
                return 60;

            case R.id.tb_standby_120:
                return 120;

            default:
                return 15;
        }
    }

    /**
     * Any value other than 15, 30, 60 or 120, for example 45, checks the 15 button.
     */
    private void setRgStandbyTime(int standByTime) {
        switch (standByTime) {
            case 15:
                rgStandbyTime.check(R.id.tb_standby_15);
                break;

            case 30:
                rgStandbyTime.check(R.id.tb_standby_30);
                break;

            case 60:
                rgStandbyTime.check(R.id.tb_standby_60);
                break;

            case 120:
                rgStandbyTime.check(R.id.tb_standby_120);
                break;

            default:
                rgStandbyTime.check(R.id.tb_standby_15);
                break;
        }
    }

    @Override
    public void setInterfaceFromProfile() {
        setRgTimeStep(config.getTimeStep());
        setRgAlg(config.gethMacAlgorithm());
        chBoxAutoSync.setChecked(config.isAutoSync());
        // With auto sync on, the config time is refreshed before it is written to the field.
        if (config.isAutoSync()) {
            config.synchronizeUtcTime();
        }
        // Setting the text here does not store it; only updateProfile copies it back, and only
        // while auto sync is off.
        mEtUTCTime.setText(config.getUtcTime());

        setRgStandbyTime(activity.profile.getProfileSettings().getStandByTime());
    }

    @Override
    public void updateButtonState() {
        // Connect is enabled only while disconnected; the other three buttons are enabled only
        // while connected.
        boolean isConnected = activity.isConnected();
        activity.setButtonClickable(btnConnect, !isConnected);
        activity.setButtonClickable(btnDisconnect, isConnected);
        activity.setButtonClickable(btnBurnConfig, isConnected);
        activity.setButtonClickable(btnGetInfo2, isConnected);
    }

    @Override
    protected void clearFocus() {
        mEtUTCTime.clearFocus();
    }

    @Override
    public void updateProfile() {
        // Stores the config taken in initializeFields back on the profile, with a complete UTC
        // time typed while auto sync is off.
        String utcTime = mEtUTCTime.getText().toString();
        // A string of any other length, such as 13 characters part-way through typing, is skipped,
        // and config keeps its earlier time.
        if (!config.isAutoSync() && utcTime.length() == 14) {
            config.setUtcTime(utcTime);
        }
        activity.profile.setProfileConfiguration(config);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the typed time into the profile when the screen is left.
        updateProfile();
    }

    /**
     * Returns the shared base type so both profile screens can be created alike.
     */
    public static CustomFragment newInstance() {
        return new ConfigureProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configure_profile, container, false);
    }
}
