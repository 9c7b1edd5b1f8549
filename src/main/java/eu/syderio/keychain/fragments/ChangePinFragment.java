/*
 * Runs a change-PIN flow and shows it as three steps: connection, setup and ready.
 * onViewStateRestored resets the steps and asks the main activity to start the change; a true
 * result moves the screen to connecting. After that, gate callbacks for this fragment's device
 * drive the screen. Service discovery on the change-PIN batch moves it to setup, the Ibs5 and PUK
 * characteristics record the serial number and PUK progress, and the reported pin state ends the
 * flow in ready or a setup error. A disconnect reported through onCommandFailed becomes a
 * connection, PUK or setup error, chosen by the current state. The single tvTryAgain button then
 * moves on, goes back to the QR step, or retries, depending on that state.
 */
package eu.syderio.keychain.fragments;

import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;

import java.io.UnsupportedEncodingException;

public class ChangePinFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Values of state; setState repaints all three step rows for each of them except
     * STATE_TESTING, which changes no view.
     */
    private static final int STATE_INIT = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_SETUPING = 3;
    private static final int STATE_TESTING = 4;
    private static final int STATE_READY = 5;
    private static final int STATE_CONNECT_ERROR = 6;
    private static final int STATE_PUK_ERROR = 7;
    private static final int STATE_SETUP_ERROR = 8;

    private ProgressBar pbConnection;
    private ImageView ivConnection;
    private TextView tvConnection;

    private ProgressBar pbSetup;
    private ImageView ivSetup;
    private TextView tvSetup;

    private ProgressBar pbReady;
    private ImageView ivReady;
    private TextView tvReady;

    private TextView tvConnectionError;
    private TextView tvSetupError;
    private TextView tvTryAgain;

    /**
     * Passed unchanged to the main activity on every start or retry, and kept across recreation by
     * onSaveInstanceState.
     */
    private String pukCode;
    private int pukMode;
    /**
     * Set false only in onCreate and set true once the PUK characteristic has been read or
     * written, so a retry in the same instance keeps an earlier true.
     */
    private boolean pukReaded;
    private int modelNumberCode;

    /**
     * Hex text of the "ibs5" bytes, filled in onCommandDone and handed to the next page in
     * onClick; it is not put into the saved state.
     */
    private String serialNumber;
    private String source;
    /**
     * Read and written under the "renew_user_ids" key and passed on to the next page as received.
     */
    private long[] userIds;

    /**
     * Last value given to setState; it is 0 until the first call, which matches no case.
     */
    private int state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is looked up by the same key that onSaveInstanceState writes, in the
        // arguments and in the saved bundle, so a recreated fragment gets them back.
        pukCode = Assets.getString(getArguments(), savedInstanceState, "puk_code", null);
        pukMode = Assets.getInt(getArguments(), savedInstanceState, "puk_mode", 0);
        modelNumberCode = Assets.getInt(getArguments(), savedInstanceState, "model_number_code", 0);
        pukReaded = false;
        source = Assets.getString(getArguments(), savedInstanceState, "source", null);
        userIds = Assets.getLongArray(getArguments(), savedInstanceState, "renew_user_ids", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_pin, container, false);

        pbConnection = Assets.findViewById(view, R.id.pbConnection);
        ivConnection = Assets.findViewById(view, R.id.ivConnection);
        tvConnection = Assets.findViewById(view, R.id.tvConnection);
        tvConnectionError = Assets.findViewById(view, R.id.tvConnectionError);

        pbSetup = Assets.findViewById(view, R.id.pbSetup);
        ivSetup = Assets.findViewById(view, R.id.ivSetup);
        tvSetup = Assets.findViewById(view, R.id.tvSetup);
        tvSetupError = Assets.findViewById(view, R.id.tvSetupError);

        pbReady = Assets.findViewById(view, R.id.pbReady);
        ivReady = Assets.findViewById(view, R.id.ivReady);
        tvReady = Assets.findViewById(view, R.id.tvReady);

        tvTryAgain = Assets.findViewById(view, R.id.tvTryAgain);
        // The only action button; setState changes its label and onClick chooses what it does from
        // state.
        Assets.setOnClickListener(this, tvTryAgain);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView has bound the views that setState touches, and on every restore
        // it resets the steps and starts the change again.
        setState(STATE_INIT);
        changePin(deviceAddress, pukCode);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pukCode is written only when present, while source and userIds are written even when
        // null.
        if (pukCode != null)
            outState.putString("puk_code", pukCode);
        outState.putInt("puk_mode", pukMode);
        outState.putInt("model_number_code", modelNumberCode);
        outState.putString("source", source);
        outState.putLongArray("renew_user_ids", userIds);
    }


    @Override
    public void onCommandDone(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {
        super.onCommandDone(data, deviceAddress, batchType, deviceName, commandType, rssi);

        L.log(getClass(), "onCommandDone deviceAddress: %s, batchType: %d, commandType: %s", deviceAddress, batchType, GateManager.getCommandTypeName(commandType));

        // The parameter shadows the field, so this.deviceAddress is this fragment's device;
        // callbacks for any other device are ignored here.
        if (this.deviceAddress.equals(deviceAddress)) {
            boolean batchDone = Assets.getBoolean(data, "batch_done", false);
            final String characteristicUuid = Assets.getString(data, "characteristic_uuid", null);

            // Only the change-PIN batch drives this screen; all other batches only pass through to
            // the base class.
            if (batchType == GateManager.BATCH_CHANGE_PIN) {

                // Discovering services on this batch marks the switch from connecting to the setup
                // step.
                if (commandType == BleManager.COMMAND_DISCOVER_SERVICES) {
                    setState(STATE_SETUPING);
                }

                // Leaves serialNumber as it was when the bundle has no "ibs5" bytes.
                if (GateManager.Ibs5.equals(characteristicUuid)) {
                    byte[] ibs5 = data.getByteArray("ibs5");

                    if (ibs5 != null)
                        serialNumber = BleManager.bytesToHex(ibs5);
                }

                if (GateManager.Puk.equals(characteristicUuid)) {

                    // Records whether a read or write completed on this characteristic.
                    // onCommandFailed uses this flag to choose between PUK_ERROR and SETUP_ERROR.
                    if (commandType == BleManager.COMMAND_READ_CHARACTERISTIC || commandType == BleManager.COMMAND_WRITE_CHARACTERISTIC) {
                        pukReaded = true;
                    }
                }

                if (GateManager.PinState.equals(characteristicUuid)) {
                    int pinState = Assets.getInt(data, "pin_state", 0);
                    L.logw(getClass(), "PinState: %s", GateManager.getPinStateName((byte) pinState));

                    // Only a valid pin counts as success. Any other value, including a missing one
                    // (default 0), shows the setup error.
                    if (pinState == GateManager.PIN_STATE_VALID_PIN) {
                        setState(STATE_READY);
                    } else {
                        setState(STATE_SETUP_ERROR);
                    }
                }
            }
        }
    }

    @Override
    public void onCommandFailed(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType) {
        super.onCommandFailed(data, deviceAddress, batchType, deviceName, commandType);

        if (this.deviceAddress.equals(deviceAddress)) {
            // Only a full disconnect changes the screen; a failed command while the link is still
            // up leaves the state as it is.
            int connectionState = getGateManager().getConnectionState(deviceAddress);

            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {

                // For example, a drop while connecting gives CONNECT_ERROR, while a drop during
                // setup gives PUK_ERROR when pukReaded is true and SETUP_ERROR otherwise. A drop
                // in READY or in the PUK or setup error states changes nothing.
                if (Assets.contains(state, STATE_INIT, STATE_CONNECTING, STATE_CONNECT_ERROR))
                    setState(STATE_CONNECT_ERROR);
                else {
                    if (state == STATE_SETUPING) {

                        if (pukReaded)
                            setState(STATE_PUK_ERROR);
                        else
                            setState(STATE_SETUP_ERROR);
                    }
                }
            }
        }
    }

    /**
     * When the call returns false or throws, the state stays where it was: INIT on the first
     * start, or the error state when this is a retry from the button.
     */
    private void changePin(String deviceAddress, String pukCode) {
        boolean ret = false;

        try {
            ret = getMainActivity().changePin(deviceAddress, pukCode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (ret)
            setState(STATE_CONNECTING);
    }

    /**
     * Current screen state, one of the STATE_ values or 0 before the first setState.
     */
    public int getState() {
        return state;
    }

    /**
     * Must run only after onCreateView has bound the views, since every case except TESTING and
     * default uses them. In each step row the progress bar and the icon are shown in turn, never
     * both: a running step shows its bar and a finished or pending step shows its icon.
     */
    void setState(int state) {
        this.state = state;
        L.log(getClass(), "setState: %d", state);

        switch (this.state) {

            case STATE_INIT:
                tvConnection.setTextColor(getColor(R.color.white_1cFFFFFF));
                tvSetup.setTextColor(getColor(R.color.white_1cFFFFFF));
                tvReady.setTextColor(getColor(R.color.white_1cFFFFFF));

                ivConnection.setImageResource(R.drawable.circle_pending);
                ivSetup.setImageResource(R.drawable.circle_pending);
                ivReady.setImageResource(R.drawable.circle_pending);

                Assets.setVisibility(View.VISIBLE, ivSetup, ivReady);
                Assets.setVisibility(View.INVISIBLE, pbConnection, pbSetup, pbReady);
                Assets.setVisibility(View.GONE, tvConnectionError, tvSetupError, tvTryAgain);
                break;

            // Only the connection row is lit and shows a spinner; the other two stay dim with
            // pending circles.
            case STATE_CONNECTING:    //  trying to connect
                tvConnection.setTextColor(getColor(R.color.white));
                tvSetup.setTextColor(getColor(R.color.white_1cFFFFFF));
                tvReady.setTextColor(getColor(R.color.white_1cFFFFFF));

                ivSetup.setImageResource(R.drawable.circle_pending);
                ivReady.setImageResource(R.drawable.circle_pending);

                Assets.setVisibility(View.VISIBLE, pbConnection, ivSetup, ivReady);
                Assets.setVisibility(View.INVISIBLE, ivConnection, pbSetup, pbReady);
                Assets.setVisibility(View.GONE, tvConnectionError, tvSetupError, tvTryAgain);
                break;

            // Connection is marked done and the spinner moves to the setup row.
            case STATE_SETUPING:  //  connected, changing PIN
                tvConnection.setTextColor(getColor(R.color.white));
                tvSetup.setTextColor(getColor(R.color.white));
                tvReady.setTextColor(getColor(R.color.white_1cFFFFFF));

                ivConnection.setImageResource(R.drawable.pipe_success);
                ivReady.setImageResource(R.drawable.circle_pending);

                Assets.setVisibility(View.VISIBLE, ivConnection, pbSetup, ivReady);
                Assets.setVisibility(View.INVISIBLE, pbConnection, ivSetup, pbReady);
                Assets.setVisibility(View.GONE, tvConnectionError, tvSetupError, tvTryAgain);
                break;

            case STATE_READY:  //  PIN changed
                tvConnection.setTextColor(getColor(R.color.white));
                tvSetup.setTextColor(getColor(R.color.white));
                tvReady.setTextColor(getColor(R.color.white));

                ivConnection.setImageResource(R.drawable.pipe_success);
                ivSetup.setImageResource(R.drawable.pipe_success);
                ivReady.setImageResource(R.drawable.pipe_success);
                // On success the same button now leads onward; onClick then navigates instead of
                // retrying.
                tvTryAgain.setText(R.string.btn_NEXT);

                Assets.setVisibility(View.VISIBLE, ivConnection, ivSetup, ivReady, tvTryAgain);
                Assets.setVisibility(View.INVISIBLE, pbConnection, pbSetup, pbReady);
                Assets.setVisibility(View.GONE, tvConnectionError, tvSetupError);
                break;

            case STATE_CONNECT_ERROR:  //  failed at connection level
                tvConnection.setTextColor(getColor(R.color.red_ffDB3A19));
                tvSetup.setTextColor(getColor(R.color.white_1cFFFFFF));
                tvReady.setTextColor(getColor(R.color.white_1cFFFFFF));

                ivConnection.setImageResource(R.drawable.cross_error);
                ivSetup.setImageResource(R.drawable.circle_pending);
                ivReady.setImageResource(R.drawable.circle_pending);
                // The TRY AGAIN label matches onClick, whose default branch calls changePin again
                // for this state.
                tvTryAgain.setText(R.string.btn_TRY_AGAIN);

                Assets.setVisibility(View.VISIBLE, ivConnection, ivSetup, ivReady, tvConnectionError, tvTryAgain);
                Assets.setVisibility(View.INVISIBLE, pbConnection, pbSetup, pbReady);
                Assets.setVisibility(View.GONE, tvSetupError);
                break;

            case STATE_PUK_ERROR:  //  disconnected after the PUK was sent
                tvConnection.setTextColor(getColor(R.color.white));
                tvSetup.setTextColor(getColor(R.color.red_ffDB3A19));
                tvReady.setTextColor(getColor(R.color.white_1cFFFFFF));

                ivConnection.setImageResource(R.drawable.pipe_success);
                ivSetup.setImageResource(R.drawable.cross_error);
                ivReady.setImageResource(R.drawable.circle_pending);
                // After a PUK-stage drop the button offers a QR scan, and onClick sends the user
                // back with repeat set to true.
                tvTryAgain.setText(R.string.btn_SCAN_QR);

                Assets.setVisibility(View.VISIBLE, ivConnection, ivSetup, ivReady, tvSetupError, tvTryAgain);
                Assets.setVisibility(View.INVISIBLE, pbConnection, pbSetup, pbReady);
                Assets.setVisibility(View.GONE, tvConnectionError);
                break;

            case STATE_SETUP_ERROR:  //  PIN change failed
                tvConnection.setTextColor(getColor(R.color.white));
                tvSetup.setTextColor(getColor(R.color.red_ffDB3A19));
                tvReady.setTextColor(getColor(R.color.white_1cFFFFFF));

                ivConnection.setImageResource(R.drawable.pipe_success);
                ivSetup.setImageResource(R.drawable.cross_error);
                ivReady.setImageResource(R.drawable.circle_pending);
                tvTryAgain.setText(R.string.btn_TRY_AGAIN);

                Assets.setVisibility(View.VISIBLE, ivConnection, ivSetup, ivReady, tvSetupError, tvTryAgain);
                Assets.setVisibility(View.INVISIBLE, pbConnection, pbSetup, pbReady);
                Assets.setVisibility(View.GONE, tvConnectionError);
                break;

            case STATE_TESTING:
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTryAgain:
                switch (state) {
                    // Goes back to the previous page with the device details and repeat=true; any
                    // exception during navigation is only printed.
                    case STATE_PUK_ERROR: {
                        // restart from puk's qr code
                        Bundle args = new Bundle();
                        args.putString("device_address", this.deviceAddress);
                        args.putString("device_name", this.deviceAddress);
                        args.putInt("model_number_code", this.modelNumberCode);
                        args.putString("serial_number", serialNumber);
                        args.putBoolean("repeat", true);
                        args.putString("source", source);
                        args.putLongArray("renew_user_ids", userIds);

                        try {
                            getMainActivity().getFragmentHelper().backPage(args, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case STATE_READY: {
                        Bundle args = new Bundle();
                        args.putString("device_address", this.deviceAddress);
                        args.putString("device_name", this.deviceAddress);
                        args.putInt("model_number_code", this.modelNumberCode);
                        args.putString("serial_number", serialNumber);
                        args.putString("source", source);
                        args.putLongArray("renew_user_ids", userIds);

                        try {
                            // When the flow began in SearchDeviceFragment it goes on to
                            // WizardFragment; from any other source, or a null one, the page stack
                            // is cleared instead.
                            if (SearchDeviceFragment.class.getName().equals(source)) {
                                getMainActivity().getFragmentHelper().nextPage(WizardFragment.class, args);
                            } else
                                getMainActivity().getFragmentHelper().clearPage(args);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    default:    //    any other state - retry changing the PIN
                        changePin(this.deviceAddress, pukCode);
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed by returning true; the process ends only if the user confirms,
        // and Cancel just closes the dialog.
        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setMessage(R.string.message_intercept_process_desc)
                .setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Kept in its own try block so that a failing disconnect still lets
                            // the page stack be cleared below.
                            getGateManager().disconnect(deviceAddress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Bundle args = new Bundle();
                            args.putString("device_address", deviceAddress);
                            getMainActivity().getFragmentHelper().clearPage(args);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_Cancel, null)
                .show();
        return true;
    }
}
