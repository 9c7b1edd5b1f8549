/*
 * Shows and edits the stored settings of one key, identified by the inherited deviceAddress: its
 * name, icon and color, and its notification mode, with links to device settings and to deletion.
 * onViewStateRestored reads every value from PreferenceHelper and fills the views. Edits go
 * through dialogs whose results come back to onActivityResult, which saves them to preferences and
 * refreshes the views. onCommandDone opens DeviceSettingsFragment once a device-settings batch
 * finishes for this device, and onCommandFailed closes the connecting dialog when the device is
 * disconnected. Back always returns to KeychainFragment.
 */
package eu.syderio.keychain.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.general.Callback;
import eu.syderio.keychain.R;
import eu.syderio.keychain.dialogs.SingleSelectListFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;

public class KeySettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView tvKeyNameValue;
    private ViewGroup vgKeyNamePanel, vgKeyLogoPanel, vgNotification, vgShowNotification, vgDeviceSettings;
    private ImageView ivKeyLogoIcon;
    private TextView tvDeleteKey;
    private View vNotificationSeparator;
    private TextView tvShowNotificationSubtitle;
    private ToggleButton tbNotification;

    private ProgressDialog connectingDialog;
    private int accessType;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.key_settings, container, false);

        vgKeyNamePanel = Assets.findViewById(view, R.id.vgKeyNamePanel);
        tvKeyNameValue = Assets.findViewById(view, R.id.tvKeyNameValue);

        vgKeyLogoPanel = Assets.findViewById(view, R.id.vgKeyLogoPanel);
        ivKeyLogoIcon = Assets.findViewById(view, R.id.ivKeyLogoIcon);

        tvDeleteKey = Assets.findViewById(view, R.id.tvDeleteKey);

        vgNotification = Assets.findViewById(view, R.id.vgNotification);
        vNotificationSeparator = Assets.findViewById(view, R.id.vNotificationSeparator);

        vgDeviceSettings = Assets.findViewById(view, R.id.vgDeviceSettings);

        vgShowNotification = Assets.findViewById(view, R.id.vgShowNotification);
        tvShowNotificationSubtitle = Assets.findViewById(view, R.id.tvShowNotificationSubtitle);
        tbNotification = Assets.findViewById(view, R.id.tbNotification);

        // One listener, this fragment, serves all five clickable views, and onClick tells them
        // apart by view id.
        Assets.setOnClickListener(this, vgKeyLogoPanel, vgKeyNamePanel, vgShowNotification, vgDeviceSettings, tvDeleteKey);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        // Every preference read and write in this class is keyed by deviceAddress, so each key
        // keeps its own settings.
        PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());

        accessType = preferenceHelper.getAccessType(deviceAddress);
        // The empty-string default leaves the name field blank when no name has been stored for
        // this address.
        String name = preferenceHelper.getName(deviceAddress, "");
        int iconId = preferenceHelper.getIconId(deviceAddress);
        float colorPercentage = preferenceHelper.getColorPercentage(deviceAddress);
        // Notifications are currently always shown as off and cannot be toggled.
        boolean notification = false;

        // The notification switch is forced off and disabled, and the mode row and its separator
        // are hidden, so the mode picker cannot be reached from the screen.
        tbNotification.setChecked(notification);
        tbNotification.setEnabled(false);
        vNotificationSeparator.setVisibility(View.GONE);
        vgShowNotification.setVisibility(View.GONE);

        String notificationModeCode = preferenceHelper.getNotificationModeCode(deviceAddress);
        int notificationModeStringId = Assets.getNotificationMode(notificationModeCode);

        // The tag keeps the raw mode code next to the shown label; showNotificationMode later
        // reads it to preselect the current entry in the picker.
        tvShowNotificationSubtitle.setTag(notificationModeCode);
        tvShowNotificationSubtitle.setText(notificationModeStringId);

        tvKeyNameValue.setText(name);

        fillKeyView(iconId, colorPercentage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // RC_CHANGE_NOTIFICATION_MODE is the request code given to the notification mode picker
        // in showNotificationMode.
        switch (requestCode) {

            case Assets.RC_NAME_INPUT: {

                if (resultCode == Activity.RESULT_OK) {

                    Bundle extra = Assets.getExtra(intent);
                    String value = Assets.getString(extra, "string_value", null);

                    // TextUtils.isEmpty covers both a null and an empty result, so a missing or
                    // blank name is rejected with a toast and the stored name stays unchanged.
                    if (!TextUtils.isEmpty(value)) {
                        saveKeyName(value);
                        fillKeyName(value);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_Key_name_cant_be_empty, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            }
            case Assets.RC_CHANGE_NOTIFICATION_MODE: {

                if (resultCode == Activity.RESULT_OK) {

                    Bundle extra = Assets.getExtra(intent);
                    // The picker returns both the code and its display name; only the code is
                    // saved and kept in the tag, while the name is shown as it came back.
                    String notification_mode_code = Assets.getString(extra, "code", null);
                    String notification_mode = Assets.getString(extra, "name", null);

                    PreferenceHelper helper = new PreferenceHelper(getActivity());
                    helper.setNotificationModeCode(deviceAddress, notification_mode_code);
                    tvShowNotificationSubtitle.setTag(notification_mode_code);
                    tvShowNotificationSubtitle.setText(notification_mode);
                }

                break;
            }
            case Assets.RC_ICON_PICKER: {

                if (resultCode == Activity.RESULT_OK) {

                    Bundle extra = Assets.getExtra(intent);
                    // The defaults 0 and -1 apply when the extras are missing; both values must
                    // pass the Assets validators before anything is saved or repainted.
                    int iconId = Assets.getInt(extra, "icon_id", 0);
                    float colorPercentage = Assets.getFloat(extra, "color_percentage", -1f);

                    if (Assets.validIconId(iconId) && Assets.validColorPercentage(colorPercentage)) {
                        saveKeyLogo(iconId, colorPercentage);
                        fillKeyView(iconId, colorPercentage);
                        // The toolbar and status bar are recolored with the same color as the key
                        // background, derived from the one color percentage.
                        changeToolbar(Assets.getColor(colorPercentage));
                        changeStatusbar(Assets.getColor(colorPercentage));
                    }
                }

                break;
            }
        }
    }

    private void saveKeyName(String name) {

        PreferenceHelper helper = new PreferenceHelper(getActivity());
        helper.setName(deviceAddress, name);
    }

    private void fillKeyName(String name) {

        tvKeyNameValue.setText(name);
    }

    private void saveKeyLogo(int iconId, float colorPercentage) {

        PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
        // Icon id and color percentage are stored as two separate preferences under the same
        // device address.
        preferenceHelper.setIcon(deviceAddress, iconId);
        preferenceHelper.setColorPercentage(deviceAddress, colorPercentage);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.vgKeyLogoPanel:
                showIconPickerDialog();
                break;
            case R.id.vgKeyNamePanel: {

                PreferenceHelper helper = new PreferenceHelper(getActivity());
                // The dialog is seeded with the stored name rather than the shown text.
                String name = helper.getName(deviceAddress, "");
                showTextInputDialog(name);
                break;
            }
            case R.id.vgNotification:
                tbNotification.toggle();
                break;
            case R.id.vgShowNotification:
                showNotificationMode();
                break;
            case R.id.vgDeviceSettings:
                goToDeviceSettings();
                break;
            case R.id.tvDeleteKey:
                deleteKey();
                break;
        }
    }

    private void goToDeviceSettings() {

        try {

            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);

            // Navigation errors are printed and swallowed, so a failed page change leaves the user
            // on this screen.
            getMainActivity().getFragmentHelper().nextPage(DeviceSettingsFragment.class, args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCommandDone(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {

        super.onCommandDone(data, deviceAddress, batchType, deviceName, commandType, rssi);

        boolean batch_done = Assets.getBoolean(data, "batch_done", false);

        // Only the result for this device, of the enter-device-settings batch type and with
        // batch_done set, triggers navigation; other results stop after the base class handling.
        if (this.deviceAddress.equals(deviceAddress) && batchType == GateManager.BATCH_ENTER_DEVICE_SETTINGS && batch_done) {
            Assets.dismissDialog(connectingDialog);

            // Open the device settings page.
            try {

                Bundle args = new Bundle();
                args.putString("device_address", deviceAddress);

                getMainActivity().getFragmentHelper().nextPage(DeviceSettingsFragment.class, args);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCommandFailed(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType) {

        super.onCommandFailed(data, deviceAddress, batchType, deviceName, commandType);

        // The dialog is closed only when the device is reported disconnected; a failure while the
        // connection is still up leaves it showing.
        if (getGateManager().getConnectionState(deviceAddress) == BluetoothProfile.STATE_DISCONNECTED) {
            Assets.dismissDialog(connectingDialog);
        }
    }

    private void showTextInputDialog(String defaultValue) {

        // Delegates to the base class overload with the key-name title.
        showTextInputDialog(getString(R.string.title_Key_name), defaultValue);
    }

    private void showIconPickerDialog() {

        PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());

        // The picker starts from the stored icon and color, not from what the view shows.
        int iconId = preferenceHelper.getIconId(deviceAddress);
        float colorPercentage = preferenceHelper.getColorPercentage(deviceAddress);

        showIconPickerDialog(iconId, colorPercentage);
    }

    private void deleteKey() {

        // Assets.deleteKeyWithDialog runs the deletion; once the callback reports the key deleted,
        // the app changes to KeychainFragment with an empty Bundle, unlike onBackPressed, which
        // passes the device address.
        Assets.deleteKeyWithDialog(getMainActivity(), getGateManager(), deviceAddress, new Callback() {

            @Override
            public void onDeleted(String deviceAddress) {

                Bundle args = new Bundle();
                try {

                    getMainActivity().getFragmentHelper().changePage(KeychainFragment.class, args);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void fillKeyView(int iconId, float colorPercentage) {

        // The logo background must be a GradientDrawable, or the cast throws ClassCastException;
        // its fill color is derived from the color percentage.
        GradientDrawable bgShape = (GradientDrawable) ivKeyLogoIcon.getBackground();
        int color = Assets.getColor(colorPercentage);
        bgShape.setColor(color);

        // Icons are found by resource name, for example iconId 3 looks up the drawable named
        // "icon_3"; getIdentifier returns 0 when no such drawable exists.
        int resId = getResources().getIdentifier("icon_" + String.valueOf(iconId), "drawable", getActivity().getPackageName());

        ivKeyLogoIcon.setImageResource(resId);
        ivKeyLogoIcon.invalidate();
    }


    private void showNotificationMode() {

        DialogFragment newFragment = new SingleSelectListFragment();

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.notification_mode_title));
        // The name and code arrays are parallel, so a picked label and its code share an index.
        args.putStringArray("name_list", getResources().getStringArray(R.array.notification_mode_list));
        args.putStringArray("code_list", getResources().getStringArray(R.array.notification_mode_code_list));
        // The current code comes from the subtitle tag set in onViewStateRestored or
        // onActivityResult.
        args.putString("code", tvShowNotificationSubtitle.getTag().toString());

        newFragment.setArguments(args);
        // Setting this fragment as target with RC_CHANGE_NOTIFICATION_MODE routes the picker's
        // result back to onActivityResult here.
        newFragment.setTargetFragment(KeySettingsFragment.this, Assets.RC_CHANGE_NOTIFICATION_MODE);
        newFragment.show(getFragmentManager(), "notification_mode_picker");
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // Shows the mode row and its separator only while checked, then stores the flag for this
        // device.
        Assets.setVisibility(checked ? View.VISIBLE : View.GONE, vgShowNotification, vNotificationSeparator);

        PreferenceHelper helper = new PreferenceHelper(getActivity());
        helper.setNotification(deviceAddress, checked);
    }

    @Override
    public boolean onBackPressed() {

        try {

            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);

            // changePage is used instead of nextPage, and returning true tells the caller the back
            // press is fully handled.
            getMainActivity().getFragmentHelper().changePage(KeychainFragment.class, args);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
