/*
 * Shows a layout with a code field and three buttons, and reports the user's choices to the host
 * activity through AddGarageCodeListener. onAttach keeps the activity as the listener only when it
 * implements that interface, and onDetach clears it, so the listener is set only while the
 * fragment is attached. The send button passes a fixed Italian invitation text to sendSMS and
 * leaves the dialog open. Save passes the typed code to setGarageCode and then closes the dialog.
 * Exit only closes it.
 */
package com.renralin.autoassistant.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renralin.autoassistant.R;

public final class AddGarageCodeDialog extends DialogFragment {

    public static AddGarageCodeDialog getInstance() {
        return new AddGarageCodeDialog();
    }

    /**
     * These views are looked up in onCreateDialog and stay null until that method has run.
     */
    EditText editCode;
    Button saveButton, exitButton, sendButton;
    /**
     * Host activity cast in onAttach; null when the activity does not implement the listener, and
     * again after onDetach.
     */
    AddGarageCodeListener iAddGarageCodeDialog;

    //alert dialog + context + casting
    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof AddGarageCodeListener)
            iAddGarageCodeDialog = (AddGarageCodeListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iAddGarageCodeDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because AlertDialog.Builder.setView attaches the view, not the
        // inflater.
        View myView = inflater.inflate(R.layout.add_garage_code_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        editCode = (EditText) myView.findViewById(R.id.insert_code);
        saveButton = (Button) myView.findViewById(R.id.save_code_btn);
        exitButton = (Button) myView.findViewById(R.id.exit_code_btn);
        sendButton = (Button) myView.findViewById(R.id.send_btn);

        builder.setView(myView);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The send handler does not dismiss, so the dialog stays open and the user can
                // still save a code afterwards.
                String message = "Buongiorno, mi piacerebbe poter collegare il mio profilo GaragePal alla Sua officina per poter gestire al meglio i tagliandi e le scadenze dei miei veicoli. Può attivare un account visitando il seguente sito www.garagepal.example. Grazie. ";
                iAddGarageCodeDialog.sendSMS(message);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is passed exactly as typed, including an empty string, because this
                // handler does no checking.
                String code = editCode.getText().toString();
                iAddGarageCodeDialog.setGarageCode(code);
                dismiss();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //manages other activities
    //event interface
    public interface AddGarageCodeListener{
        /**
         * Receives the fixed invitation text from the send button.
         */
        void sendSMS(String result);

        /**
         * Receives the raw content of the code field just before the dialog closes.
         */
        void setGarageCode(String code);
    }
}
