/*
 * Stand-in for the date picker library com.android.datetimepicker, which Maven Central does not
 * serve. It holds only the members the app calls: a dialog fragment that shows the platform date
 * picker and reports the chosen date (month 0-based, as Calendar.MONTH) to its listener.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                               int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(), (view, y, m, d) -> {
            year = y;
            monthOfYear = m;
            dayOfMonth = d;
            if (listener != null) {
                listener.onDateSet(this, y, m, d);
            }
        }, year, monthOfYear, dayOfMonth);
    }
}
