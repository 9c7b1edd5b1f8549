/*
 * Collects the terms for sharing a key with one contact, namely the recipient, a key type of
 * unlimited, single use or time period, and an expiration date, then asks MainActivity to export
 * the key. Contact details come from the arguments or saved state, and empty ones are filled from
 * the database user when userId is positive. The chosen key type code and expiration timestamp
 * live in the tags of vgKeyType and vgExpirationDate; setKeyType and setExpirationDate write them,
 * and onSaveInstanceState, send and the pickers read them. Picker results arrive in
 * onActivityResult, and onKeyExported closes the progress dialog and moves to KeySharesFragment
 * when the export for this device ends.
 */
package eu.syderio.keychain.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.dialogs.SingleSelectListFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.models.User;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class KeyShareSetupFragment extends BaseFragment implements View.OnClickListener {

    private ViewGroup vgContact;
    private TextView tvContactName, tvContactEmail, tvKeyTypeValue, tvExpirationDate, tvDescription;
    private ImageView ivContactThumbnail;
    private ViewGroup vgKeyType, vgExpirationDate;

    private ProgressDialog progressDialog;
    /**
     * A positive id points to a stored User; otherwise the contact is given only by the name and
     * email fields.
     */
    private long userId;
    /**
     * Target width and height in pixels for decoding the contact thumbnail.
     */
    private int contact_size;

    /**
     * vStripE is shown and hidden together with the expiration row.
     */
    private View vStrip, vStripE;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.key_share_setup, container, false);

        vgContact = Assets.findViewById(view, R.id.vgContact);
        vgKeyType = Assets.findViewById(view, R.id.vgKeyType);
        vgExpirationDate = Assets.findViewById(view, R.id.vgExpirationDate);
        tvContactName = Assets.findViewById(view, R.id.tvContactName);
        tvContactEmail = Assets.findViewById(view, R.id.tvContactEmail);
        ivContactThumbnail = Assets.findViewById(view, R.id.ivContactThumbnail);
        tvKeyTypeValue = Assets.findViewById(view, R.id.tvKeyTypeValue);
        tvExpirationDate = Assets.findViewById(view, R.id.tvExpirationDate);
        tvDescription = Assets.findViewById(view, R.id.tvDescription);
        vStrip = Assets.findViewById(view, R.id.vStrip);
        vStripE = Assets.findViewById(view, R.id.vStripE);

        Assets.setOnClickListener(KeyShareSetupFragment.this, vgContact, vgKeyType, vgExpirationDate);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        // Read from the arguments and the saved state, with 0 when neither has it, meaning no
        // stored user.
        userId = Assets.getLong(getArguments(), savedInstanceState, "user_id", 0L);

        String contactName = Assets.getString(getArguments(), savedInstanceState, "contact_name", "");
        String contactEmail = Assets.getString(getArguments(), savedInstanceState, "contact_email", "");
        String contactThumbnail = Assets.getString(getArguments(), savedInstanceState, "contact_thumbnail", "");

        // Key type and expiration are taken only from saved state, so a fresh screen starts as
        // "unlimited" with no date (0).
        String keyType = Assets.getString(savedInstanceState, "key_type", "unlimited");
        long expirationTs = Assets.getLong(savedInstanceState, "expiration_ts", 0L);

        User contact = null;

        // Only positive ids reach the database, and the helper is closed right after the single
        // lookup.
        if (userId > 0) {

            DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
            contact = databaseHelper.getUser(userId);
            databaseHelper.close();
        }

        // Fill empty contact fields from the stored user.
        if (contact != null) {

            if (TextUtils.isEmpty(contactName)) {
                contactName = contact.getName();
            }

            if (TextUtils.isEmpty(contactEmail)) {
                contactEmail = contact.getEmail();
            }

            if (TextUtils.isEmpty(contactThumbnail)) {
                contactThumbnail = contact.getThumbnail();
            }
        }

        tvContactName.setText(contactName);
        tvContactEmail.setText(contactEmail);

        // The thumbnail string is kept in the tag because onSaveInstanceState and send call
        // toString on it later.
        ivContactThumbnail.setTag(contactThumbnail);

        if (!TextUtils.isEmpty(contactThumbnail)) {

            // getDimension returns pixels as a float, truncated here to an int.
            contact_size = (int) getResources().getDimension(R.dimen.contact_size);

            try {

                Bitmap bitmap = Assets.loadContactPhotoThumbnail(getActivity(), contactThumbnail, contact_size, contact_size);
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);

                // Half of the larger side as corner radius makes a square bitmap round, for
                // example 96x96 gives a radius of 48.
                drawable.setCornerRadius(Math.max(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                drawable.setAntiAlias(true);
                ivContactThumbnail.setImageDrawable(drawable);

            } catch (IOException e) {
                e.printStackTrace();
                // A failed photo load falls back to the same default account icon used when there
                // is no thumbnail.
                ivContactThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
            }
        } else {
            ivContactThumbnail.setImageResource(R.drawable.ic_account_circle_black_24px);
        }

        // The timestamp goes into the tag before setKeyType runs, so the "time_period" branch can
        // show the restored date.
        vgExpirationDate.setTag(expirationTs);
        setKeyType(keyType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Contact values are saved from the views, so fields filled from the database survive a
        // restore.
        outState.putLong("user_id", userId);
        outState.putString("contact_name", tvContactName.getText().toString());
        outState.putString("contact_email", tvContactEmail.getText().toString());
        outState.putString("contact_thumbnail", ivContactThumbnail.getTag().toString());

        // The expiration is saved only together with a key type; the tag holds a boxed Long, hence
        // the cast.
        if (vgKeyType.getTag() != null) {

            outState.putString("key_type", vgKeyType.getTag().toString());

            if (vgExpirationDate.getTag() != null) {

                outState.putLong("expiration_ts", (Long) vgExpirationDate.getTag());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            // RC_CHANGE_KEY_TYPE is the request code given to the key type picker in showKeyTypes.
            // Only the code is used, and the label is derived from it in setKeyType.
            case Assets.RC_CHANGE_KEY_TYPE: {

                if (resultCode == Activity.RESULT_OK) {

                    Bundle extra = Assets.getExtra(intent);
                    String keyTypeCode = Assets.getString(extra, "code", null);

                    setKeyType(keyTypeCode);
                }

                break;
            }
            case Assets.RC_DATE_PICKER: {

                if (resultCode == Activity.RESULT_OK) {

                    Bundle bundle = Assets.getExtra(intent);
                    long timestamp = Assets.getLong(bundle, "timestamp", 0L);

                    // The picked timestamp is passed through Assets.getBeforeMidnight before it is
                    // stored and shown.
                    timestamp = Assets.getBeforeMidnight(timestamp);
                    setExpirationDate(timestamp);
                }

                break;
            }
        }
    }

    private void setKeyType(String code) {

        // The tag keeps the code for showKeyTypes, send and onSaveInstanceState.
        vgKeyType.setTag(code);

        int viewSubtitle = 0;
        int viewDesc = 0;

        // A code other than the three known ones leaves both resource ids at 0, so both texts are
        // cleared and the expiration row keeps its current visibility.
        switch (code) {

            case "unlimited":
                viewSubtitle = R.string.key_type_unlimited;
                viewDesc = R.string.content_key_type_unlimited_desc;

                Assets.setVisibility(View.GONE, vgExpirationDate, vStripE);
                break;
            case "single_use":
                viewSubtitle = R.string.key_type_single_use;
                viewDesc = R.string.content_key_type_single_key_desc;

                Assets.setVisibility(View.GONE, vgExpirationDate, vStripE);
                break;
            case "time_period":
                viewSubtitle = R.string.key_type_time_period;
                viewDesc = R.string.content_key_type_time_period_desc;

                Assets.setVisibility(View.VISIBLE, vgExpirationDate, vStripE);

                Object tag = vgExpirationDate.getTag();

                // The tag holds a boxed Long, unboxed by the cast; with no tag the date shows as
                // not selected.
                long timestamp = tag != null ? (long) tag : 0L;

                setExpirationDate(timestamp);
                break;
        }

        if (viewSubtitle != 0) {
            tvKeyTypeValue.setText(viewSubtitle);
        } else {
            tvKeyTypeValue.setText("");
        }

        if (viewDesc != 0) {
            tvDescription.setText(viewDesc);
        } else {
            tvDescription.setText("");
        }
    }

    private void setExpirationDate(long timestamp) {

        // Every timestamp, including 0, is written to the tag so send and the date picker see what
        // is displayed.
        vgExpirationDate.setTag(timestamp);

        // Zero or negative means no date, shown as a prompt; positive values are formatted with
        // medium date and time styles in the app's locale.
        if (timestamp <= 0) {

            tvExpirationDate.setText(R.string.label_Select_a_date);

        } else {

            tvExpirationDate.setText(getString(R.string.label_Valid_until_X,
                    DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.MEDIUM,
                            getApp().getLocale()).format(new Date(timestamp))));

        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.vgContact: {

                try {

                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    args.putLong("user_id", userId);

                    // With a stored user only its id is passed; the typed name and email go along
                    // only when there is none.
                    if (userId <= 0) {
                        args.putString("contact_name", tvContactName.getText().toString());
                        args.putString("contact_email", tvContactEmail.getText().toString());
                    }

                    getMainActivity().getFragmentHelper().nextPage(ContactManualFragment.class, args);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case R.id.vgKeyType:
                showKeyTypes();
                break;
            case R.id.vgExpirationDate: {

                // Use the selected date, or the end of today if none is set.
                long timestamp;

                Object tag = vgExpirationDate.getTag();

                // Only a positive stored timestamp is reused; 0 or no tag opens the picker on the
                // result of Assets.getBeforeMidnight for the current time.
                if (tag != null && (long) tag > 0) {
                    timestamp = (long) tag;
                } else {
                    timestamp = Assets.getBeforeMidnight(System.currentTimeMillis());
                }

                showDatePicker(timestamp);

                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Adds the send action to the toolbar; action_send is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            case R.id.action_send:
                send();
                result = true;
                break;
            default:
                // Items other than send go to the superclass, whose answer is returned.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void send() {

        String contactName = tvContactName.getText().toString();
        String contactEmail = tvContactEmail.getText().toString();
        String thumbnail = ivContactThumbnail.getTag().toString();

        long expirationTs;

        Object tag = vgExpirationDate.getTag();

        if (tag != null) {
            expirationTs = (long) tag;
        } else {
            expirationTs = 0L;
        }

        // The single-use flag is derived from the key type tag rather than stored on its own.
        boolean singleUse = "single_use".equals(vgKeyType.getTag());

        // A time-period key without a date is refused with a toast, and no progress dialog is
        // shown.
        if (0L == expirationTs && "time_period".equals(vgKeyType.getTag())) {
            Toast.makeText(getActivity(), R.string.toast_select_other_keytype, Toast.LENGTH_SHORT).show();
        } else {

            // The dialog stays open until onKeyExported reports this device, or until the export
            // call below throws.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.message_Sharing_key));
            progressDialog.show();

            try {

                User user = new User(userId, contactName, contactEmail, thumbnail);

                // Shares go out with ACCESS_TYPE_USER; the contact is wrapped in a User built from
                // the current view values.
                getMainActivity().exportKey(deviceAddress, Assets.ACCESS_TYPE_USER, singleUse, expirationTs, user);

            } catch (Exception e) {
                e.printStackTrace();
                // If the export call throws, the dialog is closed and a generic error toast is
                // shown; nothing is retried.
                Assets.dismissDialog(progressDialog);
                Toast.makeText(getActivity(), R.string.error_default_export, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showKeyTypes() {

        DialogFragment newFragment = new SingleSelectListFragment();

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.key_type_title));
        args.putStringArray("name_list", getResources().getStringArray(R.array.key_type_list));
        args.putStringArray("code_list", getResources().getStringArray(R.array.key_type_code_list));
        // The current code preselects the picker; the tag is set by setKeyType in
        // onViewStateRestored.
        args.putString("code", vgKeyType.getTag().toString());

        newFragment.setArguments(args);
        // RC_CHANGE_KEY_TYPE routes the picker's result back to this fragment's onActivityResult.
        newFragment.setTargetFragment(KeyShareSetupFragment.this, Assets.RC_CHANGE_KEY_TYPE);
        newFragment.show(getFragmentManager(), "key_type_picker");
    }

    @Override
    protected void onKeyExported(String macAddress) {

        super.onKeyExported(macAddress);

        // Addresses are compared ignoring case, and a null or different address is ignored apart
        // from the base class handling.
        if (macAddress != null && macAddress.equalsIgnoreCase(deviceAddress)) {

            Assets.dismissDialog(progressDialog);

            Toast.makeText(getActivity(), R.string.toast_Key_shared, Toast.LENGTH_SHORT).show();

            try {

                Bundle args = new Bundle();
                args.putString("device_address", macAddress);

                // clearPage opens the share list for the exported device's address.
                getMainActivity().getFragmentHelper().clearPage(KeySharesFragment.class, args);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
