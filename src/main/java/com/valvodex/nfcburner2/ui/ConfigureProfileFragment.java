/*
 * Edits the profile's OTP configuration: time step, HMAC algorithm, display-off time, and the UTC
 * time with its auto or manual mode. onViewCreated looks up the views, wires the listeners and the
 * time switch, then fills every widget from the profile. Picker sheets and the auto/manual switch
 * change config and then call updateProfile, which stores config back on activity.profile. The
 * burn button follows the connection state: it is set once during setup and afterwards through
 * onConnected. onPause calls updateProfile again, so a typed time also reaches the profile.
 */
package com.valvodex.nfcburner2.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.valvodex.nfcburner2.MainActivity;
import com.valvodex.nfcburner2.R;
import com.valvodex.nfcburner2.profile.ProfileConfiguration;
import com.valvodex.nfcburner2.ui.behaviour.Connectable;
import com.valvodex.nfcburner2.ui.behaviour.FragmentProfileUpdater;
import com.valvodex.nfcburner2.ui.dialog.ItemPickerBottomSheetDialog;
import com.valvodex.nfcburner2.ui.dialog.ItemPickerBottomSheetDialog.ItemPickerType;
import com.valvodex.nfcburner2.utils.MaskedTextWatcher;
import com.valvodex.nfcburner2.utils.Util;

public class ConfigureProfileFragment extends CustomFragment implements FragmentProfileUpdater, Connectable {

    /**
     * Shadows the protected activity field of CustomFragment; all code here uses this one, set in
     * initializeFields.
     */
    private MainActivity activity;
    /**
     * Fetched once in initializeFields; every picker and the time switch edit this object before
     * updateProfile writes it back.
     */
    private ProfileConfiguration config;
    private Button btnTimeStep, btnAlgorithm, btnScreenStandby;
    private EditText mEtUTCTime;
    private View switchTime, select;
    private TextView manualText, autoText;
    private ImageButton btnBurnConfig;
    Typeface mediumTypeface, boldTypeface;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first, because the listener, switch and fill steps all dereference the fields
        // it sets.
        initializeFields();
        initializeListeners();
        initTimeSwitch();
        clearFocus();

        // Runs last so the views show the stored values once every view and listener is in place.
        setInterfaceFromProfile();
    }

    @Override
    protected void initializeFields() {
        activity = ((MainActivity) getActivity());
        // Tells the activity which screen is current.
        activity.currentFragment = FragmentType.CONFIGURE_PROFILE_FRAGMENT;
        config = activity.profile.getProfileConfiguration();
        btnTimeStep = requireView().findViewById(R.id.btn_time_step);
        btnAlgorithm = requireView().findViewById(R.id.btn_algorithm);
        btnScreenStandby = requireView().findViewById(R.id.btn_display_off);
        mEtUTCTime = requireView().findViewById(R.id.et_utc_time);
        switchTime = requireView().findViewById(R.id.cl_switch);
        // item3 is the manual label and item2 the auto label; select is the sliding highlight
        // moved between them.
        manualText = switchTime.findViewById(R.id.item3);
        autoText = switchTime.findViewById(R.id.item2);
        select = switchTime.findViewById(R.id.select);
        mediumTypeface = ResourcesCompat.getFont(requireContext(), R.font.manrope_medium);
        boldTypeface = ResourcesCompat.getFont(requireContext(), R.font.manrope_bold);
        btnBurnConfig = requireView().findViewById(R.id.es_btn_burn_config);
    }

    @Override
    protected void initializeListeners() {
        // The mask has 14 placeholders (4+2+2+2+2+2), which is the length updateProfile checks
        // for.
        MaskedTextWatcher.MaskedTextWatcherHelper.setMask(mEtUTCTime, "XXXX-XX-XX XX:XX:XX");

        initPickerButton(btnTimeStep, ItemPickerType.STEP);
        initPickerButton(btnAlgorithm, ItemPickerType.ALGORITHM);
        initPickerButton(btnScreenStandby, ItemPickerType.STANDBY);

        requireView().findViewById(R.id.iv_back).setOnClickListener(v -> activity.closeConfig());
        // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed
        // and back closes the configuration instead of popping the screen.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                activity.closeConfig();
            }
        });

        // Starts disabled at half opacity when no card is connected; onConnected changes both
        // later.
        btnBurnConfig.setEnabled(activity.isConnected());
        btnBurnConfig.setAlpha(activity.isConnected() ? 1f : 0.5f);
    }

    private void initTimeSwitch() {

        // Auto mode: slides the highlight to x=0, bolds the auto label, shows the current UTC
        // date, and makes the field read-only by clearing its input type and disabling it, then
        // hides the keyboard.
        autoText.setOnClickListener(v -> {
            select.animate().x(0).setDuration(100);
            manualText.setTypeface(mediumTypeface);
            autoText.setTypeface(boldTypeface);
            mEtUTCTime.setText(Util.getCurrentUTCDate());
            // Auto-sync is set both on the object the profile returns now and on config, before
            // updateProfile stores config.
            activity.profile.getProfileConfiguration().setAutoSync(true);
            mEtUTCTime.setInputType(InputType.TYPE_NULL);
            mEtUTCTime.clearFocus();
            mEtUTCTime.setEnabled(false);
            activity.hideSoftKeyboard(getView());
            config.setAutoSync(true);
            updateProfile();
        });

        manualText.setOnClickListener(v -> {
            // Manual mode slides the highlight right by the auto label's width and re-enables text
            // entry; the typed time is only taken once it is complete.
            select.animate().x(autoText.getWidth()).setDuration(100);
            autoText.setTypeface(mediumTypeface);
            manualText.setTypeface(boldTypeface);
            mEtUTCTime.setEnabled(true);
            activity.profile.getProfileConfiguration().setAutoSync(false);
            mEtUTCTime.setInputType(InputType.TYPE_CLASS_TEXT);
            config.setAutoSync(false);
            updateProfile();
        });
    }

    /**
     * Opens a bottom sheet preselected with the button's current text; when it closes, the picked
     * label is shown on the button and parsed into the profile.
     */
    private void initPickerButton(Button btnPicker, ItemPickerType type) {
        btnPicker.setOnClickListener(v -> {
            // The sheet reports on every close, so closing without a choice returns the button's
            // own text and stores the same value again.
            ItemPickerBottomSheetDialog dialog = new ItemPickerBottomSheetDialog(type, btnPicker.getText().toString(), item -> {
                btnPicker.setText(item);
                switch (type) {
                    case STEP:
                        // Labels carry an "s" suffix, so "30s" becomes "30" and parses to 30.
                        config.setTimeStep(Integer.parseInt(item.replace("s", "")));
                        break;
                    case ALGORITHM:
                        // The label is passed as shown, for example "SHA256", to
                        // HMacAlgorithm.valueOf.
                        config.sethMacAlgorithm(HMacAlgorithm.valueOf(item));
                        break;
                    case STANDBY:
                        // Display-off time lives in the profile settings, not in config, so it is
                        // written there directly.
                        activity.profile.getProfileSettings().setStandByTime(Integer.parseInt(item.replace("s", "")));
                        break;
                }
                updateProfile();
            });
            dialog.show(getParentFragmentManager(), "ItemPickerBottomSheetDialog");
        });
    }

    @Override
    public void setInterfaceFromProfile() {
        // Appends "s" so the text matches the picker's labels, such as "60s", and the current
        // option gets its check mark.
        btnTimeStep.setText(config.getTimeStep() + "s");
        btnAlgorithm.setText(config.gethMacAlgorithm().toString());

        if (config.isAutoSync()) {
            // Auto mode refreshes the config time before the field is filled.
            config.synchronizeUtcTime();
            select.setX(0);
            manualText.setTypeface(mediumTypeface);
            autoText.setTypeface(boldTypeface);
            mEtUTCTime.setText(Util.getCurrentUTCDate());
            mEtUTCTime.setInputType(InputType.TYPE_NULL);
            mEtUTCTime.clearFocus();
            mEtUTCTime.setEnabled(false);
        } else {
            // Delayed by 100 ms so autoText has been laid out; before layout getWidth() returns 0
            // and the highlight would stay on auto.
            autoText.postDelayed(() -> select.setX(autoText.getWidth()), 100);
            autoText.setTypeface(mediumTypeface);
            manualText.setTypeface(boldTypeface);
            mEtUTCTime.setEnabled(true);
            mEtUTCTime.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Runs in both branches, so the field ends up showing config's stored time, replacing the
        // date set in the auto branch.
        mEtUTCTime.setText(config.getUtcTime());
        btnScreenStandby.setText(activity.profile.getProfileSettings().getStandByTime() + "s");
    }

    @Override
    protected void clearFocus() {
        mEtUTCTime.clearFocus();
    }

    @Override
    public void onConnected(boolean connected) {
        // Enabled at full opacity when connected, disabled at half opacity otherwise.
        btnBurnConfig.setEnabled(connected);
        btnBurnConfig.setAlpha(connected ? 1f : 0.5f);
    }

    @Override
    public void updateProfile() {
        // For STANDBY the settings were already changed in place; this writes config only. A
        // complete manual time typed into the field is taken into config first.
        String utcTime = MaskedTextWatcher.MaskedTextWatcherHelper.getRawInput(mEtUTCTime);
        // Only a fully typed time, all 14 placeholders filled, replaces the stored one; a partly
        // typed time is ignored.
        if (!config.isAutoSync() && utcTime.length() == 14) {
            config.setUtcTime(utcTime);
        }
        activity.profile.setProfileConfiguration(config);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the typed time into the profile when the screen is left, before the activity
        // saves the profile on stop.
        updateProfile();
    }

    @NonNull
    public static CustomFragment newInstance() {
        return new ConfigureProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configure_profile, container, false);
    }
}
