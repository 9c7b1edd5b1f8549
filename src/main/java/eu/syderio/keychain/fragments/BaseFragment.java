/*
 * Serves as the base for the app's screens. Each fragment subclass inherits lifecycle wiring that
 * registers broadcast receivers in onStart and removes them in onStop. It styles the shared
 * MainActivity toolbar, status bar, title, home button and floating button by checking its own
 * concrete class. It carries a device address through arguments, saved state and back navigation.
 * App-level broadcasts are routed by action string to empty protected hooks, and a
 * BleBroadcastReceiver built with this fragment as its IBleManagerCallback listens on the
 * GateManager filters, so subclasses override only the hooks they need. Helpers open picker and
 * input dialogs with this fragment set as their target under a request code.
 */
package eu.syderio.keychain.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import eu.syderio.blelayer.BleBroadcastReceiver;
import eu.syderio.blelayer.IBleManagerCallback;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.App;
import eu.syderio.keychain.MainActivity;
import eu.syderio.keychain.R;
import eu.syderio.keychain.dialogs.DatePickerFragment;
import eu.syderio.keychain.dialogs.IconPickerFragmentDialog;
import eu.syderio.keychain.dialogs.TextInputFragmentDialog;
import eu.syderio.keychain.dialogs.TimePickerFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;

public class BaseFragment extends Fragment implements IBleManagerCallback {
    /**
     * Address of the device this screen concerns, or null on screens opened without one; restored
     * in onCreate, saved in onSaveInstanceState, handed back in onBackPressed and used to look up
     * the per-device color.
     */
    protected String deviceAddress;
    /**
     * Constructed with this fragment as its callback; onStart registers it both on the application
     * context with GateManager's external filter and on LocalBroadcastManager with the internal
     * filter, and onStop removes it from both.
     */
    protected final BroadcastReceiver receiver = new BleBroadcastReceiver(this);
    /**
     * Local receiver that turns each app action into a call to one protected hook below; its
     * filter is built in onStart, so an action added here must also be added there or it is never
     * delivered.
     */
    protected final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches no branch, so nothing is called.
            String action = intent != null ? intent.getAction() : null;
                            if ("com.iblue.keychain.action_camera_permission_added".equals(action)) {
                                    // Permission results arrive as the "granted" boolean extra; a
                                    // missing extra counts as denied.
                                    boolean granted = intent.getBooleanExtra("granted", false);
                                    onCameraPermissionAdded(granted);
                                } else if ("com.iblue.keychain.action_location_permission_added".equals(action)) {
                    boolean granted = intent.getBooleanExtra("granted", false);
                    onLocationPermissionAdded(granted);
                } else if ("com.iblue.keychain.action_read_contacts_permission_added".equals(action)) {
                    boolean granted = intent.getBooleanExtra("granted", false);
                    onReadContactsPermissionAdded(granted);
                } else if ("com.iblue.keychain.action_fab_pressed".equals(action)) {
                    onFabPressed();
                } else if ("com.iblue.keychain.action_reload_keychain".equals(action)) {
                    onReloadKeychain();
                } else if ("com.iblue.keychain.action_key_exported".equals(action)) {
                    // Key and popup actions carry the target device in the "device_address" extra;
                    // a missing extra passes null to the hook, and this local shadows the
                    // fragment's own deviceAddress field.
                    String deviceAddress = intent.getStringExtra("device_address");
                    onKeyExported(deviceAddress);
                } else if ("com.iblue.keychain.action_get_logs".equals(action)) {
                    String deviceAddress = intent.getStringExtra("device_address");
                    onGetLogs(deviceAddress);
                } else if ("com.iblue.keychain.action_press_popup_settings".equals(action)) {
                    String deviceAddress = intent.getStringExtra("device_address");
                    onPressPopupSettings(deviceAddress);
                } else if ("com.iblue.keychain.action_press_popup_share".equals(action)) {
                    String deviceAddress = intent.getStringExtra("device_address");
                    onPressPopupShare(deviceAddress);
                } else if ("com.iblue.keychain.action_press_popup_open".equals(action)) {
                    String deviceAddress = intent.getStringExtra("device_address");
                    onPressPopupOpen(deviceAddress);
                } else if ("com.iblue.keychain.action_press_popup_delete".equals(action)) {
                    String deviceAddress = intent.getStringExtra("device_address");
                    onPressPopupDelete(deviceAddress);
                } else if ("com.iblue.keychain.action_press_popup_local_open".equals(action)) {
                    String deviceAddress = intent.getStringExtra("device_address");
                    onPressPopupLocalOpen(deviceAddress);
                }
        }
    };
    /**
     * Cached in onCreate and read through getGateManager, which fetches it again while it is still
     * null.
     */
    private GateManager gateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Assets.log(getClass(), "onCreate");
        super.onCreate(savedInstanceState);

        // Needed so the toolbar home button reaches onOptionsItemSelected and is handled as a back
        // press.
        setHasOptionsMenu(true);
        setRetainInstance(false);

        gateManager = getApp().getGateManager();

        // On first creation the address comes from the arguments; after recreation it can come
        // from the value onSaveInstanceState wrote, and it stays null when neither bundle holds
        // it.
        deviceAddress = Assets.getString(getArguments(), savedInstanceState, "device_address", null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Assets.log(getClass(), "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Assets.log(getClass(), "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Any failure here, such as a missing MainActivity or a toolbar background that is not a
        // ColorDrawable, only prints the stack trace and leaves the bar colors as they were.
        try {
            //当前toolbar和statusbar的色彩
            int toolbarColorCurrent = ((ColorDrawable) getMainActivity().getToolbar().getBackground()).getColor();
            int statusbarColorCurrent = Assets.getDarkerColor(toolbarColorCurrent, 0.7f);

            //默认的toolbar和statusbar的色彩
            int toolbarColorDefault = getResources().getColor(R.color.colorPrimary);
            int statusbarColorDefault = Assets.getDarkerColor(toolbarColorDefault, 0.7f);

            //需要使用红蓝条的fragment，即需要改变锁颜色的fragment
            if (Assets.contains(getClass(),
                            KeySettingsFragment.class, DeviceSettingsFragment.class,
                            KeySharesFragment.class, InviteFragment.class,
                            ContactManualFragment.class, ContactsFragment.class,
                            KeyShareSetupFragment.class,
                            SharedKeyLogListFragment.class, SharedKeyUserDetailFragment.class,
                            SharedKeyUserLogListFragment.class)
                    ) {

                // Device screens take the color stored for this device as a percentage and
                // converted by Assets.getColor; without an address nothing is changed and the bars
                // keep whatever colors the previous screen left.
                if (deviceAddress != null) {
                    PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
                    int color = Assets.getColor(preferenceHelper.getColorPercentage(deviceAddress));
                    int colorDarker = Assets.getDarkerColor(color, 0.7f);

                    // MainActivity gets both the starting and the target color for each bar.
                    getMainActivity().changeToolbar(toolbarColorCurrent, color);
                    getMainActivity().changeStatusbar(statusbarColorCurrent, colorDarker);
                }
            } else {
                //正常的fragment，一般色彩都和默认的一样，这里就先统一设置下，随后可根据其他业务逻辑再进行色彩的更改
                getMainActivity().changeToolbar(toolbarColorCurrent, toolbarColorDefault);
                getMainActivity().changeStatusbar(statusbarColorCurrent, statusbarColorDefault);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the cached manager, asking App for it again when the field is still null.
     */
    protected GateManager getGateManager() {
        if (gateManager == null) {
            gateManager = getApp().getGateManager();
        }
        return gateManager;
    }

    /**
     * Pass a toolbar-style color: only the status bar changes, to the 0.7 darker variant of it,
     * starting from a value derived from the current toolbar background, which must be a
     * ColorDrawable or the cast throws.
     */
    protected void changeStatusbar(int to) {
        //当前toolbar和statusbar的色彩
        int toolbarColorCurrent = ((ColorDrawable) getMainActivity().getToolbar().getBackground()).getColor();
        int statusbarColorCurrent = Assets.getDarkerColor(toolbarColorCurrent, 0.7f);

        getMainActivity().changeStatusbar(statusbarColorCurrent, Assets.getDarkerColor(to, 0.7f));
    }

    /**
     * Changes only the toolbar, from its current ColorDrawable color to the given one; the status
     * bar is left alone, so callers pair it with changeStatusbar when both should follow.
     */
    protected void changeToolbar(int to) {
        //当前toolbar的色彩
        int toolbarColorCurrent = ((ColorDrawable) getMainActivity().getToolbar().getBackground()).getColor();
        getMainActivity().changeToolbar(toolbarColorCurrent, to);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Assets.log(getClass(), "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        Assets.log(getClass(), "onStart");

        super.onStart();

        // The filter is rebuilt on every start and must list exactly the actions appReceiver tests
        // for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iblue.keychain.action_camera_permission_added");
        intentFilter.addAction("com.iblue.keychain.action_location_permission_added");
        intentFilter.addAction("com.iblue.keychain.action_read_contacts_permission_added");
        intentFilter.addAction("com.iblue.keychain.action_fab_pressed");
        intentFilter.addAction("com.iblue.keychain.action_reload_keychain");
        intentFilter.addAction("com.iblue.keychain.action_key_exported");
        intentFilter.addAction("com.iblue.keychain.action_get_logs");
        intentFilter.addAction("com.iblue.keychain.action_press_popup_share");
        intentFilter.addAction("com.iblue.keychain.action_press_popup_settings");
        intentFilter.addAction("com.iblue.keychain.action_press_popup_open");
        intentFilter.addAction("com.iblue.keychain.action_press_popup_delete");
        intentFilter.addAction("com.iblue.keychain.action_press_popup_local_open");


        // Registered on the application context rather than the activity, so onStop must
        // unregister from that same context; every start registers all three and every stop
        // removes all three, keeping the pairs balanced.
        getActivity().getApplicationContext().registerReceiver(this.receiver, GateManager.getExternalIntentFilter());

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.receiver, GateManager.getInternalIntentFilter());
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.appReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        Assets.log(getClass(), "onResume");

        super.onResume();

        // Titles are matched by exact class with equals, so a subclass of a listed fragment gets
        // no title; zero marks that no class matched.
        int title = 0;
        if (KeychainFragment.class.equals(getClass())) {
            title = R.string.title_mykeys;
        } else if (SearchDeviceFragment.class.equals(getClass())) {
            title = R.string.title_ble_scan;
        } else if (QrScanFragment.class.equals(getClass())) {
            title = R.string.title_qr_scan;
        } else if (PukManualFragment.class.equals(getClass())) {
            title = R.string.title_puk_manual;
        } else if (ChangePinFragment.class.equals(getClass())) {
            title = R.string.title_change_pin;
        } else if (WizardFragment.class.equals(getClass())) {
            title = R.string.title_wizard;
        } else if (SettingsFragment.class.equals(getClass())) {
            title = R.string.title_settings;
        } else if (InviteFragment.class.equals(getClass())) {
            title = R.string.title_invite;
        } else if (KeySharesFragment.class.equals(getClass())) {
            title = R.string.title_key_shares;
        } else if (KeySettingsFragment.class.equals(getClass())) {
            title = R.string.title_key_settings;
        } else if (DeviceSettingsFragment.class.equals(getClass())) {
            title = R.string.title_device_settings;
        } else if (ContactsFragment.class.equals(getClass())) {
            title = R.string.title_contacts;
        } else if (ContactManualFragment.class.equals(getClass())) {
            title = R.string.title_contact_manual;
        } else if(KeyShareSetupFragment.class.equals(getClass())) {
            title = R.string.title_key_share_setup;
        } else if (SharedKeyLogListFragment.class.equals(getClass())) {
            title = R.string.title_shared_key_log_list;
        } else if (SharedKeyUserDetailFragment.class.equals(getClass())) {
            title = R.string.title_shared_key_user_detail;
        } else if (SharedKeyUserLogListFragment.class.equals(getClass())) {
            title = R.string.title_shared_key_user_log_list;
        } else if (MeManualFragment.class.equals(getClass())) {
            title = R.string.title_me;
        }

        // Valid resource ids are nonzero, so zero safely means "no title" and the title is cleared
        // rather than left from the previous screen.
        if (title > 0) {
            getMainActivity().setTitle(getString(title));
        } else {
            getMainActivity().setTitle("");
        }

        // Screens in neither list keep whatever fab icon the previous screen set.
        if(Assets.contains(getClass(), KeychainFragment.class, KeySharesFragment.class)) {
            getMainActivity().setFabIcon(R.drawable.ic_fab_plus);
        } else if(Assets.contains(getClass(), QrScanFragment.class, PukManualFragment.class)) {
            getMainActivity().setFabIcon(R.drawable.check);
        }

        // Only KeySharesFragment tints the fab with its device color; every other screen resets it
        // to colorPrimary.
        if(Assets.contains(getClass(), KeySharesFragment.class)) {
            //如果是keysharesfragment，需要用deviceaddress设置fab颜色
            PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
            int color = Assets.getColor(preferenceHelper.getColorPercentage(deviceAddress));

            getMainActivity().setFabColor(color);
        } else {
            //否则恢复MainActivity中默认的fab颜色
            getMainActivity().setFabColor(getResources().getColor(R.color.colorPrimary));
        }

        // KeySharesFragment matches neither branch, so its fab visibility is left as it was and
        // that screen controls it itself.
        if (Assets.contains(getClass(), KeychainFragment.class)) {
            //显示keychainfragment的时候显示fab
            getMainActivity().setFabVisibility(true, true);
        } else if (!Assets.contains(getClass(), KeySharesFragment.class)){
            //除了keychainfragment和keysharesfragment之外一律隐藏
            getMainActivity().setFabVisibility(false, true);

        }

        // The keychain list is the top screen and has no up arrow; every other screen shows one,
        // which onOptionsItemSelected turns into onBackPressed.
        if (Assets.contains(getClass(), KeychainFragment.class)) {
            //只有在显示keychainfragment的时候不使用上方的返回按钮
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getMainActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
        } else {
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getMainActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // Every screen except the walkthrough shows the action bar again, so leaving the
        // walkthrough restores it.
        if (Assets.contains(getClass(), WalkthroughFragment.class)) {
            getMainActivity().getSupportActionBar().hide();
        } else {
            getMainActivity().getSupportActionBar().show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null address is not stored, so after recreation onCreate falls back to its null
        // default.
        if (deviceAddress != null) {
            outState.putString("device_address", deviceAddress);
        }
    }

    @Override
    public void onStop() {
        // Unregistering a receiver that is not registered on this context throws
        // IllegalArgumentException, so this must only run after the matching onStart registration.
        getActivity().getApplicationContext().unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(appReceiver);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Assets.log(getClass(), "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; all other items go to the superclass.
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Null when detached or hosted by another activity type; most methods here call it without a
     * null check and so expect a MainActivity host.
     */
    public MainActivity getMainActivity() {
        return getActivity() != null && getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    /**
     * Casts the Application object to App, so the app must run with App as its application class
     * or the cast throws.
     */
    public App getApp() {
        return getActivity() == null ? null : (App) getActivity().getApplication();
    }

    /**
     * Each BLE, Bluetooth, battery and power callback below is an empty default for subclasses to
     * override.
     */
    @Override
    public void onInitialized(Bundle data) {
    }

    @Override
    public void onInitializingFailed(Bundle data, String errorCode) {

    }

    @Override
    public void onScanStarted(Bundle data) {
    }

    @Override
    public void onScanStopped(Bundle data) {
    }

    @Override
    public void onScanningFailed(Bundle data, String errorCode) {
    }

    @Override
    public void onScanFound(Bundle data, String deviceAddress, int batchType, String deviceName, int rssi, int rssiAvg) {

    }

    @Override
    public void onCommandDone(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {

    }

    @Override
    public void onCommandFailed(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType) {

    }

    @Override
    public void onBluetoothStateChangedInternal(Bundle data, int state, int prevState) {

    }

    @Override
    public void onBluetoothStateChangedExternal(Bundle data, int state, int prevState) {

    }

    @Override
    public void onBluetoothRestarted() {

    }

    @Override
    public void onAclDisconnect(Bundle data, BluetoothDevice device) {

    }

    @Override
    public void onBluetoothConnectionStateChanged(Bundle data, BluetoothDevice device, int connState, int prev_conn_state) {
    }


    @Override
    public void onBluetoothScanModeChanged(Bundle data, int scanMode, int prevScanMode) {
    }

    @Override
    public void onBatteryChanged(Bundle data, int level, int scale, int status, int chargePlug) {
    }

    @Override
    public void onBatteryLow(Bundle data) {
    }

    @Override
    public void onBatteryOkay(Bundle data) {
    }

    @Override
    public void onPowerConnected(Bundle data) {
    }

    @Override
    public void onPowerDisconnected(Bundle data) {
    }

    /**
     * Hooks called from appReceiver, one per action; each is empty here so a subclass overrides
     * only the events it uses.
     */
    protected void onPressPopupLocalOpen(String deviceAddress) {}

    protected void onPressPopupDelete(String deviceAddress) {}

    protected void onPressPopupOpen(String deviceAddress) {}

    protected void onPressPopupShare(String deviceAddress) {}

    protected void onPressPopupSettings(String deviceAddress) {}

    protected void onGetLogs(String deviceAddress) {}

    protected void onKeyExported(String deviceAddress) {}

    protected void onReadContactsPermissionAdded(boolean granted) {}

    protected void onReloadKeychain() {}

    protected void onFabPressed() {}

    protected void onLocationPermissionAdded(boolean granted) {}

    protected void onCameraPermissionAdded(boolean granted) {}

    /**
     * Hands the current device address to the previous page so it can stay on the same device;
     * failures such as a missing MainActivity are printed and ignored, and true is always returned
     * so the event counts as handled.
     */
    public boolean onBackPressed() {
        try {
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);

            getMainActivity().getFragmentHelper().backPage(args, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }
    /**
     * Opens the icon picker prefilled with the current icon and color percentage, with this
     * fragment as target under Assets.RC_ICON_PICKER and the tag "icon_picker" in the fragment
     * manager.
     */
    protected void showIconPickerDialog(int iconId, float colorPercentage) {

        DialogFragment newFragment = new IconPickerFragmentDialog();

        Bundle args = new Bundle();
        args.putInt("icon_id", iconId);
        args.putFloat("color_percentage", colorPercentage);

        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, Assets.RC_ICON_PICKER);
        newFragment.show(getFragmentManager(), "icon_picker");
    }
    /**
     * This uses request code RC_NAME_INPUT and the tag "name_input". Use the four-argument overload when a
     * screen shows more than one text input.
     */
    protected void showTextInputDialog(String hint, String defaultValue) {
        showTextInputDialog(hint, defaultValue, Assets.RC_NAME_INPUT, "name_input");
    }

    /**
     * The hint and the starting text go in the "hint" and "default" arguments; the request code
     * tells results apart when several inputs target this fragment, and a distinct tag keeps the
     * shown dialogs apart in the fragment manager.
     */
    protected void showTextInputDialog(String hint, String defaultValue, int requestCode, String tag) {
        DialogFragment newFragment = new TextInputFragmentDialog();

        Bundle args = new Bundle();
        args.putString("hint", hint);
        args.putString("default", defaultValue);

        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, requestCode);
        newFragment.show(getFragmentManager(), tag);
    }

    /**
     * Resolves the color resource through the fragment's Resources without a theme, so it requires
     * an attached fragment.
     */
    protected int getColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    /**
     * Opens the time picker prefilled with the given hour and minute under the "hour_of_day" and
     * "minute" arguments, targeting this fragment with Assets.RC_TIME_PICKER.
     */
    protected void showTimePicker(int hourOfDay, int minute) {
        DialogFragment newFragment = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putInt("hour_of_day", hourOfDay);
        args.putInt("minute", minute);

        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, Assets.RC_TIME_PICKER);
        newFragment.show(getFragmentManager(), "time_picker");
    }

    /**
     * Opens the date picker prefilled from a single long "timestamp" argument, targeting this
     * fragment with Assets.RC_DATE_PICKER and the tag "date_picker".
     */
    protected void showDatePicker(long timestamp) {
        DialogFragment newFragment = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putLong("timestamp", timestamp);

        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, Assets.RC_DATE_PICKER);

        newFragment.show(getFragmentManager(), "date_picker");
    }
}
