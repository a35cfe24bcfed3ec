/*
 * Offers three choices through buttons in a custom layout and reports the pick as an int code to
 * the host activity through ServiceOptionListener. Going by the Italian notes beside each call,
 * the codes are 1 for history, 2 for a new service and 3 for an existing one. Each button sends
 * its code and then closes the dialog.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.renralin.autoassistant.R;

public final class ServiceOptionsDialog extends DialogFragment {

    public static ServiceOptionsDialog getInstance() {
        return new ServiceOptionsDialog();
    }

    private final static String  TITLE = "confirm_title";
    private final static String MESSAGE = "confirm_message";
    /**
     * Set in onAttach only when the activity implements ServiceOptionListener, and cleared in
     * onDetach.
     */
    ServiceOptionListener iCSDialogResult;

    //alert dialog + context + casting

    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof ServiceOptionListener)
            iCSDialogResult = (ServiceOptionListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iCSDialogResult = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout supplies the choice buttons, so the builder gets a title but no standard
        // AlertDialog buttons.
        builder.setTitle("Scegli un'opzione");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View myView = inflater.inflate(R.layout.car_service_dialog_layout, null);

        Button historyBtn = (Button) myView.findViewById(R.id.history);
        Button newTimetableBtn = (Button) myView.findViewById(R.id.new_timetable);
        Button oldTimetableBtn = (Button) myView.findViewById(R.id.old_timetable);


        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The codes are bare ints, so the listener must read 1, 2 and 3 with the same
                // meaning.
                getResult(1);//storico
                dismiss();
            }
        });

        newTimetableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getResult(2);//nuovo tagliando
                dismiss();
            }
        });

        oldTimetableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getResult(3);//tagliando esistente
                dismiss();
            }
        });

        builder.setView(myView);

        return builder.create();
    }

    /**
     * Sends the chosen code to the activity listener stored in onAttach.
     */
    private void getResult(int result){

        iCSDialogResult.csDialogResult(result);
    }

    //manages other activities
    //event interface
    public interface ServiceOptionListener{
        /**
         * result is 1, 2 or 3, one value per layout button.
         */
        public void csDialogResult(int result);
    }
}
