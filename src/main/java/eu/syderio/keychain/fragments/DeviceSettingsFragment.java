/*
 * Shows and edits one gate device's settings: name, mode (open/close or pulse), pulse delay and
 * auto-close. It also offers registration in a browser and a reset flow. On start it asks the main
 * activity to read the device's settings, and each reply arrives in onCommandDone, which fills the
 * matching row and re-enables it. Edits from dialogs come back through onActivityResult and are
 * written with GateManager. While a write is pending the edited row stays disabled and shows a
 * loading label until the device reports the new value.
 */
package eu.syderio.keychain.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.dialogs.SingleSelectListFragment;
import eu.syderio.keychain.dialogs.TimeDurationFragmentDialog;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.Arrays;

public class DeviceSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Loaded from preferences in onViewStateRestored, before onStart sends any request, so
     * hasAccess is settled by the time replies arrive.
     */
    private int accessType;
    private TextView tvResetDevice;
    private ViewGroup vgRegisterDevice;
    private ToggleButton tbAutoclose;
    private ViewGroup vgAutoclose;
    private TextView tvDeviceModeSubtitle;
    private ViewGroup vgDeviceMode;
    private TextView tvDeviceNameValue;
    private ViewGroup vgDeviceNamePanel;
    private View vAutocloseSeparator;
    private View vPulseDelaySeparator;
    /**
     * Firmware revision code reported by the device; showPulseDelay uses it to choose the maximum
     * pulse duration.
     */
    private int firmware;
    private ViewGroup vgPulseDelay;
    private TextView tvPulseDelaySubtitle;
    private int model;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTED = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_settings, container, false);

        vgDeviceNamePanel = (ViewGroup) Assets.findViewById(view, R.id.vgDeviceNamePanel);
        tvDeviceNameValue = (TextView) Assets.findViewById(view, R.id.tvDeviceNameValue);
        vgDeviceMode = (ViewGroup) Assets.findViewById(view, R.id.vgDeviceMode);
        tvDeviceModeSubtitle = (TextView) Assets.findViewById(view, R.id.tvDeviceModeSubtitle);
        vgAutoclose = (ViewGroup) Assets.findViewById(view, R.id.vgAutoclose);
        tbAutoclose = (ToggleButton) Assets.findViewById(view, R.id.tbAutoclose);
        vgRegisterDevice = (ViewGroup) Assets.findViewById(view, R.id.vgRegisterDevice);
        tvResetDevice = (TextView) Assets.findViewById(view, R.id.tvResetDevice);
        vAutocloseSeparator = Assets.findViewById(view, R.id.vAutocloseSeparator);
        vPulseDelaySeparator = Assets.findViewById(view, R.id.vPulseDelaySeparator);
        vgPulseDelay = (ViewGroup) Assets.findViewById(view, R.id.vgPulseDelay);
        tvPulseDelaySubtitle = (TextView) Assets.findViewById(view, R.id.tvPulseDelaySubtitle);
        // Each row and the reset text route to onClick, which tells them apart by view id.
        Assets.setOnClickListener(this, vgDeviceNamePanel, vgDeviceMode, vgAutoclose, vgRegisterDevice, tvResetDevice, vgPulseDelay);
        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
        accessType = preferenceHelper.getAccessType(deviceAddress);

        // Every control starts disabled and shows a loading label, so nothing can be edited until
        // the device has reported its current value.
        vgDeviceNamePanel.setEnabled(false);
        tvDeviceNameValue.setText(R.string.label_loading);
        vgDeviceMode.setEnabled(false);
        tvDeviceModeSubtitle.setText(R.string.label_loading);
        vgPulseDelay.setEnabled(false);
        tvPulseDelaySubtitle.setText(R.string.label_loading);
        vgAutoclose.setEnabled(false);
        tbAutoclose.setEnabled(false);
        vgRegisterDevice.setEnabled(false);
        tvResetDevice.setEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The replies to this request come back one characteristic at a time through onCommandDone.
     */
    private void requestDeviceSettingsData() {
        getMainActivity().enterDeviceSettings(deviceAddress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen reads the settings from the device
        // again.
        requestDeviceSettingsData();
    }

    /**
     * Dispatches on the characteristic UUID, compared ignoring case. Each branch fills only its
     * own row, so replies may come in any order.
     */
    @Override
    public void onCommandDone(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {
        super.onCommandDone(data, deviceAddress, batchType, deviceName, commandType, rssi);

        String characteristicUuid = Assets.getString(data, "characteristic_uuid", null);

        if (GateManager.Name.equalsIgnoreCase(characteristicUuid)) {
            String name = Assets.getString(data, "name", "");
            fillDeviceName(name);
            // Registration and reset unlock only once the name has arrived, and only for non-user
            // access types.
            vgRegisterDevice.setEnabled(hasAccess());
            tvResetDevice.setEnabled(hasAccess());
        } else if (GateManager.Delay.equalsIgnoreCase(characteristicUuid)) {
            // A missing delay defaults to -1. It is not saved to preferences, but fillDelay still
            // renders it as pulse mode, with the duration rounding to 0ms.
            int delay = Assets.getInt(data, "delay", -1);
            if(delay >= 0){
                PreferenceHelper helper = new PreferenceHelper(getActivity());
                // Saves the mode derived from the delay: 0 becomes "open_close" and any positive
                // value becomes "pulse".
                helper.setDeviceModeCode(deviceAddress, delay == 0 ? "open_close" : "pulse");
            }
            fillDelay(delay);
        } else if (GateManager.AutoClose.equalsIgnoreCase(characteristicUuid)) {
            int autoClose = Assets.getInt(data, "auto_close", 0);
            fillAutoClose(autoClose);
        } else if (GateManager.ModelNumber.equalsIgnoreCase(characteristicUuid)) {
            model = Assets.getInt(data, "model_number_code", 0);
        }else if (GateManager.FirmwareRevision.equalsIgnoreCase(characteristicUuid)) {
            firmware = Assets.getInt(data, "firmware_revision_code", 0);
        }
    }

    /**
     * Only the value 1 counts as checked; 0 (also the default when the key is absent) and any
     * other value show unchecked.
     */
    private void fillAutoClose(int autoClose) {
        boolean checked = autoClose == 1;
        L.logw(getClass(), "fillAutoClose %b", checked);
        // The listener is attached only after setChecked, so this programmatic update does not
        // trigger saveAutoClose and write the value back.
        tbAutoclose.setChecked(checked);
        tbAutoclose.setEnabled(hasAccess());
        vgAutoclose.setEnabled(hasAccess());
        tbAutoclose.setOnCheckedChangeListener(this);
    }

    /**
     * A delay of 0 means bistable open/close mode, and any other value means pulse mode. The mode
     * decides which of the auto-close and pulse-delay rows are visible.
     */
    private void fillDelay(int delay) {
        boolean bistable = delay == 0;
        String deviceModeCode = bistable ? "open_close" : "pulse";
        // The tag holds the current mode code; showDeviceMode uses it to preselect the picker.
        vgDeviceMode.setTag(deviceModeCode);
        tvDeviceModeSubtitle.setText(getTitle(R.array.device_mode_title_list, R.array.device_mode_code_list, deviceModeCode));
        vgDeviceMode.setEnabled(hasAccess());
        // Auto-close and its separator are shown only in open/close mode.
        Assets.setVisibility("open_close".equals(deviceModeCode) ? View.VISIBLE : View.GONE, vgAutoclose, vAutocloseSeparator);
        // Converts the device delay to milliseconds, rounded. For example, 8192 becomes 8192 ×
        // 1000 / 32768 = 250ms, the default pulse value used by saveDeviceMode.
        int duration = (int) Math.round(delay * 1000.0 / 32768.0);
        vgPulseDelay.setTag(duration);
        tvPulseDelaySubtitle.setText(String.format("%dms", duration));
        // The pulse-delay row is visible only in pulse mode, the reverse of the auto-close rule.
        Assets.setVisibility(!bistable ? View.VISIBLE : View.GONE, vPulseDelaySeparator, vgPulseDelay);
        vgPulseDelay.setEnabled(hasAccess());
    }

    private void fillDeviceName(String name) {
        tvDeviceNameValue.setText(name);
        // The tag keeps the raw name so onClick can prefill the input dialog.
        vgDeviceNamePanel.setTag(name);
        vgDeviceNamePanel.setEnabled(hasAccess());
    }

    @Override
    public void onCommandFailed(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType) {
        super.onCommandFailed(data, deviceAddress, batchType, deviceName, commandType);
    }

    /**
     * Disables the panel and shows the loading label until the device reports the name back
     * through onCommandDone.
     */
    private void saveDeviceName(String name) {
        vgDeviceNamePanel.setEnabled(false);
        vgDeviceNamePanel.setTag(name);
        tvDeviceNameValue.setText(R.string.label_loading);
        getGateManager().setName(deviceAddress, name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vgDeviceNamePanel:
                // The tag is set by fillDeviceName before the panel is enabled, so it is present
                // whenever the panel can be clicked.
                showTextInputDialog(vgDeviceNamePanel.getTag().toString());
                break;
            case R.id.vgDeviceMode:
                showDeviceMode();
                break;
            case R.id.vgPulseDelay:
                showPulseDelay();
                break;
            case R.id.vgAutoclose:
                // Toggling the button fires onCheckedChanged, which writes the new value, but only
                // while fillAutoClose's listener is attached.
                tbAutoclose.toggle();
                break;
            case R.id.vgRegisterDevice:
                registerDevice();
                break;
            case R.id.tvResetDevice:
                resetDevice();
                break;
        }
    }

    /**
     * Reads the stored serial number, places it in the registration URL resource and opens that
     * URL with an ACTION_VIEW intent.
     */
    private void registerDevice() {
        PreferenceHelper helper = new PreferenceHelper(getActivity());
        String serial = helper.getSerialNumber(deviceAddress);
        String url = getString(R.string.url_registration, serial);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These request codes must match those passed to setTargetFragment: RC_CHANGE_DEVICE_MODE
        // for the mode picker, RC_CHANGE_PULSE_DELAY for the pulse delay. RC_NAME_INPUT is
        // treated as the device-name result.
        switch (requestCode) {
            case Assets.RC_NAME_INPUT:
                if (resultCode == Activity.RESULT_OK) {
                    String string_value = Assets.getString(Assets.getExtra(data), "string_value", null);
                    // An empty or missing name is rejected with a toast, and nothing is sent.
                    if (!TextUtils.isEmpty(string_value)) {
                        saveDeviceName(string_value);
                    } else {
                        Toast.makeText(getActivity(), "Device name can't be empty", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case Assets.RC_CHANGE_DEVICE_MODE:
                if (resultCode == Activity.RESULT_OK) {
                    String code = Assets.getString(Assets.getExtra(data), "code", null);
                    if (!TextUtils.isEmpty(code)) {
                        saveDeviceMode(code);
                    } else {
                        Toast.makeText(getActivity(), "Error happened", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case Assets.RC_CHANGE_PULSE_DELAY:
                if (resultCode == Activity.RESULT_OK) {
                    // If the dialog returns no duration, 250ms is used.
                    int duration = Assets.getInt(Assets.getExtra(data), "duration", 250);
                    L.log(getClass(), "duration: %dms", duration);
                    savePulseDelay(duration);
                }
                break;
        }
    }

    /**
     * Maps a mode code to the raw delay: "open_close" gives 0, while "pulse" and any unknown code
     * give 8192, which is 250ms.
     */
    private void saveDeviceMode(String code) {
        int delay;
        switch (code) {
            case "open_close":
                delay = 0;
                break;

            case "pulse":
            default:
                delay = 8192;
                break;
        }

        vgDeviceMode.setTag(code);
        vgDeviceMode.setEnabled(false);
        tvDeviceModeSubtitle.setText(R.string.label_loading);
        // Resets the pulse tag to 250ms to match the 8192 sent below, so the pulse picker opens on
        // the value being written.
        vgPulseDelay.setTag(250);
        vgPulseDelay.setEnabled(false);
        // Both rows stay disabled until the device echoes the delay and fillDelay re-enables them.
        getGateManager().setDelay(deviceAddress, delay);
    }

    /**
     * Only the mode row is disabled while this write is in flight; fillDelay re-enables it when
     * the device reports the new delay.
     */
    private void savePulseDelay(int duration) {
        vgDeviceMode.setEnabled(false);
        // Assets.getDelay turns the picked milliseconds into the raw device value sent to
        // setDelay.
        int delay = Assets.getDelay(duration);
        L.log(getClass(), "delay: %d", delay);
        getGateManager().setDelay(deviceAddress, delay);
    }

    private void showTextInputDialog(String value) {
        showTextInputDialog(getString(R.string.title_Device_name), value);
    }

    /**
     * Asks for confirmation, then goes to the QR scan page with the device's address, name and
     * model code, and marks the PUK as set.
     */
    private void resetDevice() {
        final PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
        // The address is copied into a final local so the dialog callback uses the device shown
        // when the dialog opened.
        final String deviceAddress = this.deviceAddress;
        final String name = preferenceHelper.getName(deviceAddress, "");

        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setMessage(R.string.message_reset_device)
                .setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Bundle args = new Bundle();
                            args.putString("device_address", deviceAddress);
                            args.putString("device_name", name);
                            args.putInt("model_number_code", preferenceHelper.getModelCode(deviceAddress));
                            args.putBoolean("is_puk_set", true);
                            args.putString("source", KeySettingsFragment.class.getName());
                            // Any failure while navigating is printed, and the dialog simply
                            // closes.
                            getMainActivity().getFragmentHelper().nextPage(QrScanFragment.class, args);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_Cancel, null)
                .show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveAutoClose(isChecked);
    }

    /**
     * Detaches the listener and disables the row until the device reports auto-close again;
     * fillAutoClose then reattaches the listener, so repeated taps cannot queue several writes.
     */
    private void saveAutoClose(boolean isChecked) {
        L.logw(getClass(), "saveAutoClose %b", isChecked);
        tbAutoclose.setOnCheckedChangeListener(null);
        tbAutoclose.setEnabled(false);
        vgAutoclose.setEnabled(false);
        getGateManager().setAutoClose(deviceAddress, isChecked);
    }

    /**
     * The title and code arrays are index-aligned. The picker gets the current code, or "pulse"
     * when no mode has been read yet.
     */
    private void showDeviceMode() {
        DialogFragment newFragment = new SingleSelectListFragment();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.device_mode_title));
        args.putStringArray("name_list", getResources().getStringArray(R.array.device_mode_title_list));
        args.putStringArray("code_list", getResources().getStringArray(R.array.device_mode_code_list));
        args.putString("code", vgDeviceMode.getTag() != null ? vgDeviceMode.getTag().toString() : "pulse");
        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, Assets.RC_CHANGE_DEVICE_MODE);
        newFragment.show(getFragmentManager(), "device_mode_picker");
    }

    private void showPulseDelay() {
        DialogFragment newFragment = new TimeDurationFragmentDialog();
        Bundle args = new Bundle();
        args.putString("title", "Pulse delay");
        // Falls back to 250ms when no delay has been read yet.
        int duration = vgPulseDelay.getTag() != null ? (int) vgPulseDelay.getTag() : 250;
        args.putInt("duration", duration);
        // Firmware revision 22 and later allow pulses up to 10000ms; earlier revisions allow
        // 2000ms. Before the firmware reply arrives, the value is 0, so the lower limit applies.
        args.putInt("max_duration", firmware >= 22 ? 10000 : 2000);
        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, Assets.RC_CHANGE_PULSE_DELAY);
        newFragment.show(getFragmentManager(), "pulse_delay_picker");
    }

    /**
     * Finds the code's position in the code array and returns the title at the same position. It
     * relies on both arrays having the same order, and returns null when the code is not listed.
     */
    private String getTitle(int titleArrayId, int codeArrayId, String code) {
        String[] titles = getResources().getStringArray(titleArrayId);
        String[] codes = getResources().getStringArray(codeArrayId);
        int index = Arrays.asList(codes).indexOf(code);
        return index < 0 ? null : titles[index];
    }

    /**
     * A user key has no access; every other access type allows editing.
     */
    private boolean hasAccess() {
        // accessType comes from preferences for this device in onViewStateRestored.
        return accessType != Assets.ACCESS_TYPE_USER;
    }
}
