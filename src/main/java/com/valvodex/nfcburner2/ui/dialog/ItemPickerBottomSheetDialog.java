/*
 * Bottom sheet that offers two or four labelled options for a picker type and reports the chosen
 * label to a listener when it closes. The constructor stores the type, the currently shown label
 * and the listener. onViewCreated sets the title and labels, marks the current label and wires the
 * rows. Tapping a row only moves the check mark and updates pickedItem; the listener receives
 * pickedItem from onDismiss or onCancel.
 */
package com.valvodex.nfcburner2.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valvodex.nfcburner2.R;

public class ItemPickerBottomSheetDialog extends BottomSheetDialogFragment {

    private final ItemPickerType type;
    private final ItemPickerClickListener clickListener;
    /**
     * Starts as the caller's current label and changes with each row tap; it is the value handed
     * to the listener.
     */
    private String pickedItem;

    public ItemPickerBottomSheetDialog(ItemPickerType type, String pickedItem, ItemPickerClickListener clickListener) {
        this.clickListener = clickListener;
        this.type = type;
        this.pickedItem = pickedItem;
    }

    /**
     * The system recreates a sheet that was showing with this constructor. It then has no type or
     * listener, so it closes at once.
     */
    public ItemPickerBottomSheetDialog() {
        this(null, null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener the sheet has nothing to report, so it dismisses during onCreate.
        if (clickListener == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_picker_bottom_sheet_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvOption1 = view.findViewById(R.id.tv_picker_option_1);
        TextView tvOption2 = view.findViewById(R.id.tv_picker_option_2);
        TextView tvOption3 = view.findViewById(R.id.tv_picker_option_3);
        TextView tvOption4 = view.findViewById(R.id.tv_picker_option_4);
        ImageView ivOption1 = view.findViewById(R.id.iv_picker_option_1);
        ImageView ivOption2 = view.findViewById(R.id.iv_picker_option_2);
        ImageView ivOption3 = view.findViewById(R.id.iv_picker_option_3);
        ImageView ivOption4 = view.findViewById(R.id.iv_picker_option_4);
        LinearLayout btnOption1 = view.findViewById(R.id.ll_picker_option_1);
        LinearLayout btnOption2 = view.findViewById(R.id.ll_picker_option_2);
        LinearLayout btnOption3 = view.findViewById(R.id.ll_picker_option_3);
        LinearLayout btnOption4 = view.findViewById(R.id.ll_picker_option_4);
        TextView title = view.findViewById(R.id.tv_picker_title);

        // STEP and ALGORITHM show two rows and hide rows 3 and 4; STANDBY shows all four rows.
        switch (type) {
            case STEP:
                title.setText("Time step");
                tvOption1.setText("30s");
                tvOption2.setText("60s");
                btnOption3.setVisibility(View.GONE);
                btnOption4.setVisibility(View.GONE);
                break;
            case ALGORITHM:
                title.setText("Algorithm");
                tvOption1.setText("SHA1");
                tvOption2.setText("SHA256");
                btnOption3.setVisibility(View.GONE);
                btnOption4.setVisibility(View.GONE);
                break;
            case STANDBY:
                title.setText("Display off");
                tvOption1.setText("15s");
                tvOption2.setText("30s");
                tvOption3.setText("60s");
                tvOption4.setText("120s");
                btnOption3.setVisibility(View.VISIBLE);
                btnOption4.setVisibility(View.VISIBLE);
                break;
        }

        // Marks only the first row whose label equals pickedItem, for example "60s" marks row 2 of
        // the STEP sheet. A label that matches no row leaves every check mark hidden.
        if (pickedItem.equals(tvOption1.getText().toString()))
            ivOption1.setVisibility(View.VISIBLE);
        else if (pickedItem.equals(tvOption2.getText().toString()))
            ivOption2.setVisibility(View.VISIBLE);
        else if (pickedItem.equals(tvOption3.getText().toString()))
            ivOption3.setVisibility(View.VISIBLE);
        else if (pickedItem.equals(tvOption4.getText().toString()))
            ivOption4.setVisibility(View.VISIBLE);

        // Each row handler shows its own check mark and hides the other three, so exactly one mark
        // is visible after a tap.
        btnOption1.setOnClickListener(view1 -> {
            pickedItem = tvOption1.getText().toString();
            ivOption1.setVisibility(View.VISIBLE);
            ivOption2.setVisibility(View.GONE);
            ivOption3.setVisibility(View.GONE);
            ivOption4.setVisibility(View.GONE);
        });

        btnOption2.setOnClickListener(view1 -> {
            pickedItem = tvOption2.getText().toString();
            ivOption1.setVisibility(View.GONE);
            ivOption2.setVisibility(View.VISIBLE);
            ivOption3.setVisibility(View.GONE);
            ivOption4.setVisibility(View.GONE);
        });

        btnOption3.setOnClickListener(view1 -> {
            pickedItem = tvOption3.getText().toString();
            ivOption1.setVisibility(View.GONE);
            ivOption2.setVisibility(View.GONE);
            ivOption3.setVisibility(View.VISIBLE);
            ivOption4.setVisibility(View.GONE);
        });

        btnOption4.setOnClickListener(view1 -> {
            pickedItem = tvOption4.getText().toString();
            ivOption1.setVisibility(View.GONE);
            ivOption2.setVisibility(View.GONE);
            ivOption3.setVisibility(View.GONE);
            ivOption4.setVisibility(View.VISIBLE);
        });

        // Closing is the only way the choice is delivered, through onDismiss.
        view.findViewById(R.id.btn_picker_close).setOnClickListener(view1 -> dismiss());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reports pickedItem on every dismiss, so closing without a tap returns the caller's
        // original label.
        clickListener.onItemPicked(pickedItem);
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A cancel, such as a swipe down or an outside tap, also reports pickedItem.
        clickListener.onItemPicked(pickedItem);
        super.onCancel(dialog);
    }

    @Override
    public int getTheme() {
        // Applies the app's bottom sheet style instead of the default theme.
        return R.style.AppBottomSheetDialogTheme;
    }

    /**
     * Chooses the title and option labels that onViewCreated shows.
     */
    public enum ItemPickerType {
        STEP, ALGORITHM, STANDBY
    }

    /**
     * Receives the picked label text, such as "30s" or "SHA1".
     */
    public interface ItemPickerClickListener {
        void onItemPicked(String item);
    }
}
