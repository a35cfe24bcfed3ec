/*
 * Shows the entries returned by StateList.getState in a NumberPicker titled for choosing a
 * province, and reports the chosen index to the host activity. getInstance stores the starting
 * index. onCreateDialog sets up the picker with that row selected and keeps the position field
 * updated while scrolling. The Ok button passes position through setiGetState to the listener
 * taken in onAttach.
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
import com.renralin.autoassistant.data.StateList;

public final class StatePickerDialog extends android.support.v4.app.DialogFragment {

    public interface StateSelectListener {
        void getState(int state);
    }

    StateSelectListener iGetState;
    NumberPicker statePicker;
    /**
     * Read once per fragment instance; the picker's range is derived from its length, so any
     * number of entries fits.
     */
    String[] states = new StateList().getState();
    int position = 0;
    private static final String POSITION = "position";

    public static StatePickerDialog getInstance(int state) {

        StatePickerDialog dialog = new StatePickerDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, state);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity instanceof StateSelectListener) {
            iGetState = (StateSelectListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iGetState = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument is an index into states and must fall within 0 to states.length - 1.
        position = getArguments().getInt(POSITION);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.type_picker_layout, null);
        statePicker = (NumberPicker) view.findViewById(R.id.type_picker);
        statePicker.setMinValue(0);
        // With n entries the range is 0 to n - 1, matching the array length that
        // setDisplayedValues requires.
        statePicker.setMaxValue(states.length - 1);
        statePicker.setDisplayedValues(states);
        statePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Applied after the range is set, because NumberPicker limits the value to the current min
        // and max.
        statePicker.setValue(position);
        statePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                position = newVal;
            }
        });

        builder.setTitle("Scegli la provincia")
                .setView(view)
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();

                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reports the index, not the label; pressing Ok without scrolling returns the
                // starting index from the arguments.
                setiGetState(position);
            }
        });

        return builder.create();
    }

    private void setiGetState(int position) {
        iGetState.getState(position);
    }
}
