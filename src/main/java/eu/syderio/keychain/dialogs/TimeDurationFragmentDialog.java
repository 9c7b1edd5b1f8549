/*
 * Lets the user choose a duration in 50 ms steps from 250 ms up to a maximum taken from the
 * arguments. The value is shown as it changes, and on OK it is returned to the target fragment
 * under duration. getDuration and getProgress convert between bar steps and milliseconds, and the
 * duration field holds the value that OK sends.
 */
package eu.syderio.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;

public class TimeDurationFragmentDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String TAG = TimeDurationFragmentDialog.class.getSimpleName();

    private int duration;
    /**
     * Upper bound in ms, 2000 by default. The step formulas divide by maxDuration - 250, so it
     * must exceed 250.
     */
    private int maxDuration;

    private View dialog_time_duration, dialog_icon_picker_header;
    private Button btn_ok, btn_cancel;

    private SeekBar sbTimePicker;
    private TextView tvValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final App application = (App) getActivity().getApplication();

        String title = Assets.getString(getArguments(), "title", "Pulse delay");
        duration = Assets.getInt(getArguments(), "duration", 0);
        maxDuration = Assets.getInt(getArguments(), "max_duration", 2000);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog_time_duration = inflater.inflate(R.layout.dialog_time_duration, null);
        dialog_icon_picker_header = inflater.inflate(R.layout.dialog_icon_picker_header, null);

        tvValue = (TextView)Assets.findViewById(dialog_time_duration, R.id.tvValue);
        TextView tvIconPickerTitle = (TextView)Assets.findViewById(dialog_icon_picker_header, R.id.tvIconPickerTitle);
        btn_ok = (Button)Assets.findViewById(dialog_time_duration, R.id.btn_ok);
        btn_cancel = (Button)Assets.findViewById(dialog_time_duration, R.id.btn_cancel);
        sbTimePicker = (SeekBar) Assets.findViewById(dialog_time_duration, R.id.seekbar_font);

        tvIconPickerTitle.setText(title);
        // Shows the argument as given; until the bar moves, duration is not snapped to a step.
        tvValue.setText(String.format("%dms", duration));

        // One seek bar step is 50ms, starting at 250ms
        sbTimePicker.setMax((maxDuration - 250) / 50);
        // Set before the listener is attached, so this does not call onProgressChanged, and
        // duration keeps its argument value.
        sbTimePicker.setProgress(getProgress(duration));
        sbTimePicker.setOnSeekBarChangeListener(this);

        Assets.setOnClickListener(this, btn_cancel, btn_ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle("Pulse delay")
                .setView(dialog_time_duration)
                .setCustomTitle(dialog_icon_picker_header);

        final AlertDialog alertdialog = builder.create();

        return alertdialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // No break: after duration is sent, control falls into the cancel case, so both
            // buttons dismiss.
            case R.id.btn_ok: {
                Intent data = new Intent();
                data.putExtra("duration", duration);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        duration = getDuration(progress);
        tvValue.setText(String.format("%dms", duration));
    }

    /**
     * With the default 2000 ms the bar has 35 steps, and this computes 1750 * p / 35 + 250, which
     * is 50 * p + 250; step 10 gives 750 ms. Multiplying before dividing keeps integer precision.
     */
    private int getDuration(int progress) {
        return (maxDuration - 250) * progress / ((maxDuration - 250) / 50) + 250;
    }

    /**
     * Inverse of getDuration, rounding toward zero: 750 ms gives 500 * 35 / 1750 = 10, and 770 ms
     * also gives 10.
     */
    private int getProgress(int duration) {
        return (duration - 250) * ((maxDuration - 250) / 50) / (maxDuration - 250);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
