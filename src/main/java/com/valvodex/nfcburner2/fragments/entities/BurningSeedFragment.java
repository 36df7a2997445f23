/*
 * Edits the hex seed held in the activity's shared profile. onViewCreated finds the widgets, wires
 * the listeners, loads the seed from the profile, enables buttons by connection state and clears
 * focus, in that order. A text watcher writes every edit of the seed field to the profile seed,
 * and onStop saves the field once more. A Base32 dialog decodes the text typed into it, turns the
 * bytes into lowercase hex and places the result in the field.
 */
package com.valvodex.nfcburner2.fragments.entities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvodex.nfcburner2.MainActivity;
import com.valvodex.nfcburner2.R;
import com.valvodex.nfcburner2.fragments.behaviour.FragmentProfileUpdater;
import com.valvodex.nfcburner2.profile.ProfileSeed;
import com.valvodex.nfcburner2.ui.FragmentType;
import com.valvodex.nfcburner2.ui.dialog.EsInputDialog;
import com.valvodex.nfcburner2.utils.Base32;

public class BurningSeedFragment extends CustomFragment implements FragmentProfileUpdater {

    private EditText mEtSeed;
    private Button btnBase32;
    private Button btnConnect;
    private Button btnDisconnect;
    private Button btnGetInfo;
    private Button btnBurnSeed;
    private TextView tvBtnClearSeed;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initializeFields must run first, because the later steps dereference the activity and
        // widgets it assigns and would throw NullPointerException otherwise.
        initializeFields();
        initializeListeners();
        setInterfaceFromProfile();
        updateButtonState();
        clearFocus();
    }

    @Override
    protected void initializeFields() {
        // Assigns the activity field inherited from CustomFragment, which every other method here
        // reads; the cast fails if the host is not MainActivity.
        activity = (MainActivity) getActivity();
        activity.currentFragment = FragmentType.BURNING_SEED_FRAGMENT;
        mEtSeed = getView().findViewById(R.id.et_seed);
        tvBtnClearSeed = getView().findViewById(R.id.tv_btn_clear);
        btnConnect = getView().findViewById(R.id.es_btn_connect);
        btnDisconnect = getView().findViewById(R.id.es_btn_disconnect);
        btnGetInfo = getView().findViewById(R.id.es_btn_get_info);
        btnBurnSeed = getView().findViewById(R.id.es_btn_burn_seed);
        btnBase32 = getView().findViewById(R.id.btn_base32);

    }

    @Override
    protected void initializeListeners() {

        btnBase32.setOnClickListener(new View.OnClickListener() {
            String result = "";
            @Override
            public void onClick(View view) {
                activity.vibrate();
                EsInputDialog inputDialog = new EsInputDialog(getContext(), getResources().getString(R.string.input_base32));
                inputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
                inputDialog.setMaxInputLimit(1000);
                inputDialog.setBtnPositiveOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Takes the first entry of the dialog's input array as the Base32 text.
                        result = inputDialog.getInputData()[0];
                        doBase32Convertation(result);
                        activity.displayInfo("Converted to hex", false, null);
                    }
                });
                inputDialog.show();
            }
        });

        tvBtnClearSeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.vibrate();
                activity.hideSoftKeyboard(view);

                mEtSeed.setText("");
                // Clearing the text already passes an empty string to setHexSeed through the
                // watcher; setEmptySeed then resets the profile seed by its own rule.
                activity.profile.getProfileSeed().setEmptySeed();
                activity.displayInfo("Seed is clear", false, null);
            }
        });

        mEtSeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, including the setText calls in setInterfaceFromProfile,
                // setHexSeedText and the clear button, so the profile seed follows the field text.
                activity.profile.getProfileSeed().setHexSeed(editable.toString());
            }
        });
    }

    @Override
    protected void setInterfaceFromProfile() {
        ProfileSeed profileSeed = activity.profile.getProfileSeed();

        mEtSeed.setText(profileSeed.getHexSeed());
    }

    @Override
    protected void clearFocus() {
        mEtSeed.clearFocus();
    }

    @Override
    public void updateProfile() {
        String seed = mEtSeed.getText().toString();
        activity.profile.getProfileSeed().setHexSeed(seed);
    }

    @Override
    public void updateButtonState() {
        // Connect is enabled only while disconnected; disconnect, burn and info are enabled only
        // while connected.
        boolean isConnected = activity.isConnected();
        activity.setButtonClickable(btnConnect, !isConnected);
        activity.setButtonClickable(btnDisconnect, isConnected);
        activity.setButtonClickable(btnBurnSeed, isConnected);
        activity.setButtonClickable(btnGetInfo, isConnected);
    }

    /**
     * Each byte becomes two hex digits, and a negative byte is formatted as its unsigned value, so
     * {0x1f, -1} becomes "1fff".
     */
    private static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Empty input leaves hash as "", and a decode exception is printed and also leaves it as "";
     * setHexSeedText ignores empty strings, so in both cases the field keeps its old text.
     */
    public void doBase32Convertation(String strBase32) {
        String hash = "";
        try {
            if (!strBase32.isEmpty()) {
                byte[] decoded = Base32.decode(strBase32);
                hash = byteArrayToHex(decoded);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (hash != null) {
            setHexSeedText(hash, false);
        }
    }

    /**
     * Null or empty seeds are ignored. When ifSaveSeedToProfile is true, updateProfile copies the
     * new field text to the profile after the text watcher has already passed it to setHexSeed.
     */
    public void setHexSeedText(String seed, boolean ifSaveSeedToProfile) {
        if(seed!=null) {
            if (!seed.isEmpty()) {
                mEtSeed.setText(seed);
                if (ifSaveSeedToProfile) {
                    updateProfile();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Copies the field text into the profile when the fragment stops.
        updateProfile();
    }

    public static CustomFragment newInstance() {
        return new BurningSeedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_burning_seed, container, false);

    }


}
