/*
 * Screen for entering a hex seed, by typing or by converting Base32 input, and for picking the
 * time step, HMAC algorithm and standby time. A burn button is usable only while a token is
 * connected. onViewCreated runs initializeFields, initializeListeners, setInterfaceFromProfile and
 * clearFocus in that order, because the listeners and labels need the views and configuration
 * looked up first. The text field, picker buttons and Base32 dialog all write into the
 * MainActivity profile, and onStop copies the field text into it again. Connection changes arrive
 * through onConnected.
 */
package com.valvodex.nfcburner2.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.google.android.material.button.MaterialButton;
import com.valvodex.nfcburner2.MainActivity;
import com.valvodex.nfcburner2.R;
import com.valvodex.nfcburner2.profile.ProfileConfiguration;
import com.valvodex.nfcburner2.ui.behaviour.Connectable;
import com.valvodex.nfcburner2.ui.behaviour.FragmentProfileUpdater;
import com.valvodex.nfcburner2.ui.dialog.DialogHelper;
import com.valvodex.nfcburner2.ui.dialog.EsInputDialog;
import com.valvodex.nfcburner2.ui.dialog.GetTokenDataDialog;
import com.valvodex.nfcburner2.ui.dialog.ItemPickerBottomSheetDialog;
import com.valvodex.nfcburner2.utils.Base32;
import com.valvodex.nfcburner2.utils.Base32Validator;
import com.valvodex.nfcburner2.utils.SharedPreferencesHelper;

public class BurningSeedFragment extends CustomFragment implements FragmentProfileUpdater, Connectable {
    private ImageButton btnBurnSeed;
    private ImageButton btnScan;
    private Button btnBase32;
    private EditText mEtSeed;
    private View vInputSeed;
    /**
     * Refers to the configuration object held by the activity's profile. Picker choices edit it in
     * place and then set it back on the profile.
     */
    private ProfileConfiguration config;
    private TextView tvInfo, tvManual, tvBtnClearSeed, tvAdvice;
    private ViewGroup parentLayout, vAdvancedSettings, vButtons;
    private MaterialButton btnAdvanced;
    private ImageView ivVisibility, ivMenu, ivLogo;
    private Button btnTimeStep, btnAlgorithm, btnScreenStandby;
    private GetTokenDataDialog infoDialog;
    private SharedPreferencesHelper spHelper;
    private MainActivity activity;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeFields();
        initializeListeners();
        setInterfaceFromProfile();
        clearFocus();
    }

    @Override
    protected void initializeFields() {
        // The cast assumes the host is MainActivity. currentFragment is set so the activity's
        // field names this screen while it is showing.
        activity = (MainActivity) getActivity();
        activity.currentFragment = FragmentType.BURNING_SEED_FRAGMENT;
        config = activity.profile.getProfileConfiguration();
        // Views come from requireView(), so this must run after onCreateView has returned the
        // layout, as it does when called from onViewCreated.
        mEtSeed = requireView().findViewById(R.id.et_seed);
        vInputSeed = requireView().findViewById(R.id.cl_input_seed);
        btnScan = requireView().findViewById(R.id.btn_scan);
        btnBurnSeed = requireView().findViewById(R.id.es_btn_burn_seed);
        btnBase32 = requireView().findViewById(R.id.btn_base32);
        tvBtnClearSeed = requireView().findViewById(R.id.tv_btn_clear);
        tvManual = requireView().findViewById(R.id.tv_manual);
        tvInfo = requireView().findViewById(R.id.tv_manual_info);
        parentLayout = requireView().findViewById(R.id.constraint_layout_burn);
        vAdvancedSettings = requireView().findViewById(R.id.ll_advanced);
        vButtons = requireView().findViewById(R.id.ll_buttons);
        btnAdvanced = requireView().findViewById(R.id.btn_advanced);
        ivVisibility = requireView().findViewById(R.id.iv_visibility);
        btnTimeStep = requireView().findViewById(R.id.btn_time_step);
        btnAlgorithm = requireView().findViewById(R.id.btn_algorithm);
        btnScreenStandby = requireView().findViewById(R.id.btn_display_off);
        ivMenu = requireView().findViewById(R.id.iv_menu);
        ivLogo = requireView().findViewById(R.id.iv_logo);
        tvAdvice = requireView().findViewById(R.id.tv_turn_token);
        spHelper = new SharedPreferencesHelper(requireContext());
        activity.profile.getProfileSeed().setHexSeed("");
        infoDialog = new GetTokenDataDialog(requireActivity());
        tvManual.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Restores the hidden or shown state saved by the eye toggle, with the matching icon, and
        // keeps the caret at the end of the text.
        if (spHelper.getHideCodeState()){
            mEtSeed.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEtSeed.setSelection(mEtSeed.getText().length());
            ivVisibility.setImageResource(R.drawable.ic_invisible);
        } else {
            mEtSeed.setTransformationMethod(null);
            mEtSeed.setSelection(mEtSeed.getText().length());
            ivVisibility.setImageResource(R.drawable.ic_visible);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors updateData so the labels match the profile each time the screen returns to the
        // foreground. For example, a time step of 60 shows as "60s".
        btnTimeStep.setText(config.getTimeStep() + "s");
        btnAlgorithm.setText(config.gethMacAlgorithm().toString());
        btnScreenStandby.setText(activity.profile.getProfileSettings().getStandByTime() + "s");
    }

    @Override
    protected void initializeListeners() {
        btnBase32.setOnClickListener(new View.OnClickListener() {
            String result = "";
            public void onClick(View view) {
                activity.vibrate();
                EsInputDialog dialog = new EsInputDialog(getContext(), getResources().getString(R.string.input_base32));
                dialog.setInputType(InputType.TYPE_CLASS_TEXT);
                dialog.setMaxInputLimit(1000);
                // The positive button takes the first input field and passes it to
                // doBase32Convertation, which puts the hex into the seed field.
                dialog.setBtnPositiveOnClickListener(v -> {
                    result = dialog.getInputData()[0];
                    doBase32Convertation(result);
                });
                dialog.show();
            }
        });
        ivLogo.setOnClickListener(view ->{
            String text = "TOKEN2 NFC Burner for programmable hardware tokens.\n\n" +
                    "Important: \n" +
                    "Only compatible with certain models (part number ending with ‘-i’).";
            activity.displayInfo(text, true, "About NFC Burner");
        });
        // Both the field and the stored seed are emptied. setEmptySeed is needed because
        // setHexSeed ignores empty strings.
        tvBtnClearSeed.setOnClickListener(view -> {
            activity.vibrate();
            activity.hideSoftKeyboard(view);
            mEtSeed.setText("");
            activity.profile.getProfileSeed().setEmptySeed();
            activity.displayInfo("Seed is clear", false, null);
        });
        // Each change is passed to setHexSeed, which keeps the profile seed in step with what the
        // user sees.
        mEtSeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Because of these checks, the transition runs only when the clear button's
                // visibility actually flips, not on every keystroke.
                if (s.toString().isEmpty() && tvBtnClearSeed.getVisibility() == View.VISIBLE) {
                    TransitionManager.beginDelayedTransition(parentLayout);
                    tvBtnClearSeed.setVisibility(View.GONE);
                } else if (!s.toString().isEmpty() && tvBtnClearSeed.getVisibility() == View.GONE){
                    TransitionManager.beginDelayedTransition(parentLayout);
                    tvBtnClearSeed.setVisibility(View.VISIBLE);
                }
                activity.profile.getProfileSeed().setHexSeed(s.toString());
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        tvManual.setOnClickListener(view -> {
            inputManually();
        });
        // beginDelayedTransition must come before the visibility change so the layout change is
        // animated. The arrow icon points up while the panel is open.
        btnAdvanced.setOnClickListener(view -> {
            TransitionManager.beginDelayedTransition(parentLayout);
            if (vAdvancedSettings.getVisibility() == View.VISIBLE){
                vAdvancedSettings.setVisibility(View.GONE);
                btnAdvanced.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_arrow_down));
            } else {
                vAdvancedSettings.setVisibility(View.VISIBLE);
                btnAdvanced.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_arrow_up));
            }
        });
        // A null transformation method means the text is visible, so a tap hides it. The new state
        // is saved for initializeFields to restore next time. The clear button is recomputed from
        // the text, with whitespace-only text treated as empty.
        ivVisibility.setOnClickListener(view -> {
            TransformationMethod method = mEtSeed.getTransformationMethod();
            if (method == null){
                spHelper.saveHideCodeState(true);
                mEtSeed.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mEtSeed.setSelection(mEtSeed.getText().length());
                ivVisibility.setImageResource(R.drawable.ic_invisible);
                tvBtnClearSeed.setVisibility(mEtSeed.getText().toString().isBlank()? View.GONE : View.VISIBLE);
            } else {
                spHelper.saveHideCodeState(false);
                mEtSeed.setTransformationMethod(null);
                mEtSeed.setSelection(mEtSeed.getText().length());
                ivVisibility.setImageResource(R.drawable.ic_visible);
                tvBtnClearSeed.setVisibility(mEtSeed.getText().toString().isBlank()? View.GONE : View.VISIBLE);
            }
        });
        // In order, the menu callbacks start a QR scan, switch to manual entry, open the
        // configuration and show the info dialog. The dialog is configured after show with the
        // current connection state.
        ivMenu.setOnClickListener(view -> {
            DialogHelper.showMenu(requireContext(),
                    this,
                    d -> activity.scanQR(parentLayout),
                    d -> inputManually(),
                    d -> activity.openConfig(),
                    d ->{
                        infoDialog.show();
                        infoDialog.configureDialog(activity.isConnected());
                    });
        });
        btnBase32.setOnClickListener(new View.OnClickListener() {
            String result = "";
            public void onClick(View view) {
                activity.vibrate();
                EsInputDialog dialog = new EsInputDialog(getContext(), getResources().getString(R.string.input_base32));
                dialog.setInputType(InputType.TYPE_CLASS_TEXT);
                dialog.setMaxInputLimit(1000);
                dialog.setBtnPositiveOnClickListener(v -> {
                    result = dialog.getInputData()[0];
                    doBase32Convertation(result);
                });
                dialog.show();
            }
        });

        // All three pickers share initPickerButton. The type decides which profile value a choice
        // updates.
        initPickerButton(btnTimeStep, ItemPickerBottomSheetDialog.ItemPickerType.STEP);
        initPickerButton(btnAlgorithm, ItemPickerBottomSheetDialog.ItemPickerType.ALGORITHM);
        initPickerButton(btnScreenStandby, ItemPickerBottomSheetDialog.ItemPickerType.STANDBY);
        // The burn button starts enabled and fully opaque only if a token is already connected.
        // Later changes come through onConnected.
        btnBurnSeed.setEnabled(activity.isConnected());
        btnBurnSeed.setAlpha(activity.isConnected() ? 1.0f : 0.5f);
    }

    /**
     * Manual entry only reveals the input area and burn button. Nothing reaches the profile until
     * the user types.
     */
    private void inputManually() {
        showBurnBtn();
    }

    @Override
    protected void setInterfaceFromProfile() {
        updateData();
    }

    /**
     * Each seconds value gets an "s" suffix, the same suffix initPickerButton strips before
     * parsing. So 30 is shown as "30s" and parses back to 30.
     */
    public void updateData(){
        btnTimeStep.setText(config.getTimeStep() + "s");
        btnAlgorithm.setText(config.gethMacAlgorithm().toString());
        btnScreenStandby.setText(activity.profile.getProfileSettings().getStandByTime() + "s");
    }

    @Override
    protected void clearFocus() {
        mEtSeed.clearFocus();
    }

    /**
     * An empty field leaves the previous seed in place, since setHexSeed ignores empty input.
     */
    @Override
    public void updateProfile() {
        String newSeed = mEtSeed.getText().toString();
        activity.profile.getProfileSeed().setHexSeed(newSeed);
    }

    /**
     * Writes each byte as two lowercase hex digits. %02x on a byte prints its unsigned value, so
     * bytes 0x12 and -85 give "12ab". The builder is presized to twice the array length.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Validates before decoding. The profile is not written here; the field's text watcher passes
     * the new hex to the seed. An exception is only printed, so the user sees no message in that
     * case.
     */
    public void doBase32Convertation(String cur) {
        try {
            boolean isValid = Base32Validator.isValidBase32(cur);
            if (isValid) {
                byte[] dout = Base32.decode(cur);
                setHexSeedText(byteArrayToHex(dout), false);
                activity.displayInfo("Converted to hex", false, null);
            } else {
                activity.displayInfo("Seed is not valid", true, "Error");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null or empty hex changes nothing. Even with updateProfile false, the text watcher on
     * mEtSeed still copies the text into the profile; true also writes it through updateProfile.
     * showBurnBtn sets most of the same views again, plus the burn button and advice text.
     */
    public void setHexSeedText(String hexSeed, boolean updateProfile){
        if (hexSeed != null && !hexSeed.isEmpty()){
            mEtSeed.setText(hexSeed);
            if (updateProfile) updateProfile();
            TransitionManager.beginDelayedTransition(parentLayout);
            vInputSeed.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.GONE);
            tvManual.setVisibility(View.GONE);
            vButtons.setVisibility(View.VISIBLE);
            showBurnBtn();
        }
    }

    /**
     * Saves the field text when the fragment stops, so the profile holds the current seed after
     * leaving this screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        updateProfile();
    }

    public static BurningSeedFragment newInstance() {
        return new BurningSeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_burning_seed, container, false);
    }

    /**
     * Used for all three picker buttons. The chosen label is written to the button before the
     * profile is updated.
     */
    private void initPickerButton(Button btnPicker,
                                  ItemPickerBottomSheetDialog.ItemPickerType type) {
        btnPicker.setOnClickListener(view -> {
            new ItemPickerBottomSheetDialog(
                    type,
                    btnPicker.getText().toString(),
                    value -> {
                        btnPicker.setText(value);
                        switch (type){
                            case ALGORITHM:
                                // valueOf throws IllegalArgumentException unless the label exactly
                                // matches an HMacAlgorithm constant name.
                                config.sethMacAlgorithm(HMacAlgorithm.valueOf(value));
                                break;
                            case STANDBY:
                                // Stripping "s" turns a label like "15s" into 15. Any other
                                // non-digit text makes parseInt throw NumberFormatException.
                                activity.profile.getProfileSettings().setStandByTime(Integer.parseInt(value.replace("s", "")));
                                break;
                            case STEP:
                                config.setTimeStep(Integer.parseInt(value.replace("s", "")));
                                break;
                        }
                        // config was taken from the profile in initializeFields, so this only
                        // matters if the profile's configuration was replaced since then.
                        activity.profile.setProfileConfiguration(config);
                    }).show(getParentFragmentManager(), "ItemPickerBottomSheetDialog");
        });
    }

    /**
     * Over 500 ms, shrinks the scan button to 32/56 of its size (about 0.57) and slides it 100dp
     * right. It then reveals the burn button, advice text, seed input and button row, and hides
     * the intro text and manual link. Both widths use the same display metrics, so the scale ratio
     * does not depend on screen density.
     */
    private void showBurnBtn(){
        TransitionManager.beginDelayedTransition(parentLayout);
        // Создание анимаций
        float widthInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        float scanWidthInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(btnScan, "scaleX", widthInPixels/scanWidthInPixels);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(btnScan, "scaleY", widthInPixels/scanWidthInPixels);
        int translationXValue = 100;
        float pixelsToMove = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                translationXValue,
                getResources().getDisplayMetrics()
        );
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(btnScan, "translationX", pixelsToMove);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, translationXAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
        btnBurnSeed.setVisibility(View.VISIBLE);
        tvAdvice.setVisibility(View.VISIBLE);
        vInputSeed.setVisibility(View.VISIBLE);

        tvInfo.setVisibility(View.GONE);
        tvManual.setVisibility(View.GONE);
        vButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showBurnBtn: over 500 ms the scale returns to 1 and the translation to 0. The intro
     * views come back, the advanced panel closes with its arrow reset, and the seed field is
     * emptied, which through the text watcher also hides the clear button.
     */
    public void hideBurnBtn(){
        TransitionManager.beginDelayedTransition(parentLayout);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(btnScan, "scaleX", 1);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(btnScan, "scaleY", 1);
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(btnScan, "translationX", 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, translationXAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
        btnBurnSeed.setVisibility(View.GONE);
        tvAdvice.setVisibility(View.GONE);
        vInputSeed.setVisibility(View.GONE);

        tvInfo.setVisibility(View.VISIBLE);
        tvManual.setVisibility(View.VISIBLE);
        vButtons.setVisibility(View.GONE);
        vAdvancedSettings.setVisibility(View.GONE);
        btnAdvanced.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_arrow_down));
        mEtSeed.setText("");
    }

    /**
     * Uses the same rule as at startup: full opacity when connected, 0.5 when not. The info dialog
     * is updated only while it is showing, and infoDialog stays null until initializeFields runs.
     */
    @Override
    public void onConnected(boolean isConnected) {
        btnBurnSeed.setEnabled(isConnected);
        btnBurnSeed.setAlpha(isConnected ? 1.0f : 0.5f);
        if (infoDialog != null && infoDialog.isShowing()){
            infoDialog.onConnected(isConnected);
        }
    }
}
