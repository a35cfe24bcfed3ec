/*
 * Offers a scrolling list of 50 kilometre steps, from 1,000 to 50,000, and reports the chosen row
 * to the host activity. getInstance stores the starting row. onCreateDialog builds the labels,
 * configures the NumberPicker and keeps the position field in step with scrolling. The Ok button
 * forwards position through setiGetkm to the listener attached in onAttach.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.renralin.autoassistant.R;

public final class KmPickerDialog extends android.support.v4.app.DialogFragment {

    public interface KmSelectListener {
        void getNextKm(int km);
    }

    KmSelectListener iGetKm;
    NumberPicker kmPicker;
    /**
     * Labels for the picker rows; the loop in onCreateDialog fills exactly these 50 slots.
     */
    String[] kmArray = new String[50];
    int position = 0;
    private static final String POSITION = "position";

    /**
     * position is a picker index from 0 to 49, not a distance. It selects the row shown first.
     */
    public static KmPickerDialog getInstance(int position) {

        KmPickerDialog dialog = new KmPickerDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity instanceof KmSelectListener) {
            iGetKm = (KmSelectListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iGetKm = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        position = getArguments().getInt(POSITION);
        for (int i = 0; i < 50; i++) {
            try {
                // Row i shows (i + 1) * 1000 with a grouping separator from the default locale, so
                // row 4 reads 5,000 or 5.000 depending on the device language.
                kmArray[i] = String.format("%,d", (i + 1) * 1000);
            } catch (NumberFormatException e ) {

            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.type_picker_layout, null);
        kmPicker = (NumberPicker) view.findViewById(R.id.type_picker);
        kmPicker.setMinValue(0);
        kmPicker.setMaxValue(kmArray.length - 1);
        kmPicker.setDisplayedValues(kmArray);
        // Blocks focus on the picker's inner text field, so the keyboard does not open and rows
        // can only be scrolled, not typed.
        kmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Set after the range, because NumberPicker keeps the value within the current min and
        // max.
        kmPicker.setValue(position);
        kmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                position = newVal;
            }
        });

        builder.setTitle("Inserisci i chilometri")
                .setView(view)
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();

                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sends the row index, not the distance: Ok on the row 5,000 delivers 4. Without
                // any scrolling it delivers the row from the arguments.
                setiGetkm(position);
            }
        });

        return builder.create();
    }

    private void setiGetkm(int position) {
        iGetKm.getNextKm(position);
    }
}
