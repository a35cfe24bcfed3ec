/*
 * Shows a title and message from its arguments with Ok and No buttons, and reports which one was
 * pressed to the host activity through AlertListener.onDialogDismiss. Ok sends true and No sends
 * false, and each then closes the dialog. onStart recolours the positive button once the dialog
 * exists.
 */
package com.renralin.autoassistant.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.renralin.autoassistant.R;

public final class MessageDialog extends DialogFragment {

    public static MessageDialog getInstance(String title, String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    //variables
    private final static String MESSAGE = "alert_message";
    private final static String TITLE = "alert_title";
    /**
     * Set in onAttach only if the activity implements AlertListener, and cleared in onDetach.
     */
    AlertListener iAlertDialog;

    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof AlertListener)
            iAlertDialog = (AlertListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iAlertDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getInstance is the only place arguments are set, so the dialog must be created through
        // it.
        Bundle args = getArguments();//setting al dialog

        builder.setTitle(
                args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        iAlertDialog.onDialogDismiss(true);
                        dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        iAlertDialog.onDialogDismiss(false);
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast holds because onCreateDialog returns an android.app.AlertDialog, and getButton
        // finds the button because super.onStart has already shown the dialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Resources.getColor(int) reads colorPrimary for the Ok button text.
        positive.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    //manages other activities
    //event interface
    public interface AlertListener {
        /**
         * true for Ok, false for No.
         */
        void onDialogDismiss(boolean result);
    }

}
