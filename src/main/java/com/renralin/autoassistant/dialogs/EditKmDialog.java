/*
 * Lets the user check and edit a vehicle's kilometre count, and reports the result to the host
 * activity through EditKmListener. The starting value is the int stored by getInstance, shown with
 * the default locale's grouping separators. A DecimalTextWatcher is attached to the field, and a
 * second watcher keeps Salva enabled only while the text is non-empty. Salva passes the text
 * through DecimalTextWatcher.trimCommaOfString, parses it as an int and calls getNewKm(true,
 * value). Annulla calls getNewKm(false, -1), so -1 marks a cancelled edit.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renralin.autoassistant.R;
import com.renralin.autoassistant.data.DecimalTextWatcher;

public final class EditKmDialog extends DialogFragment {

    /**
     * Argument key shared by getInstance and onCreateDialog.
     */
    private final static String KM_KEY = "km";

    public static EditKmDialog getInstance(int km) {
        EditKmDialog dialog = new EditKmDialog();
        Bundle args = new Bundle();
        args.putInt(KM_KEY, km);
        dialog.setArguments(args);

        return dialog;
    }

    EditText editKm;
    EditKmListener iEditKm;
    /**
     * Starting kilometres, read from the arguments each time the dialog is built.
     */
    int km;

    //alert dialog + context + casting
    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EditKmListener)
            iEditKm = (EditKmListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iEditKm = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        LayoutInflater inflater = getActivity().getLayoutInflater();
        km = getArguments().getInt(KM_KEY);
        //inflating the layout connected to that dialog
        View myView = inflater.inflate(R.layout.edit_km_layout, null);

        editKm = (EditText) myView.findViewById(R.id.edit_km);

        String formatted;
        try {

            // Uses the default locale's grouping: under a comma-grouping locale, 12345 becomes
            // "12,345". The Salva handler runs the text through trimCommaOfString before parsing
            // it back.
            formatted = String.format("%,d", km);

        } catch(NumberFormatException e) {

            formatted = "";
        }
        // Set before the watchers are added below, so this initial text does not trigger them.
        editKm.setText(formatted);


        builder.setView(myView)
                .setMessage("Controlla che i Chilometri del veicolo siano aggiornati")
                .setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // This runs only while Salva is enabled, which the watcher below allows
                        // only for non-empty text.
                        getKm(true, Integer.parseInt(DecimalTextWatcher.trimCommaOfString(editKm.getText().toString())));

                        dismiss();
                    }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // false together with -1 tells the listener that nothing was saved.
                        getKm(false, -1);
                        dismiss();
                    }
                });
         dialog = builder.create();

        // Buttons exist only after show, so Salva is disabled here if the field is empty when the
        // dialog appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                String string = editKm.getText().toString();
                if(string.equals("")){
                    Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(false);
                }
            }
        });

        // Registered first, so it is called before the enabling watcher below on each edit.
        editKm.addTextChangedListener(new DecimalTextWatcher(editKm));

        editKm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable target) {
                // Deleting every digit empties the text and disables Salva; any other text enables
                // it.
                if(TextUtils.isEmpty(target)) {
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
     * Forwards the outcome to the activity listener stored in onAttach.
     */
    private void getKm(boolean saved, int km){
        iEditKm.getNewKm(saved, km);
    }

    //manages other activities
    //event interface
    public interface EditKmListener{
         /**
          * saved is true with the parsed value, or false with -1 on Annulla.
          */
         void getNewKm(boolean saved, int newKm);
    }
}
