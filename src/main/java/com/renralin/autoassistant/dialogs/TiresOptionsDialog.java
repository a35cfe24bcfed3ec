/*
 * Presents three buttons from a custom layout and reports which one was pressed to the host
 * activity as the number 1, 2 or 3. The listener is taken from the activity in onAttach when it
 * implements TiresResultListener, and dropped in onDetach. Each button reports its number and then
 * dismisses the dialog.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.renralin.autoassistant.R;

public final class TiresOptionsDialog extends android.support.v4.app.DialogFragment {

    public interface TiresResultListener {
        void tiresDialogResult(int option);
    }

    /**
     * Null until onAttach finds an activity implementing TiresResultListener, and nulled again in
     * onDetach.
     */
    TiresResultListener iTiresDialogResult;

    private static final String TITLE = "confirm_title";
    private static final String MESSAGE = "confirm_message";

    public static TiresOptionsDialog getInstance() {

        TiresOptionsDialog fragment = new TiresOptionsDialog();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof TiresResultListener) {
            iTiresDialogResult = (TiresResultListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iTiresDialogResult = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Scegli un'opzione");
        View view = getActivity().getLayoutInflater().inflate(R.layout.tires_dialog_layout, null);
        Button changeOverButton = view.findViewById(R.id.tires_history);
        Button newTimeTable = view.findViewById(R.id.tires_new_timetable);
        Button oldTimeTable = view.findViewById(R.id.tires_old_timetable);

        // Option codes by layout id: tires_history sends 1, tires_new_timetable sends 2 and
        // tires_old_timetable sends 3; the receiving activity must use the same numbering.
        changeOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getResult(1);
                dismiss();
            }
        });

        newTimeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getResult(2);
                dismiss();
            }
        });

        oldTimeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getResult(3);
                dismiss();
            }
        });

        // The buttons live in this view, so the builder adds no buttons of its own and each one
        // closes the dialog through its own dismiss call.
        dialog.setView(view);

        return dialog.create();
    }

    private void getResult(int option) {
        iTiresDialogResult.tiresDialogResult(option);
    }
}
