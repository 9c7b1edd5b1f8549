/*
 * Edits the name and email of a contact and hands them to the key-sharing pages. A positive
 * user_id marks a contact already stored in the database: its stored name and email fill the
 * fields left empty by the arguments or saved state, and its email field is locked. next() checks
 * both fields and, for a stored contact, writes only the new name. It then replaces this page with
 * KeyShareSetupFragment when the source is InviteFragment or ContactsFragment, and otherwise goes
 * back with the result. The soft keyboard is forced open in onStart and hidden again in onStop.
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
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.models.User;

public class ContactManualFragment extends BaseFragment implements TextView.OnEditorActionListener {

    private EditText etFullName;
    private EditText etEmailAddress;
    private TextInputLayout tilFullName;
    private TextInputLayout tilEmailAddress;
    /**
     * A value above 0 is a stored contact; the default 0 means a new one.
     */
    private long userId;

    private String source;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_manual, container, false);

        tilFullName = Assets.findViewById(view, R.id.tilFullName);
        etFullName = Assets.findViewById(view, R.id.etFullName);

        tilEmailAddress = Assets.findViewById(view, R.id.tilEmailAddress);
        etEmailAddress = Assets.findViewById(view, R.id.etEmailAddress);
        Assets.setOnEditorActionListener(this, etEmailAddress);

        // Read in onCreateView rather than onCreate, so the lookup and prefill run again each time
        // the view is built.
        userId = Assets.getLong(getArguments(), savedInstanceState, "user_id", 0);
        String contactName = Assets.getString(getArguments(), savedInstanceState, "contact_name", "");
        String contactEmail = Assets.getString(getArguments(), savedInstanceState, "contact_email", "");
        source = Assets.getString(getArguments(), savedInstanceState, "source", "");

        User contact = null;

        if (userId > 0) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
            contact = databaseHelper.getUser(userId);
            databaseHelper.close();
        }

        // Text from the arguments or saved state wins over the database, which fills only empty
        // fields. For example, a saved "contact_name" of Ann with a stored name of Bob shows Ann.
        if (contact != null) {

            if (TextUtils.isEmpty(contactName))
                contactName = contact.getName();

            if (TextUtils.isEmpty(contactEmail))
                contactEmail = contact.getEmail();
        }

        etFullName.setText(contactName);
        etEmailAddress.setText(contactEmail);

        etFullName.requestFocus();
        etFullName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // The email of a stored contact can't be edited, which fits next() updating only the name.
        if (userId > 0) {
            tilEmailAddress.setEnabled(false);
            etEmailAddress.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Posting delays the focus and keyboard request until the field has been attached and
            // laid out; showing the keyboard earlier can have no effect.
            etFullName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    etFullName.requestFocus();
                    imm.showSoftInput(etFullName, 0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        String contactName = etFullName.getText().toString();
        String contactEmail = etEmailAddress.getText().toString();

        // Zero is not saved, so a restore falls back to the default 0 and stays in new-contact
        // mode.
        if (userId > 0) {
            outState.putLong("user_id", userId);
        }

        // Empty fields are left out so that, on restore, the stored contact's values can fill them
        // again.
        if (!TextUtils.isEmpty(contactName))
            outState.putString("contact_name", contactName);

        if (!TextUtils.isEmpty(contactEmail))
            outState.putString("contact_email", contactEmail);

        outState.putString("source", source);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            InputMethodManager imm =
                (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
            // Undoes the ALWAYS_VISIBLE mode set in onStart so the keyboard stays hidden once this
            // page stops.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        switch (v.getId()) {
            case R.id.etFullName:
                // For a stored contact the email is locked, so the name field's action submits;
                // for a new contact the action is consumed without submitting.
                if (userId > 0) {
                    next();
                }
                handled = true;
                break;
            case R.id.etEmailAddress:
                next();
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
        switch (item.getItemId()) {
            case R.id.action_save:
                next();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void next() {
        // Both fields are always checked, so all errors show at once rather than only the first.
        // Errors of an earlier try are cleared first.
        boolean problem = false;
        tilFullName.setError(null);
        tilEmailAddress.setError(null);
        String fullName = etFullName.getText().toString();
        String email = etEmailAddress.getText().toString();

        // Check for a name.
        if (TextUtils.isEmpty(fullName)) {
            problem = true;
            tilFullName.setEnabled(true);
            tilFullName.setError(getString(R.string.error_fill_name));
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            problem = true;
            tilEmailAddress.setEnabled(true);
            tilEmailAddress.setError(getString(R.string.error_email_cant_be_empty));
        } else if (!isValidEmail(email)) {
            problem = true;
            tilEmailAddress.setEnabled(true);
            tilEmailAddress.setError(getString(R.string.error_invalid_email_address));
        }

        if (!problem) {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);

            if (userId > 0) {
                try {
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    // Only the name is written, and a database error is printed without stopping
                    // the navigation below.
                    databaseHelper.updateUser(userId, fullName);
                    databaseHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            args.putLong("user_id", userId);
            args.putString("contact_name", fullName);
            args.putString("contact_email", email);
            // No thumbnail comes from manual entry, so the key stays present with a null value.
            args.putString("contact_thumbnail", null);
            try {
                if (InviteFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().replacePage(KeyShareSetupFragment.class, args);
                } else if (ContactsFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().replacePage(KeyShareSetupFragment.class, args);
                } else
                    getMainActivity().getFragmentHelper().backPage(args, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final static boolean isValidEmail(String target) {
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
