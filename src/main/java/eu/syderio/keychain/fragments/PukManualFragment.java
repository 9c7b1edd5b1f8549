/*
 * Takes a PUK code typed by hand and, once it is accepted, opens ChangePinFragment with the device
 * details, the code and the manual PUK mode. Every way of moving on leads into next(): the Next
 * text, the next menu action, the editor action, and onFabPressed. A strongly valid code goes
 * through at once; a weakly valid one must be typed twice when no PUK is set yet; anything else
 * shows an error. The "source" class name decides which page ChangePinFragment replaces, and the
 * QR-scan text instead goes back a page with the device details.
 */
package eu.syderio.keychain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.TextUtils;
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

public class PukManualFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Fields from deviceName through userIds are read in onCreate and forwarded to the next page.
     * All of them except prevPukCode are also written back in onSaveInstanceState.
     */
    private String deviceName;
    private int modelNumberCode;
    private boolean hasPuk;
    private boolean repeat;
    /**
     * Holds the first entry of the two-step confirmation; null or "" means no first entry yet. It
     * is not part of the saved state, so after recreation the confirmation starts over.
     */
    private String prevPukCode;
    /**
     * Only prefills the field; next() reads the typed text into a local variable of the same name,
     * so typing never changes this field.
     */
    private String pukCode;
    private String source;
    private long[] userIds;

    private TextInputLayout tilPukCode;
    private EditText etPuk;
    private TextView tvQrScan;
    private TextView tvNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value is read under the same key onSaveInstanceState writes, from the arguments or
        // the saved state, with defaults of null, false or 0.
        deviceName = Assets.getString(getArguments(), savedInstanceState, "device_name", null);
        hasPuk = Assets.getBoolean(getArguments(), savedInstanceState, "is_puk_set", false);
        modelNumberCode = Assets.getInt(getArguments(), savedInstanceState, "model_number_code", 0);
        repeat = Assets.getBoolean(getArguments(), savedInstanceState, "repeat", false);
        pukCode = Assets.getString(getArguments(), savedInstanceState, "puk_code", null);
        source = Assets.getString(getArguments(), savedInstanceState, "source", null);
        userIds = Assets.getLongArray(getArguments(), savedInstanceState, "renew_user_ids", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.puk_manual, container, false);

        tilPukCode = (TextInputLayout) view.findViewById(R.id.tilPukCode);
        etPuk = (EditText) view.findViewById(R.id.etPuk);
        tvQrScan = (TextView) view.findViewById(R.id.tvQrScan);
        tvNext = (TextView) view.findViewById(R.id.tvNext);

        tilPukCode.setErrorEnabled(true);

        // setAllCaps only changes how the text is displayed, while the AllCaps filter upper-cases
        // what is entered. Typing "ab12" therefore stores "AB12", which is what next() validates.
        etPuk.setAllCaps(true);
        etPuk.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        if (!TextUtils.isEmpty(pukCode)) {
            etPuk.setText(pukCode);
        }
        // With saving disabled, the EditText does not restore its own text after recreation, so
        // only the pukCode prefill above can fill it.
        etPuk.setSaveEnabled(false);

        etPuk.setOnEditorActionListener(this);
        Assets.setOnClickListener(this, tvQrScan, tvNext);

        // show the keyboard when the PUK field gets focus
        etPuk.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            etPuk.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    etPuk.requestFocus();
                    imm.showSoftInput(etPuk, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // deviceName and an empty pukCode are skipped, while source and userIds are written even
        // when null.
        if (deviceName != null) { outState.putString("device_name", deviceName); }
        outState.putBoolean("is_puk_set", hasPuk);
        outState.putInt("model_number_code", modelNumberCode);
        outState.putBoolean("repeat", repeat);
        if (!TextUtils.isEmpty(pukCode)) { outState.putString("puk_code", pukCode); }
        outState.putString("source", source);
        outState.putLongArray("renew_user_ids", userIds);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPuk.getWindowToken(), 0);

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_next, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_next:
                next();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        switch (v.getId()) {
            case R.id.etPuk:
                next();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    protected void onFabPressed() {
        super.onFabPressed();

        // The base class handling runs first, then the same path as the Next text.
        next();
    }

    private void next() {
        String pukCode = etPuk.getText().toString();
        // A strongly valid code skips the repeat-entry check whether or not hasPuk is set.
        if (Assets.isStronglyValidPuk(pukCode)) {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            args.putString("device_name", deviceName);
            args.putInt("model_number_code", modelNumberCode);
            args.putBoolean("is_puk_set", hasPuk);
            args.putString("puk_code", pukCode);
            args.putInt("puk_mode", Assets.PUK_MODE_MANUAL);
            args.putString("source", source);
            args.putLongArray("renew_user_ids", userIds);
            try {
                // SearchDeviceFragment and KeychainFragment as sources both replace
                // KeychainFragment. If source matches none of the four names, nothing happens and
                // no error is shown.
                if (SearchDeviceFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().replacePage(KeychainFragment.class, ChangePinFragment.class, args);
                } else if (KeySettingsFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().replacePage(KeySettingsFragment.class, ChangePinFragment.class, args);
                } else if (KeySharesFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().replacePage(KeySharesFragment.class, ChangePinFragment.class, args);
                } else if (KeychainFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().replacePage(KeychainFragment.class, ChangePinFragment.class, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Assets.isWeaklyValidPuk(pukCode)) {
            // Example with hasPuk false: the user types a weakly valid code X. It is kept in
            // prevPukCode, the field is cleared and the hint asks for it again. Typing X again
            // reaches the last branch and proceeds. Typing Y instead lands in the next branch.
            if (!hasPuk && TextUtils.isEmpty(prevPukCode)) {
                prevPukCode = pukCode;
                etPuk.setText("");
                etPuk.setHint(getString(R.string.hint_PUK_CODE_AGAIN));
                tilPukCode.setError(getString(R.string.error_Please_give_PUK_code_again));
            } else if (!hasPuk && !Assets.pukEquals(prevPukCode, pukCode)) {
                prevPukCode = "";
                etPuk.setText("");
                etPuk.setHint(getString(R.string.hint_puk_code));
                tilPukCode.setError(getString(R.string.error_PUK_codes_does_not_match));
            } else {
                // go on
                Bundle args = new Bundle();
                // These arguments and the branch on source are the same as in the strongly valid
                // path above.
                args.putString("device_address", deviceAddress);
                args.putString("device_name", deviceName);
                args.putInt("model_number_code", modelNumberCode);
                args.putBoolean("is_puk_set", hasPuk);
                args.putString("puk_code", pukCode);
                args.putInt("puk_mode", Assets.PUK_MODE_MANUAL);
                args.putString("source", source);
                args.putLongArray("renew_user_ids", userIds);
                try {
                    if (SearchDeviceFragment.class.getName().equals(source)) {
                        getMainActivity().getFragmentHelper().replacePage(KeychainFragment.class, ChangePinFragment.class, args);
                    } else if (KeySettingsFragment.class.getName().equals(source)) {
                        getMainActivity().getFragmentHelper().replacePage(KeySettingsFragment.class, ChangePinFragment.class, args);
                    } else if (KeySharesFragment.class.getName().equals(source)) {
                        getMainActivity().getFragmentHelper().replacePage(KeySharesFragment.class, ChangePinFragment.class, args);
                    } else if (KeychainFragment.class.getName().equals(source)) {
                        getMainActivity().getFragmentHelper().replacePage(KeychainFragment.class, ChangePinFragment.class, args);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // error
            tilPukCode.setError(getString(R.string.error_invalid_PUK_code));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvQrScan:
                try {
                    // Unlike next(), this Bundle carries the repeat flag but no puk_code, puk_mode
                    // or renew_user_ids.
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putString("device_name", deviceName);
                    args.putInt("model_number_code", modelNumberCode);
                    args.putBoolean("is_puk_set", hasPuk);
                    args.putBoolean("repeat", repeat);
                    args.putString("source", source);
                    getMainActivity().getFragmentHelper().backPage(args, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvNext:
                next();
                break;
        }
    }
}
