/*
 * Shows a single-field text dialog whose hint, starting text and input type come from the
 * arguments. On Save it returns the typed text to the target fragment under string_value. Once the
 * dialog has started, it focuses the field and asks for the soft keyboard.
 */
package eu.syderio.keychain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;

public class TextInputFragmentDialog extends DialogFragment {
    private String hint;
    private String defaultValue;

    private View dialog_text_input, dialog_text_input_header;
    private TextInputLayout tilText;
    private TextView tvTextInputTitle;
    private EditText etText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hint = Assets.getString(getArguments(), "hint", "");
        defaultValue = Assets.getString(getArguments(), "default", "");
        // TYPE_CLASS_TEXT is the given default. The value is passed straight to the field, so any
        // InputType flag combination the caller sends applies.
        int inputType = Assets.getInt(getArguments(), "input_type", InputType.TYPE_CLASS_TEXT);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialog_text_input = inflater.inflate(R.layout.dialog_text_input, null);
        dialog_text_input_header = inflater.inflate(R.layout.dialog_text_input_header, null);

        tvTextInputTitle = (TextView) Assets.findViewById(dialog_text_input_header, R.id.tvTextInputTitle);
        tilText = (TextInputLayout) Assets.findViewById(dialog_text_input, R.id.tilText);
        etText = (EditText) Assets.findViewById(dialog_text_input, R.id.etText);

        etText.setInputType(inputType);
        etText.setHint(hint);
        etText.setText(defaultValue);
        // The hint doubles as the header title, so one argument labels both.
        tvTextInputTitle.setText(hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle("Key logo")
                .setView(dialog_text_input)
                .setCustomTitle(dialog_text_input_header)
                // Add action buttons
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    // Reads the field at click time, so whatever is typed then is returned, even
                    // empty text.
                    public void onClick(DialogInterface dialog, int id) {
                        Intent data = new Intent();
                        String text = etText.getText().toString();
                        data.putExtra("string_value", text);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(R.string.btn_Cancel, null);

        final AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Posting defers the focus and keyboard request to a later turn of the UI thread,
            // after onStart returns. The try guards only the post, not the code inside run.
            etText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    etText.requestFocus();
                    imm.showSoftInput(etText, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
