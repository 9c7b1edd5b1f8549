/*
 * Shows a date picker that starts on the day of an optional millisecond timestamp argument. When a
 * date is set, it sends that date back to the target fragment in an Intent, both as a timestamp
 * and as a yyyy-MM-dd string.
 */
package eu.syderio.keychain.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import eu.syderio.general.Assets;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long timestamp = Assets.getLong(getArguments(), "timestamp", 0);
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year, month, day;

        // Only a positive timestamp seeds the picker. With 0 (the given default) or a negative
        // value the calendar stays at the current moment. Calendar.MONTH is zero-based, so the log
        // shows the third month as 02.
        if (timestamp > 0) {
            c.setTimeInMillis(timestamp);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            Assets.log(getClass(), String.format("parse %04d/%02d/%02d", year, month, day));
        } else {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        Assets.log(getClass(), String.format("onDateSet %d/%02d/%02d", year, month, day));
        Intent data = new Intent();

        // Only year, month and day are set, so the timestamp keeps the current time of day from
        // getInstance. MM in the pattern is one-based: month 2 prints as 03.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        data.putExtra("timestamp", c.getTimeInMillis());
        data.putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));

        // The result is sent only when a target fragment was set and the picker view is still on
        // screen.
        if (getTargetFragment() != null && view != null && view.isShown()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
