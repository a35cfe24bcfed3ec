/*
 * Lists durations of 1 to 24 months and sends the tapped row to the host activity. The activity is
 * captured in onAttach when it implements MonthSelectListener and cleared in onDetach. A tap both
 * reports and dismisses, so there are no confirm buttons.
 */
package com.renralin.autoassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renralin.autoassistant.R;

public final class MonthListDialog extends android.support.v4.app.DialogFragment {

    public interface MonthSelectListener {
        void getMonth(int month);
    }

    MonthSelectListener iListDialog;

    public static MonthListDialog getInstance() {

        MonthListDialog dialog = new MonthListDialog();

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof MonthSelectListener) {
            iListDialog = (MonthSelectListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iListDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_dialog_layout, null);



        builder.setView(view);


        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        // The adapter shows the labels from generateArray in order, so a list position equals an
        // array index.
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, generateArray());
        listView.setAdapter(stringArrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                getPosition(position);
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Index 0 holds the singular "1 mese", and every later index i holds i + 1 with the plural,
     * ending at "24 mesi" at index 23.
     */
    private String[] generateArray() {
        String[] array = new String[24];
        array[0] = "1 mese";
        for (int i = 1; i<24; i++) {
            array[i] = (i + 1) + " mesi";
        }

        return array;
    }

    private void getPosition(int position) {
        // The listener gets the 0-based row, one less than the months shown: tapping "6 mesi"
        // sends 5.
        iListDialog.getMonth(position);
    }
}
