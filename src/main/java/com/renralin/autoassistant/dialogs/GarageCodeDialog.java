/*
 * Lets the user edit a garage code in a text field and sends the edited text to the host activity.
 * getInstance stores the current code in the arguments. onCreateDialog inflates the layout, fills
 * the field from those arguments and wires the two layout buttons. onAttach and onDetach keep the
 * listener tied to the attached activity.
 */
package com.renralin.autoassistant.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renralin.autoassistant.R;

public final class GarageCodeDialog extends android.support.v4.app.DialogFragment {

    public interface GarageCodeListener {
        void modifyGarageCode(String code);
    }

    /**
     * Taken from the activity in onAttach when it implements GarageCodeListener, and set back to
     * null in onDetach.
     */
    GarageCodeListener iModifyGarageCodeDialog;

    EditText editCode;
    Button saveButton, exitButton;

    private static final String GARAGE_CODE = "garage_code";

    public static GarageCodeDialog getInstance(String code) {
        GarageCodeDialog dialog = new GarageCodeDialog();

        //Bundle the garage code to the fragment
        Bundle args = new Bundle();
        args.putString(GARAGE_CODE, code);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof GarageCodeListener) {
            iModifyGarageCodeDialog = (GarageCodeListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iModifyGarageCodeDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.modify_garage_code_dialog, null);
        editCode = view.findViewById(R.id.edit_code);
        saveButton = view.findViewById(R.id.save_code_btn);
        exitButton = view.findViewById(R.id.exit_code_btn);

        //get the garage code from the arguments
        String code = getArguments().getString(GARAGE_CODE);
        editCode.setText(code);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);

        // These are buttons from the inflated layout, not AlertDialog buttons, so nothing closes
        // the dialog automatically and each handler calls dismiss itself.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is passed exactly as typed, including an empty string if the field was
                // cleared.
                iModifyGarageCodeDialog.modifyGarageCode(editCode.getText().toString());
                dismiss();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return dialog.create();
    }
}
