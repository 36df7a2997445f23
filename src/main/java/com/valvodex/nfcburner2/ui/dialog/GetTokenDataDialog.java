/*
 * Dialog that shows card information from MainActivity.getOTPInfo in a text field and can copy it
 * to the clipboard. The context must be a MainActivity, because the constructor casts it.
 * configureDialog sets the text from the current connection state, and onConnected refills it when
 * a card connects. Back and outside taps do not close it; the close icon does.
 */
package com.valvodex.nfcburner2.ui.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.valvodex.nfcburner2.MainActivity;
import com.valvodex.nfcburner2.R;
import com.valvodex.nfcburner2.ui.behaviour.Connectable;

import java.util.Objects;

public class GetTokenDataDialog extends Dialog implements Connectable {

    private MaterialButton btnCopy, btnGetData;
    private EditText etInfo;
    private ImageView ivClose;
    private MainActivity activity;

    public GetTokenDataDialog(@NonNull Context context) {
        super(context);
        // The cast throws ClassCastException for any context that is not a MainActivity.
        activity = (MainActivity) context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_get_token_data, null);
        Objects.requireNonNull(getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);
        setCancelable(false);
        initWindowStyle(context);

        btnCopy = rootView.findViewById(R.id.btn_copy);
        btnGetData = rootView.findViewById(R.id.btn_get_data);
        etInfo = rootView.findViewById(R.id.et_results);
        ivClose = rootView.findViewById(R.id.iv_close);

        // The get-data button stays hidden; the text is filled through configureDialog and
        // onConnected instead.
        btnGetData.setVisibility(View.GONE);

        btnCopy.setOnClickListener(v -> {
            String info = etInfo.getText().toString();
            // An empty field copies nothing, so the clipboard keeps its previous content.
            if (!info.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Stored as plain text labelled "Card info".
                ClipData clip = ClipData.newPlainText("Card info", info);
                clipboard.setPrimaryClip(clip);
            }
        });
        ivClose.setOnClickListener(v -> {
            dismiss();
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initWindowStyle(Context mContext) {
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // 90% of screen width, matching EsInputDialog.
        params.width = (int) (dm.widthPixels * 0.9);
        getWindow().setAttributes(params);
    }

    public void configureDialog(boolean connected) {
        // Connected fills the info now, disconnected clears it.
        if (connected) {
            etInfo.setText(activity.getOTPInfo());
        } else {
            etInfo.setText("");
        }
    }


    @Override
    public void onConnected(boolean connected) {
        // A disconnect leaves the shown info in place; only configureDialog(false) clears it.
        if (connected) {
            etInfo.setText(activity.getOTPInfo()); // Show token info
        }
    }
}
