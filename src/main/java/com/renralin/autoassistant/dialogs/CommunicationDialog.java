/*
 * Shows a layout with a clickable privacy-policy link and three buttons, and reports a yes or no
 * answer to the host activity through CommunicationListener. Si sends true and No sends false to
 * recieveComunication. Indietro closes the dialog without reporting anything. The listener is
 * taken from the activity in onAttach when it implements the interface and is cleared in onDetach.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renralin.autoassistant.R;

public final class CommunicationDialog extends DialogFragment {

    public static CommunicationDialog getInstance(String title, String message) {
        CommunicationDialog dialog = new CommunicationDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    public static CommunicationDialog getInstance() {
        return new CommunicationDialog();
    }

    private final static String  TIME = "confirm_timetable";
    private final static String  TITLE = "confirm_title";
    private final static String MESSAGE = "confirm_message";
    CommunicationListener iComunicationDialogResult;


    //chiamato quando fragment viene aggiunto ad attività contenitore
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof CommunicationListener)
            iComunicationDialogResult = (CommunicationListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iComunicationDialogResult = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View myView = inflater.inflate(R.layout.comunication_dialog, null);


        TextView link = (TextView) myView.findViewById(R.id.comunication_link);
        // Html.fromHtml turns the anchor into a clickable span; without the LinkMovementMethod set
        // below, the link would be drawn but would not respond to taps.
        link.setText(Html.fromHtml("<a href=\"http://www.garagepal.example/privacy.html\">Informativa sulla Privacy</a>"));
        // Resources.getColor(int) reads the gray color resource used for the link text.
        link.setLinkTextColor(getResources().getColor(R.color.colorGray));
        link.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(myView).setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Si reports true; an AlertDialog closes itself after one of its buttons is
                // clicked.
                getResult(true);
                onDestroy();

            }
        });

        // The neutral button closes without calling the listener, so the host receives no answer
        // at all.
        builder.setNeutralButton(
                "Indietro",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dismiss();
                    }
                }
        );

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // No reports false, so the host can tell a refusal from a plain close.
                getResult(false);
                onDestroy();
            }
        });

        return builder.create();
    }

    /**
     * Delivers the answer to the activity stored in onAttach.
     */
    private void getResult(boolean result){
        iComunicationDialogResult.recieveComunication(result);
    }

    //manages other activities
    //event interface
    public interface CommunicationListener{
        /**
         * true for Si, false for No; never called for Indietro.
         */
        public void recieveComunication(boolean result);
    }
}
