/*
 * Collects the user's own name and e-mail address and, once both pass validation, stores them in
 * preferences and goes back a page with them as arguments. The Save text, the options-menu save
 * action and the editor action on the e-mail field all lead into save(). Skip instead clears back
 * to KeychainFragment with only the device address. onStart forces the soft keyboard open on the
 * name field, and onStop hides it and sets the window's soft-input mode to hidden, so the two must
 * stay paired.
 */
package eu.syderio.keychain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.PreferenceHelper;

public class MeManualFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    private TextInputLayout tilFullName;
    private EditText etFullName;
    private TextInputLayout tilEmailAddress;
    private EditText etEmailAddress;
    private TextView tvSkip;
    private TextView tvSave;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.me_manual, container, false);

        tilFullName = Assets.findViewById(view, R.id.tilFullName);
        etFullName = Assets.findViewById(view, R.id.etFullName);

        tilEmailAddress = Assets.findViewById(view, R.id.tilEmailAddress);
        etEmailAddress = Assets.findViewById(view, R.id.etEmailAddress);

        tvSkip = Assets.findViewById(view, R.id.tvSkip);
        tvSave = Assets.findViewById(view, R.id.tvSave);

        Assets.setOnEditorActionListener(this, etEmailAddress);
        Assets.setOnClickListener(this, tvSkip, tvSave);

        PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());

        // The keys match those written by onSaveInstanceState, so text typed before recreation can
        // be restored; the stored preference values are passed as the fallback argument.
        String fullName = Assets.getString(savedInstanceState, "contact_name", preferenceHelper.getMyFullName());
        String emailAddress = Assets.getString(savedInstanceState, "contact_email", preferenceHelper.getMyEmailAddress());
        etFullName.setText(fullName);
        etEmailAddress.setText(emailAddress);

        // show the keyboard when the name field gets focus
        etFullName.requestFocus();
        // The mode is set on the whole activity window, not just this field, and it stays in force
        // until onStop switches it to ALWAYS_HIDDEN.
        etFullName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getActivity() can return null once the fragment is detached; the catch logs such
        // failures instead of crashing.
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // post() defers the focus request and showSoftInput until the queued runnable runs,
            // after the view is attached, because an unattached view cannot receive the input
            // method.
            etFullName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    etFullName.requestFocus();
                    imm.showSoftInput(etFullName, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String fullName = etFullName.getText().toString();
        String emailAddress = etEmailAddress.getText().toString();

        // An emptied field is left out of the Bundle rather than saved as "", so on restore the
        // preference fallback applies.
        if (!TextUtils.isEmpty(fullName)) {
            outState.putString("contact_name", fullName);
        }
        if (!TextUtils.isEmpty(emailAddress)) {
            outState.putString("contact_email", emailAddress);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Both fields are hidden because either one may hold focus when the fragment stops.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etFullName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);

            // Without this reset, the ALWAYS_VISIBLE mode set in onStart would carry over to
            // whatever page is shown next.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only etEmailAddress is registered as an editor-action source, and any actionId from it
        // saves, including an Enter key event.
        switch (v.getId()) {
            case R.id.etEmailAddress:
                save();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                handled = true;
                break;
            default:
                // Items other than the save action are left to the base class.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void save() {
        String fullName = etFullName.getText().toString();
        String emailAddress = etEmailAddress.getText().toString();

        boolean problem = false;
        // Both fields are checked before anything returns, so both errors can show at once. The
        // else-if keeps the empty-address message from being replaced by the invalid-address one.
        // Errors of an earlier try are cleared first.
        tilFullName.setError(null);
        tilEmailAddress.setError(null);
        if (TextUtils.isEmpty(fullName)) {
            problem = true;
            // The layout is re-enabled before the error is set on it.
            tilFullName.setEnabled(true);
            tilFullName.setError("Name can't be empty");
        }

        if (TextUtils.isEmpty(emailAddress)) {
            problem = true;
            tilEmailAddress.setEnabled(true);
            tilEmailAddress.setError("E-mail address can't be empty");
        } else if (!isValidEmail(emailAddress)) {
            problem = true;
            tilEmailAddress.setEnabled(true);
            tilEmailAddress.setError("Invalid E-mail address");
        }

        if (!problem) {
            // Preferences are written only when both checks passed, so a failed attempt leaves the
            // earlier stored values untouched.
            PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
            preferenceHelper.setMyFullName(fullName);
            preferenceHelper.setMyEmailAddress(emailAddress);

            // The returned Bundle repeats the contact_name and contact_email keys used for
            // instance state, plus the device address.
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            args.putString("contact_name", fullName);
            args.putString("contact_email", emailAddress);
            try {
                getMainActivity().getFragmentHelper().backPage(args, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final boolean isValidEmail(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSkip:
                skip();
                break;
            case R.id.tvSave:
                save();
                break;
        }
    }

    /**
     * Skipping does not touch preferences, and the Bundle carries no contact keys.
     */
    private void skip() {
        try {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            getMainActivity().getFragmentHelper().clearPage(KeychainFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
