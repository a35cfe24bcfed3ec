/*
 * Lets the user edit a vehicle's kilometre count and returns the new value to the fragment set
 * with setTargetFragment. The starting value is getInstance's int argument, shown with the default
 * locale's grouping. A DecimalTextWatcher is attached to the field, and a second watcher keeps
 * Salva enabled only while the field is non-empty. Salva parses the text after
 * DecimalTextWatcher.trimCommaOfString and sends it to the target's onActivityResult as the km
 * extra with RESULT_OK. Annulla closes without calling the target.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

public final class EditKmResultDialog extends DialogFragment {

    /**
     * Argument key written by getInstance and read back in onCreateDialog.
     */
    private final static String KM_KEY = "km";

    public static EditKmResultDialog getInstance(int km) {
        EditKmResultDialog dialog = new EditKmResultDialog();
        Bundle args = new Bundle();
        args.putInt(KM_KEY, km);
        dialog.setArguments(args);

        return dialog;
    }

    EditText editKm;
    /**
     * Holds the starting value at first, then the parsed value once Salva is pressed.
     */
    int km;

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

            // Under a comma-grouping locale, 12345 is shown as "12,345"; the Salva handler cleans
            // the text with trimCommaOfString before parsing.
            formatted = String.format("%,d", km);

        } catch(NumberFormatException e) {

            formatted = "";
        }
        // Set before either watcher is added, so this initial text does not trigger them.
        editKm.setText(formatted);


        builder.setView(myView)
                .setMessage("Aggiorna i chilometri del veicolo per aggiornare lo stato delle scadenze")
                .setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        String delComma = editKm.getText().toString();
                        delComma = DecimalTextWatcher.trimCommaOfString(delComma);
                        // The parsed value replaces the starting km and is the value sent to the
                        // target.
                        km = Integer.parseInt(delComma);

                        Intent myIntent = new Intent();
                        // The receiving fragment reads the value under the key "km", so both sides
                        // must use the same key.
                        myIntent.putExtra("km", km);
                        // getTargetFragment ritorna il fragment che ha usato setTargetFragment.
                        Fragment targetFragment = getTargetFragment();
                        // The request code set together with the target lets it tell this result
                        // apart from others.
                        int targetCode = getTargetRequestCode();
                        targetFragment.onActivityResult(
                                targetCode,
                                Activity.RESULT_OK,
                                myIntent
                        );

                        dismiss();
                    }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Cancel sends nothing, so the target gets no onActivityResult call.
                        dismiss();
                    }
                });
        dialog = builder.create();

        // Buttons exist only after show, so Salva is disabled here if the field starts empty.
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

        // Registered first, so it runs before the enabling watcher on each edit.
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
                // Empty text disables Salva, so the parse above is reached only with some text
                // present.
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

}
