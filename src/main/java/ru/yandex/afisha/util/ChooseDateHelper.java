package ru.yandex.afisha.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Keeps the date chosen for the schedule, today at first, and makes the dialog that changes it.
 */
public abstract class ChooseDateHelper {

    public int mYear;
    /** Zero-based, as Calendar.MONTH. */
    public int mMonth;
    public int mDay;

    private final Activity activity;

    public ChooseDateHelper(Activity activity) {
        this.activity = activity;
        Calendar today = Calendar.getInstance();
        mYear = today.get(Calendar.YEAR);
        mMonth = today.get(Calendar.MONTH);
        mDay = today.get(Calendar.DAY_OF_MONTH);
    }

    public Dialog createDatePickerDlg() {
        return new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay(year, monthOfYear, dayOfMonth);
            }
        }, mYear, mMonth, mDay);
    }

    /**
     * Called after the user has chosen a date.
     */
    public abstract void updateDisplay(int year, int monthOfYear, int dayOfMonth);
}
