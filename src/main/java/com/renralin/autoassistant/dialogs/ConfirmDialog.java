/*
 * Shows a yes/no question whose title and message come from its arguments, and reports the answer
 * as a boolean to the host activity through ConfirmListener. Si sends true and No sends false. The
 * listener is set in onAttach only when the activity implements the interface, and onDetach clears
 * it.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public final class ConfirmDialog extends DialogFragment {

    public static ConfirmDialog getInstance(String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Adds an int under confirm_timetable alongside the title and message.
     */
    public static ConfirmDialog getInstance(String title, String message, int timetable) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(TIME, timetable);
        dialog.setArguments(args);

        return dialog;
    }

    //variables
    private final static String  TITLE = "confirm_title";
    private final static String MESSAGE = "confirm_message";
    private final static String  TIME = "confirm_timetable";
    ConfirmListener iConfirmDialogResult;

    //alert dialog + context + casting

    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof ConfirmListener)
            iConfirmDialogResult = (ConfirmListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iConfirmDialogResult = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Both factories set arguments; creating the fragment any other way leaves args null.
        Bundle args = getArguments();//setting al dialog

        builder.setTitle(args.getString(  TITLE));
        builder.setMessage(args.getString(MESSAGE));//viene chiamato  dal dialog
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Reports true before the dialog closes; AlertDialog closes itself after a button
                // click.
                getResult(true);
                onDestroy();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Reports false, in the same way as the positive path.
                getResult(false);
                onDestroy();
            }
        });

        return builder.create();//create del dialog
    }

    /**
     * Forwards the answer to the activity listener stored in onAttach.
     */
    private void getResult(boolean result){
        iConfirmDialogResult.dialogResult(result);
    }

    //manages other activities
    //event interface
    public interface ConfirmListener{
        /**
         * true for Si, false for No.
         */
        public void dialogResult(boolean result);
    }
}
