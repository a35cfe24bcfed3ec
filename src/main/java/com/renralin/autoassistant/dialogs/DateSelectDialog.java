/*
 * Shows the platform date picker preset to a date passed in as dd/MM/yyyy text, and hands the
 * picked day back to the host activity as a Date. getInstance stores the text in the arguments.
 * onCreateDialog parses it with the same format, seeds the picker and replaces both buttons.
 * "Fatto" rebuilds a date string from the picker, parses it and calls the listener taken in
 * onAttach, while "Chiudi" only dismisses.
 */
package com.renralin.autoassistant.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateSelectDialog extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateSelectListener {
        void getDate(Date date);
    }

    /**
     * Set in onAttach only when the activity implements DateSelectListener, and cleared in
     * onDetach so the fragment keeps no activity after detaching.
     */
    DateSelectListener iDatePicker;
    Date date;
    DateFormat format;
    Calendar calendar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof DateSelectListener) {
            iDatePicker = (DateSelectListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        iDatePicker = null;
    }

    public static DateSelectDialog getInstance(String date) {
        DateSelectDialog dateSelectFragment = new DateSelectDialog();

        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        dateSelectFragment.setArguments(bundle);

        return dateSelectFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePickerDialog dpd;
        format = new SimpleDateFormat("dd/MM/yyyy");

        try {
            date = format.parse(getArguments().getString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH is 0-based, the same base DatePickerDialog expects, so month is passed on
        // unchanged.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        dpd = new DatePickerDialog(getActivity(), this, year, month, day);
        dpd.setButton(DialogInterface.BUTTON_POSITIVE, "Fatto", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // DatePicker months are 0-based, hence the +1 for the MM field. Day and month are
                // not zero-padded, which the dd/MM/yyyy pattern still parses because
                // SimpleDateFormat ignores field width for separated numbers when parsing.
                String selectedDate = dpd.getDatePicker().getDayOfMonth() + "/" + (dpd.getDatePicker().getMonth() + 1) + "/" + dpd.getDatePicker().getYear();
                try {
                    date = format.parse(selectedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                getDate(date);
            }
        });
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, "Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });

        return dpd;
    }

    private void getDate(Date date) {
        iDatePicker.getDate(date);
    }

    // The chosen date is delivered by the "Fatto" button instead
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

    }
}
