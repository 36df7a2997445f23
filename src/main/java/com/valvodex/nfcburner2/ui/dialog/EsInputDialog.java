/*
 * Single-line input dialog with a title, a close icon and a positive button, sized to 90% of the
 * screen width. Callers set the input type, a length limit and a positive-button listener, then
 * read the text with getInputData. Back and outside taps do not close it, so only the close icon
 * or the positive button do.
 */
package com.valvodex.nfcburner2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.valvodex.nfcburner2.R;

import java.util.Objects;

public class EsInputDialog extends Dialog {
    private MaterialButton btnPositive;
    private EditText mEditText;

    public EsInputDialog(@NonNull Context context, String title) {
        super(context);
        initView(context, title);
    }

    private void initView(Context context, String title) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.es_dialog_input, null);
        // The title feature must be removed before setContentView, because window features cannot
        // be requested once content is added.
        Objects.requireNonNull(getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);

        btnPositive = rootView.findViewById(R.id.es_btn_msg_dialog_positive);
        mEditText = rootView.findViewById(R.id.es_et_input);
        rootView.findViewById(R.id.iv_close).setOnClickListener(view -> dismiss());

        TextView tvTitle = rootView.findViewById(R.id.es_tv_input_title);
        tvTitle.setText(title);

        // Blocks back and outside taps, so the close icon and the positive button are the only
        // ways to dismiss.
        setCancelable(false);
        initWindowStyle(context);
        initEvent();
    }

    private void initWindowStyle(Context context) {
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width is 90% of the screen, for example 1080 px gives 972 px; the transparent background
        // lets the layout's own shape show.
        params.width = (int) (dm.widthPixels * 0.9);
        getWindow().setAttributes(params);
    }

    private void initEvent() {
        // Default behaviour: the positive button only dismisses until
        // setBtnPositiveOnClickListener replaces it.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setInputType(int inputType) {
        mEditText.setInputType(inputType);
    }

    public void setBtnPositiveOnClickListener(final View.OnClickListener clickListener) {

        // Dismisses first and then calls the caller's listener, if any; the EditText keeps its
        // text, so getInputData still works inside that listener.
        View.OnClickListener onclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (null != clickListener) {
                    clickListener.onClick(view);
                }
            }
        };

        btnPositive.setOnClickListener(onclickListener);

    }

    public String[] getInputData() {
        // Always a one-element array holding the field's current text.
        return new String[]{mEditText.getText().toString()};
    }

    public void setMaxInputLimit(int limit) {
        // Replaces any existing filters with a single length filter, so text beyond limit
        // characters cannot be entered.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    }
}
