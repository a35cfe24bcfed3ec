/*
 * Lets the user pick a vehicle type from six fixed labels in a NumberPicker and reports the chosen
 * index to the host activity. getInstance stores the starting index, and onCreateDialog selects it
 * and keeps the position field updated while scrolling. Ok forwards position through setiGetType
 * to the listener attached in onAttach, while Annulla only dismisses.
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

public final class TypePickerDialog extends android.support.v4.app.DialogFragment {

    public interface TypeSelectListener {
        void getType(int type);
    }

    /**
     * Null until onAttach finds an activity implementing TypeSelectListener, and nulled again in
     * onDetach.
     */
    TypeSelectListener iGetType;
    NumberPicker typePicker;
    /**
     * The order fixes the codes sent to the listener: index 0 is Autoveicolo, 2 is Van/Furgone and
     * 5 is Altro.
     */
    String[] typeArray = {"Autoveicolo", "Motoveicolo", "Van/Furgone", "Camion", "Camper", "Altro"};
    int position = 0;
    private static final String POSITION = "position";

    public static TypePickerDialog getInstance(int type) {

        TypePickerDialog dialog = new TypePickerDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, type);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity instanceof TypeSelectListener) {
            iGetType = (TypeSelectListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iGetType = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An index into typeArray, expected between 0 and 5.
        position = getArguments().getInt(POSITION);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.type_picker_layout, null);
        typePicker = view.findViewById(R.id.type_picker);
        typePicker.setMinValue(0);
        // Six labels give a range of 0 to 5, so every row has a displayed label as
        // setDisplayedValues requires.
        typePicker.setMaxValue(typeArray.length - 1);
        typePicker.setDisplayedValues(typeArray);
        typePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Set after the range, because NumberPicker limits the value to the current min and max.
        typePicker.setValue(position);
        typePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                position = newVal;
            }
        });

        builder.setTitle("Inserisci il tipo di veicolo")
                .setView(view)
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();

                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sends the index, not the label: Ok on Camion delivers 3.
                setiGetType(position);
            }
        });

        return builder.create();
    }

    private void setiGetType(int position) {
        iGetType.getType(position);
    }
}
