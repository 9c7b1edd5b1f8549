/*
 * Shows one guest's shared key for a device and offers actions on it. onCreate takes the guest's
 * user_id from the arguments or saved state. onViewStateRestored then reads that key's
 * SharedKeyData from the database and fills the contact header, last-use time and key type. It
 * also chooses which actions to show by comparing the key's PIN with an MD5 of the device's
 * current PIN, and requests a log download. When logs arrive for this device, onGetLogs rereads
 * the data and updates only the last-use line. Clicks open the log list, open
 * KeyShareSetupFragment to renew, return to the previous page with revoked_user_id to revoke, or,
 * after confirmation, write state 1 for the guest and go back.
 */
package eu.syderio.keychain.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.SharedKeyData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;

public class SharedKeyUserDetailFragment extends BaseFragment implements View.OnClickListener {


    private ViewGroup vgContact;
    private ImageView ivContactThumbnail;
    private TextView tvContactName;
    private TextView tvContactEmail;
    private ViewGroup vgLastUsed;
    private TextView tvLastUsedSubtitle;
    private TextView tvViewLog;
    private ViewGroup vgKeyType;
    private TextView tvKeyTypeSubtitle;
    private TextView tvRenewAccess;
    private TextView tvRevokeAccess;
    private TextView tvDeleteGuest;
    /**
     * Id of the guest whose key is shown; 0 when neither the arguments nor the saved state carry
     * user_id. It is passed on to the log, renew and revoke pages.
     */
    private long userId;
    private View vDeleteGuestSeparator;
    private View vRenewAccessSeparator;
    private View vRevokeAccessSeparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.userId = Assets.getLong(getArguments(), savedInstanceState, "user_id", 0);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shared_key_user_detail, container, false);


        vgContact = (ViewGroup) Assets.findViewById(view, R.id.vgContact);
        ivContactThumbnail = Assets.findViewById(view, R.id.ivContactThumbnail);
        tvContactName = Assets.findViewById(view, R.id.tvContactName);
        tvContactEmail = Assets.findViewById(view, R.id.tvContactEmail);
        vgLastUsed = Assets.findViewById(view, R.id.vgLastUsed);
        tvLastUsedSubtitle = Assets.findViewById(view, R.id.tvLastUsedSubtitle);
        tvViewLog = Assets.findViewById(view, R.id.tvViewLog);
        vgKeyType = Assets.findViewById(view, R.id.vgKeyType);
        tvKeyTypeSubtitle = Assets.findViewById(view, R.id.tvKeyTypeSubtitle);
        tvRenewAccess = Assets.findViewById(view, R.id.tvRenewAccess);
        tvRevokeAccess = Assets.findViewById(view, R.id.tvRevokeAccess);
        tvDeleteGuest = Assets.findViewById(view, R.id.tvDeleteGuest);
        vDeleteGuestSeparator = Assets.findViewById(view, R.id.vDeleteGuestSeparator);
        vRenewAccessSeparator = Assets.findViewById(view, R.id.vRenewAccessSeparator);
        vRevokeAccessSeparator = Assets.findViewById(view, R.id.vRevokeAccessSeparator);

        // Only these four views get the click handler; the contact, last-used and key-type rows
        // are display only.
        Assets.setOnClickListener(this, tvViewLog, tvRenewAccess, tvDeleteGuest, tvRevokeAccess);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Filling the views here rather than in onCreateView runs the fill each time the hierarchy
        // is rebuilt, after saved view state has been applied, so the texts set below replace any
        // restored ones.
        PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        // The device's stored PIN hash is passed with the device and user to select the record;
        // the helper is closed straight after because the returned object carries all the data
        // used below.
        SharedKeyData sharedKeyData = helper.getSharedKeyData(deviceAddress, userId, preferenceHelper.getPinHash(deviceAddress));
        helper.close();

        // The header background tint comes from a percentage saved per device.
        int color = Assets.getColor(preferenceHelper.getColorPercentage(deviceAddress));
        vgContact.setBackgroundColor(color);

        // If MD5 or the encoding is unavailable, pinHash stays null and that null is what
        // isPinEqual receives below.
        String pinHash = null;
        try {
            // The PIN is upper-cased before hashing, so hex digits written as a-f or A-F give the
            // same hash.
            pinHash = Assets.MD5(preferenceHelper.getPinCodeHex(deviceAddress).toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // getDimension returns pixels, truncated here to int; the photo is requested at that size
        // in both directions.
        int dimen = (int) getResources().getDimension(R.dimen.detail_image_size);
        String thumbnail = sharedKeyData.getUser().getThumbnail();
        try {
            Bitmap bmp = Assets.loadContactPhotoThumbnail(getActivity(), thumbnail, dimen, dimen);
            // When no photo loads, the image view keeps the drawable from the layout and no tag is
            // set.
            if (bmp != null) {

                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                // Both arguments are equal, so the radius is half the size: for a 96-pixel size
                // the radius is 48, which rounds a 96 by 96 image into a circle.
                roundedBitmapDrawable.setCornerRadius(Math.max(dimen / 2, dimen / 2));
                roundedBitmapDrawable.setAntiAlias(true);
                ivContactThumbnail.setImageDrawable(roundedBitmapDrawable);
                ivContactThumbnail.setTag(thumbnail);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        tvContactName.setText(sharedKeyData.getUser().getName());
        tvContactEmail.setText(sharedKeyData.getUser().getEmail());

        // The raw last-use time is kept as the row's tag next to the formatted text.
        vgLastUsed.setTag(sharedKeyData.getLastUseTime());
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getApp().getLocale());
        // A time of 0 or below means the key was never used; otherwise it is read as milliseconds
        // since the epoch and formatted in the app's locale.
        tvLastUsedSubtitle.setText(sharedKeyData.getLastUseTime() <= 0 ? getString(R.string.label_Never_used) : dateFormat.format(new Date(sharedKeyData.getLastUseTime())));

        String keyType;
        // Single use wins over an expiration date: a single-use key with expiration 5000 shows the
        // single-use label, a reusable key with expiration 5000 shows that date, and a reusable
        // key with expiration 0 is unlimited.
        if (sharedKeyData.isSingleUse() || sharedKeyData.getExpirationDate() > 0) {

            if (sharedKeyData.isSingleUse()) {
                keyType = getString(R.string.key_type_single_use);
            } else {
                keyType = getString(R.string.label_key_type_time_period_with_date, dateFormat.format(new Date(sharedKeyData.getExpirationDate())));
            }

        } else {
            keyType = getString(R.string.key_type_unlimited);
        }
        tvKeyTypeSubtitle.setText(keyType);

        // Renew/delete only when the key's PIN differs from the current one, revoke otherwise
        boolean pinEqual = sharedKeyData.isPinEqual(pinHash);
        // Each separator follows its action, so the two calls show either renew and delete
        // together or revoke alone, never both groups.
        Assets.setVisibility(pinEqual ? View.GONE : View.VISIBLE, tvRenewAccess, tvDeleteGuest, vRenewAccessSeparator, vDeleteGuestSeparator);
        Assets.setVisibility(pinEqual ? View.VISIBLE : View.GONE, tvRevokeAccess, vRevokeAccessSeparator);

        // The download's reply lands in onGetLogs, which refreshes the last-use line once new log
        // entries are stored.
        getMainActivity().downloadLogs(deviceAddress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key that onCreate reads, so a recreated fragment shows the same
        // guest.
        outState.putLong("user_id", userId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvViewLog:

                viewLog();

                break;

            case R.id.tvRenewAccess:

                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    // KeyShareSetupFragment receives both the device address and this guest's
                    // user_id.
                    args.putLong("user_id", userId);

                    getMainActivity().getFragmentHelper().nextPage(KeyShareSetupFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;

            case R.id.tvRevokeAccess:

                try {
                    Bundle args = new Bundle();
                    args.putString("device_address", deviceAddress);
                    // Revocation is not done here: the id goes back to the previous page under
                    // revoked_user_id, and that page is left to act on it.
                    args.putLong("revoked_user_id", userId);

                    getMainActivity().getFragmentHelper().backPage(args, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.tvDeleteGuest:

                // Deletion waits for the positive button; Cancel has no listener and only closes
                // the dialog.
                new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                        .setMessage(R.string.message_delete_guest)
                        .setPositiveButton(R.string.btn_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                deleteGuest();
                            }
                        })
                        .setNegativeButton(R.string.btn_Cancel, null)
                        .show();

                break;
        }
    }

    @Override
    protected void onGetLogs(String deviceAddress) {
        super.onGetLogs(deviceAddress);

        // Log replies for other devices are ignored, since this page shows one device's key.
        if (this.deviceAddress.equals(deviceAddress)) {

            PreferenceHelper prefHelper = new PreferenceHelper(getActivity());
            DatabaseHelper helper = new DatabaseHelper(getActivity());
            SharedKeyData sharedKeyData = helper.getSharedKeyData(deviceAddress, userId, prefHelper.getPinHash(deviceAddress));
            helper.close();

            // Only the last-use line is refreshed; name, key type and action visibility keep the
            // values set in onViewStateRestored.
            vgLastUsed.setTag(sharedKeyData.getLastUseTime());
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getApp().getLocale());
            tvLastUsedSubtitle.setText(sharedKeyData.getLastUseTime() <= 0 ? getString(R.string.label_Never_used) : dateFormat.format(new Date(sharedKeyData.getLastUseTime())));
        }
    }

    private void deleteGuest() {


        DatabaseHelper helper = new DatabaseHelper(getActivity());
        // Writes state 1 for this device and guest in the database before leaving the page.
        helper.setState(deviceAddress, userId, 1);
        helper.close();

        try {
            Bundle args = new Bundle();

            // Unlike revoke, the previous page gets empty arguments, since the change is already
            // stored.
            getMainActivity().getFragmentHelper().backPage(args, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void viewLog() {

        try {
            // Navigate to "Log" view.
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            args.putLong("user_id", userId);

            // The log page needs both values: its query filters by the device's key id and by this
            // user_id.
            getMainActivity().getFragmentHelper().nextPage(SharedKeyUserLogListFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
