/*
 * Builds two Material alert dialogs from inflated layouts, each with the same rounded background
 * and 16 dp side insets. showMenu offers four actions, each running its optional listener and then
 * dismissing the menu. showInfoDialog shows a title and a text with a single OK button that
 * dismisses it.
 */
package com.valvodex.nfcburner2.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvodex.nfcburner2.R;
import com.valvodex.nfcburner2.ui.BurningSeedFragment;
import com.valvodex.nfcburner2.utils.Util;

import java.util.Objects;

public class DialogHelper {

    /**
     * Each of the four listeners may be null; that button then only closes the menu. The close
     * icon dismisses without running any listener.
     */
    public static void showMenu(Context context, BurningSeedFragment burningSeedFragment, View.OnClickListener addQrClickListener, View.OnClickListener addManuallyClickListener, View.OnClickListener configurationClickListener, View.OnClickListener informationClickListener) {
        // Inflated without a parent because the dialog supplies its own container through setView.
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_menu, null);
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context)
                .setView(layout)
                .setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog))
                .setBackgroundInsetStart(Util.dip2px(context, 16))
                .setBackgroundInsetEnd(Util.dip2px(context, 16))
                .create();

        layout.findViewById(R.id.iv_close).setOnClickListener(v -> alertDialog.dismiss());

        layout.findViewById(R.id.btn_add_qr).setOnClickListener(view -> {
            // The caller's action runs before the dismiss, so it can open a new screen or dialog
            // while the menu is still showing.
            if (addQrClickListener != null)
                addQrClickListener.onClick(view);
            alertDialog.dismiss();
        });

        layout.findViewById(R.id.btn_add_manually).setOnClickListener(view -> {
            if (addManuallyClickListener != null)
                addManuallyClickListener.onClick(view);
            alertDialog.dismiss();
        });

        layout.findViewById(R.id.btn_configuration).setOnClickListener(view -> {
            if (configurationClickListener != null)
                configurationClickListener.onClick(view);
            alertDialog.dismiss();
        });

        layout.findViewById(R.id.btn_information).setOnClickListener(view -> {
            if (informationClickListener != null)
                informationClickListener.onClick(view);
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * Title and text are set before the dialog is built; OK only dismisses it.
     */
    public static void showInfoDialog(Context context, String title, String text) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_info, null);
        TextView tvTitle = layout.findViewById(R.id.tv_title);
        TextView tvText = layout.findViewById(R.id.tv_info);
        View btnOk = layout.findViewById(R.id.btn_ok);

        // Only the exact title "About NFC Burner" switches the text to inherited alignment; every
        // other title keeps the layout's alignment.
        if (Objects.equals(title, "About NFC Burner"))
            tvText.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);

        tvTitle.setText(title);
        tvText.setText(text);
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context)
                .setView(layout)
                .setBackground(ContextCompat.getDrawable(context, R.drawable.shape_dialog))
                .setBackgroundInsetStart(Util.dip2px(context, 16))
                .setBackgroundInsetEnd(Util.dip2px(context, 16))
                .create();

        btnOk.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.show();
    }
}
