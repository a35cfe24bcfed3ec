/*
 * Shows a notice about the vehicle limit with one action button whose label and behaviour depend
 * on whether arguments were passed. Without arguments the text is a fixed invitation notice and
 * the button reads INVITA. With arguments from getInstance(String), the text comes from error_msg
 * and the button reads CONTATTACI. The click handler chooses its path by reading the button's
 * current label, so the labels set in onCreateDialog and the check in onClick must stay in sync.
 * The host activity, when it implements CarErrorListener, receives either car_sendSMS with the
 * invitation text or car_contacts with an empty string.
 */
package com.renralin.autoassistant.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renralin.autoassistant.R;

public final class CarErrorDialog extends DialogFragment {

    public static CarErrorDialog getInstance() {
        return new CarErrorDialog();
    }

    /**
     * Any arguments bundle, whatever err holds, switches the dialog to the CONTATTACI mode.
     */
    public static CarErrorDialog getInstance(String err) {
        CarErrorDialog error = new CarErrorDialog();
        Bundle args = new Bundle();
        args.putString("error_msg", err);
        error.setArguments(args);

        return error;
    }

    Button send_btn;
    TextView txt_error;
    CarErrorListener iCarErrorDialog;

    //alert dialog + context + casting
    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof CarErrorListener)
            iCarErrorDialog = (CarErrorListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iCarErrorDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View myView = inflater.inflate(R.layout.car_error_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        send_btn = (Button) myView.findViewById(R.id.car_send_btn);
        txt_error = (TextView) myView.findViewById(R.id.car_error_text);

        Bundle args = getArguments();
        // getInstance() leaves the arguments null, and that selects the invitation mode.
        if(args == null){
            txt_error.setText("Per aggiungere altri veicoli, invita la tua officina di fiducia ad accedere alla piattaforma.");
            send_btn.setText("INVITA");
        } else {
            txt_error.setText(args.getString("error_msg"));
            send_btn.setText("CONTATTACI");
        }

        send_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Branches on the label set above: INVITA sends the invitation, and any other
                // label asks for contacts.
                if(send_btn.getText().equals("INVITA")){

                    final String message = "Buongiorno, mi piacerebbe poter collegare il mio profilo GaragePal alla Sua officina per poter gestire al meglio i tagliandi e le scadenze dei miei veicoli. Può attivare un account visitando il seguente sito www.garagepal.example. Grazie. ";

                    iCarErrorDialog.car_sendSMS(message);
                    dismiss();

                } else {
                    // An empty string is the only data this path gives the listener.
                    iCarErrorDialog.car_contacts("");
                    dismiss();
                }
            }
        });


        // The title is the same in both modes. The OK button is added beside the layout's own
        // button and only closes the dialog.
        builder.setView(myView).setTitle("Limite veicoli massimo raggiunto") //per inserire pulsanti del dialog
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    //manages other activities
    //event interface
    public interface CarErrorListener{
        /**
         * Receives the fixed invitation text when the button reads INVITA.
         */
        void car_sendSMS(String result);

        /**
         * Called with an empty string when the button reads anything other than INVITA.
         */
        void car_contacts(String result);
    }
}
