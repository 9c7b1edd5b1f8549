/*
 * Shows a time picker that starts at the hour and minute from the arguments, or at the current
 * time, and returns the chosen hour and minute to the target fragment.
 */
package eu.syderio.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import eu.syderio.general.Assets;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        int hourOfDay = Assets.getInt(getArguments(), "hour_of_day", -1);
        int minute = Assets.getInt(getArguments(), "minute", -1);
        final Calendar c = Calendar.getInstance();

        // If either value is missing (-1) or negative, both come from the current time, so a
        // half-given time is never mixed with the clock.
        if (hourOfDay < 0 || minute < 0) {
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hourOfDay, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * The result is sent only when a target fragment is set and the picker view is still shown.
     * hourOfDay is 0 to 23 whichever display format is used.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Assets.log(getClass(), String.format("onTimeSet %02d:%02d", hourOfDay, minute));
        Intent data = new Intent();
        data.putExtra("hour_of_day", hourOfDay);
        data.putExtra("minute", minute);

        if (getTargetFragment() != null && view != null && view.isShown()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
