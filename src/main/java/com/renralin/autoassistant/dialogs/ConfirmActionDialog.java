/*
 * Shows a yes/no confirmation whose title and message come from the arguments set by getInstance.
 * Only a yes answer is reported, and it goes to a target fragment rather than the activity. Si
 * calls onActivityResult on the fragment given through setTargetFragment, passing its request
 * code, RESULT_OK and an empty Intent. No reports nothing.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public final class ConfirmActionDialog extends DialogFragment {

    public static ConfirmActionDialog getInstance(String title, String message) {
        ConfirmActionDialog dialog = new ConfirmActionDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    private final static String  TITLE = "confirm_title";
    private final static String MESSAGE = "confirm_message";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Only getInstance sets arguments, so the dialog must be created through it for args to be
        // non-null.
        Bundle args = getArguments();//setting al dialog

        builder.setTitle(args.getString(  TITLE));
        builder.setMessage(args.getString(MESSAGE));//viene chiamato  dal dialog
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // setTargetFragment must have been called before showing; the target tells this
                // result apart from others by its request code.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                onDestroy();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // No sends no result, so the target learns of a refusal only by receiving no call.
                onDestroy();
            }
        });

        return builder.create();//create del dialog
    }
}
