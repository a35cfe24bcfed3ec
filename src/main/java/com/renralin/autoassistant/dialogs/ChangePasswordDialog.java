/*
 * Asks for an account email and hands it to the host activity through
 * PasswordResetListener.getEmail when INVIA is pressed. The positive button is disabled when the
 * dialog is shown. A TextWatcher on the field re-enables it only while the text is non-empty and
 * matches Patterns.EMAIL_ADDRESS, so getEmail receives only text that passed that pattern. ANNULLA
 * only closes the dialog. The listener is the host activity, set in onAttach if it implements the
 * interface and cleared in onDetach.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renralin.autoassistant.R;

public final class ChangePasswordDialog extends DialogFragment {

    public static ChangePasswordDialog getInstance() {
        return new ChangePasswordDialog();
    }

    EditText emailText;
    PasswordResetListener iGetEditable;

    //alert dialog + context + casting
    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity myActivity = getActivity();
        if (myActivity instanceof PasswordResetListener)
            iGetEditable = (PasswordResetListener) myActivity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iGetEditable = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Declared final so the anonymous TextWatcher below can reach the created dialog's
        // buttons.
        final AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View myView = inflater.inflate(R.layout.change_password_mail_layout, null);

        emailText = (EditText) myView.findViewById(R.id.change_pass_email);

        builder.setView(myView)
                .setTitle("Inserisci l'indirizzo email del tuo account")
                .setMessage("Ti invieremo una mail con tutte le indicazioni per cambiare la password")
                .setPositiveButton("INVIA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        setiGetEditable(emailText.getText().toString());
                        dismiss();
                    }
                })
                .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dismiss();
                    }
                });

        dialog = builder.create();

        // An AlertDialog's buttons exist only once it is shown, so the first disable happens in
        // onShow rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        });

        //text watcher
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable target) {
                if(TextUtils.isEmpty(target) || !(isEmailValid(target))) {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(false);
                } else {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(true);
                }
            }
        });

        return dialog;
    }

    /**
     * Forwards the typed address to the activity listener stored in onAttach.
     */
    private void setiGetEditable(String mail){
        iGetEditable.getEmail(mail);
    }

    /**
     * matches() needs the whole input to fit the platform pattern, so a valid address followed by
     * a space fails.
     */
    final boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //manages other activities
    //event interface
    public interface PasswordResetListener{
        /**
         * Receives the address only after the button state has confirmed it matches the email
         * pattern.
         */
        void getEmail(String result);
    }
}
