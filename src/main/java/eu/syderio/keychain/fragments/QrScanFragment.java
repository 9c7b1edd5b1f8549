/*
 * Scans a QR code with the back camera through a Play services barcode detector and forwards the
 * first value that passes a PUK check, with the device details, to a PIN change page. The
 * detector's processor hands an accepted code over as a local broadcast. qrReceiver, registered
 * only while detecting, stores that code in pukCode and calls stopDetecting, which swaps the
 * manual button to a next label and rebuilds the options menu. The detecting flag ties these steps
 * together: startDetecting does nothing while it is true, and both onPause and stopDetecting clear
 * it. Detection starts one second after resume, after a camera permission grant, from the rescan
 * menu item, or when the preview is tapped.
 */
package eu.syderio.keychain.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.camera.CameraSource;
import eu.syderio.keychain.camera.CameraSourcePreview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QrScanFragment extends BaseFragment implements View.OnClickListener {

    // constants ======================================================================================================

    private final static String INTENT_ACTION_QR_CODE_DETECTED = "com.iblue.keychain.action_qr_code_detected";

    /**
     * These keys name the same values in the incoming arguments, the saved state and the bundles
     * built in next and goToManual, so a renamed key must be changed in all of them.
     */
    private final static String EXTRA_DEVICE_NAME = "device_name";
    private final static String EXTRA_MODEL_NUMBER_CODE = "model_number_code";

    private final static String EXTRA_IS_PUK_SET = "is_puk_set";

    /**
     * Used both as the extra of the local detection broadcast and as the argument key that carries
     * the scanned code to the next page.
     */
    private final static String EXTRA_PUK_CODE = "puk_code";
    /**
     * Set to Assets.PUK_MODE_QR_SCAN in next so the following page can tell the code came from a
     * scan.
     */
    private final static String EXTRA_PUK_MODE = "puk_mode";

    // ui =============================================================================================================

    // ImageView ======================================================================================================

    private ImageView ivDetectedOverlay;

    private ImageView ivPlaceholder;

    // TextView =======================================================================================================

    private TextView tvManual;

    // View ==========================================================================================================

    private View vBlue;

    // cameras ========================================================================================================

    private CameraSource mCameraSource;

    /**
     * mPreview starts and stops the camera. mCameraSource is rebuilt on every detection start and
     * is set back to null if starting it fails.
     */
    private CameraSourcePreview mPreview;

    // animators ======================================================================================================

    private Animation qr_bg_fade_out;
    /**
     * Loaded again on each detection start, and only when the blue cover is still visible.
     */
    private Animation qr_card_fade_out;

    // assets =========================================================================================================

    private boolean detecting = false;

    private String deviceName;

    /**
     * hasPuk, modelNumberCode and deviceName are only carried through to the next pages and are
     * not read here.
     */
    private boolean hasPuk;

    private int modelNumberCode;

    /**
     * When true, a back press asks for confirmation before disconnecting and leaving.
     */
    private boolean repeat;

    /**
     * Expected to hold the class name of the opening fragment; next navigates only when it matches
     * one of four known fragment classes.
     */
    private String source;

    /**
     * Passed through unchanged to the next page under the renew_user_ids key.
     */
    private long[] userIds;

    // life cycle =====================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value is read through Assets helpers from the arguments or the saved state, falling
        // back to the given default, so the fragment keeps its inputs across recreation.
        deviceName = Assets.getString(getArguments(), savedInstanceState, EXTRA_DEVICE_NAME, null);

        hasPuk = Assets.getBoolean(getArguments(), savedInstanceState, EXTRA_IS_PUK_SET, false);

        modelNumberCode = Assets.getInt(getArguments(), savedInstanceState, EXTRA_MODEL_NUMBER_CODE, 0);

        // These three keys are literals and must match the ones used in onSaveInstanceState, next
        // and goToManual.
        repeat = Assets.getBoolean(getArguments(), savedInstanceState, "repeat", false);
        source = Assets.getString(getArguments(), savedInstanceState, "source", null);
        userIds = Assets.getLongArray(getArguments(), savedInstanceState, "renew_user_ids", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qr_scan, container, false);

        mPreview = (CameraSourcePreview) view.findViewById(R.id.preview);

        tvManual = (TextView) view.findViewById(R.id.tvManual);

        vBlue = view.findViewById(R.id.vBlue);

        ivPlaceholder = (ImageView) view.findViewById(R.id.ivPlaceholder);

        ivDetectedOverlay = (ImageView) view.findViewById(R.id.ivDetectedOverlay);

        // Both the preview and the manual label route their taps to onClick.
        Assets.setOnClickListener(this, mPreview, tvManual);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the cover state on every start: the blue background and placeholder are shown
        // and the detected overlay is hidden, which is the state startDetecting fades out.
        Assets.setVisibility(View.VISIBLE, vBlue, ivPlaceholder);
        Assets.setVisibility(View.INVISIBLE, ivDetectedOverlay);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The one second delay posts the startDetecting runnable, which checks isResumed, so a
        // pause within that second cancels the start; a tap on the preview also removes the
        // pending post.
        mPreview.postDelayed(startDetecting, 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // deviceName is saved only when set, while source and userIds are written even when they
        // are null.
        if (deviceName != null)
            outState.putString(EXTRA_DEVICE_NAME, deviceName);

        outState.putBoolean(EXTRA_IS_PUK_SET, hasPuk);

        outState.putInt(EXTRA_MODEL_NUMBER_CODE, modelNumberCode);

        outState.putBoolean("repeat", repeat);
        outState.putString("source", source);
        outState.putLongArray("renew_user_ids", userIds);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detection is torn down on pause and detecting is cleared, so the delayed start posted by
        // the next onResume is not skipped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(qrReceiver);

        if (mPreview != null) {
            mPreview.stop();
        }

        detecting = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPreview != null) {
            // The preview is released only on destroy, since stop in onPause keeps it for reuse.
            mPreview.release();
        }
    }

    @Override
    protected void onCameraPermissionAdded(boolean granted) {
        super.onCameraPermissionAdded(granted);

        if (granted) {
            // After a grant, startDetecting runs again; it treats an empty value from
            // Assets.getCameraPermission as the permission being held.
            startDetecting();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu reflects the state: while detecting it offers a flash toggle when the device
        // has a flash, after a code is captured it offers rescan, and otherwise it stays empty.
        if (detecting) {
            PackageManager pm = getActivity().getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                return;
            }

            inflater.inflate(R.menu.menu_flash, menu);

            MenuItem action_flash = menu.findItem(R.id.action_flash);

            // The icon shows the action a tap would take: with the torch on it shows flash off,
            // otherwise flash on.
            String flashState = mCameraSource != null ? mCameraSource.getFlashMode() : null;
            if (flashState != null && flashState.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH))
                action_flash.setIcon(R.drawable.ic_flash_off_black_24px);
            else
                action_flash.setIcon(R.drawable.ic_flash_on_black_24px);
        }

        else if (!TextUtils.isEmpty(pukCode)) {
            inflater.inflate(R.menu.menu_rescan, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_rescan:
                // startDetecting clears any captured code before scanning again.
                startDetecting();
                return true;
            case R.id.action_flash:

                // A null flash mode (or no camera source) leaves the camera as it is and only sets
                // the icon.
                String flashState = mCameraSource != null ? mCameraSource.getFlashMode() : null;
                // Toggles the flash: torch goes to off, and any other non-null mode, for example
                // off or auto, goes to torch.
                if (flashState != null && flashState.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (item != null)
                        item.setIcon(R.drawable.ic_flash_on_black_24px);
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                else if (flashState != null && !flashState.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (item != null)
                        item.setIcon(R.drawable.ic_flash_off_black_24px);
                    mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }

                else {
                    if (item != null)
                        item.setIcon(R.drawable.ic_flash_off_black_24px);
                }

                return true;
            case R.id.action_next:

                // next does nothing when no code has been captured.
                next(pukCode);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // qr =============================================================================================================

    protected final BroadcastReceiver qrReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null || !INTENT_ACTION_QR_CODE_DETECTED.equals(intent.getAction())) {
                return;
            }

            String pukCode = intent.getStringExtra(EXTRA_PUK_CODE);
            if (!TextUtils.isEmpty(pukCode)) {
                QrScanFragment.this.pukCode = pukCode;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                stopDetecting();
            }
        }
    };

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        // The application context is used so the detector is not tied to the activity.
        Context context = getActivity().getApplicationContext();

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                L.logw(QrScanFragment.class, "release");
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // Only the detection at key index 0 is taken, so the list holds zero or one value;
                // with two QR codes in frame, only the first key's value is used.
                List<String> barcodes = new ArrayList<>();

                if (detections != null) {
                    SparseArray<Barcode> items = detections.getDetectedItems();
                    if (items != null && items.size() > 0) {
                        int keyAt = items.keyAt(0);
                        Barcode barcode = items.get(keyAt);

                        if (barcode != null) {
                            String rawValue = barcode.rawValue;
                            barcodes.add(rawValue);
                        }
                    }
                }

                L.log(QrScanFragment.class, "barcodes: %s", TextUtils.join(", ", barcodes));

                // A value that fails isPukValid is only logged, and scanning goes on with later
                // frames.
                if (barcodes.size() == 1) {
                    String code = barcodes.get(0);
                    if (isPukValid(code)) {
                        Intent intent = new Intent(INTENT_ACTION_QR_CODE_DETECTED);
                        intent.putExtra(EXTRA_PUK_CODE, code);
                        // The code reaches the fragment through a broadcast that qrReceiver
                        // filters by action, instead of a direct call from the processor.
                        LocalBroadcastManager.getInstance(QrScanFragment.this.getActivity()).sendBroadcast(intent);

                        L.log(QrScanFragment.class, "is puk code: %s", code);
                    }
                }
            }
        });

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w("TAG", "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the sticky storage-low intent if one exists, so a
            // non-null result means storage is currently low.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getActivity(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("TAG", "R.string.low_storage_error");
            }
        }

        // The back camera, a 1024 by 768 preview and 15 frames per second are requested values
        // that the camera source may adjust.
        CameraSource.Builder builder = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1024, 768)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // startDetecting always passes true here, so continuous picture focus is requested;
            // false would request no focus mode.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        mCameraSource = builder.build();
    }

    /**
     * A failed Play services check shows the resolution dialog but does not return, so the camera
     * start is still attempted.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, Assets.RC_HANDLE_GMS);
            // null for an error that the user cannot resolve
            if (dlg != null)
                dlg.show();
        }

        // On an IOException the source is released and set to null, after which the flash menu
        // item only changes its icon.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e("TAG", "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    protected void startDetecting() {
        if (!detecting) {
            String permission = Assets.getCameraPermission(getActivity());
            // A non-empty permission means it is still needed: a rationale dialog or a direct
            // request is shown, and the result comes back through onCameraPermissionAdded.
            if (!TextUtils.isEmpty(permission)) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        permission)) {
                    String rationale = getResources().getString(R.string.message_camera_permission);
                    new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                            .setTitle(R.string.title_Permission_not_granted)
                            .setMessage(rationale)
                            .setNegativeButton(R.string.btn_ENTER_MANUALLY, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goToManual();
                                }
                            })
                            .setPositiveButton(R.string.btn_TRY_AGAIN, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat
                                            .requestPermissions(getActivity(), new String[]{permission},
                                                    Assets.RC_REQUEST_CAMERA_PERMISSION);
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{permission},
                            Assets.RC_REQUEST_CAMERA_PERMISSION);
                }

            } else {

                detecting = true;

                // Clears the previous code so taps and the menu do not act on a stale scan while
                // the new scan runs.
                if (!TextUtils.isEmpty(pukCode)) {
                    pukCode = "";
                }

                ivDetectedOverlay.setVisibility(View.INVISIBLE);
                tvManual.setText(R.string.btn_ENTER_MANUALLY);

                IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_QR_CODE_DETECTED);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(qrReceiver, intentFilter);

                // A new detector and camera source are built on each start, with autofocus on and
                // flash off.
                createCameraSource(true, false);
                startCameraSource();

                // The fade runs only while the blue cover is visible, which onStart ensures.
                if (vBlue.getVisibility() == View.VISIBLE) {
                    qr_bg_fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.qr_bg_fade_out);
                    qr_card_fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.qr_card_fade_out);

                    vBlue.startAnimation(qr_bg_fade_out);
                    ivPlaceholder.startAnimation(qr_card_fade_out);
                }

                // Rebuilding the menu makes the flash toggle appear now that detecting is true.
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        }
    }

    /**
     * Stops scanning after a capture but keeps mCameraSource, so a rescan replaces it with a new
     * one.
     */
    private void stopDetecting() {
        detecting = false;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(qrReceiver);

        ivDetectedOverlay.setVisibility(View.VISIBLE);

        tvManual.setText(R.string.btn_NEXT);

        if (mPreview != null)
            mPreview.stop();

        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    // navigation =====================================================================================================

    private void next(String pukCode) {
        // Every recognised source leads to ChangePinFragment; any other source, including null,
        // leaves the user on this page. Navigation errors are only printed.
        if (!TextUtils.isEmpty(pukCode)) {
            Bundle arguments = new Bundle();
            arguments.putString("device_address", deviceAddress);
            arguments.putString(EXTRA_DEVICE_NAME, deviceName);
            arguments.putInt(EXTRA_MODEL_NUMBER_CODE, modelNumberCode);
            arguments.putBoolean(EXTRA_IS_PUK_SET, hasPuk);
            arguments.putString(EXTRA_PUK_CODE, pukCode);
            arguments.putInt(EXTRA_PUK_MODE, Assets.PUK_MODE_QR_SCAN);
            arguments.putString("source", source);
            arguments.putLongArray("renew_user_ids", userIds);
            try {
                if (SearchDeviceFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().nextPage(ChangePinFragment.class, arguments);
                } else if (KeySettingsFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().nextPage(ChangePinFragment.class, arguments);
                } else if (KeySharesFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().nextPage(ChangePinFragment.class, arguments);
                } else if (KeychainFragment.class.getName().equals(source)) {
                    getMainActivity().getFragmentHelper().nextPage(ChangePinFragment.class, arguments);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onFabPressed() {
        super.onFabPressed();

        // The floating button acts like next and does nothing until a code is captured.
        next(pukCode);
    }

    // ui =============================================================================================================

    protected Runnable startDetecting = new Runnable() {
        @Override
        public void run() {
            // Skips the start when the fragment is no longer resumed by the time the delayed post
            // runs.
            if (isResumed()) {
                startDetecting();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview:

                // Cancels the pending delayed start so a tap is not followed by a second start.
                mPreview.removeCallbacks(startDetecting);

                // A tap forwards a valid captured code, starts scanning when idle without one, and
                // does nothing while scanning.
                if (!detecting && isPukValid(pukCode)) {
                    next(pukCode);
                }

                else if (!detecting) {
                    startDetecting();
                }

                break;
            case R.id.tvManual:

                // After a capture the label reads next and forwards the code; during a scan or
                // without a code it opens manual entry.
                if (!detecting && !TextUtils.isEmpty(pukCode)) {
                    next(pukCode);
                }

                else {
                    goToManual();
                }

                break;
        }
    }

    /**
     * Empty or null until qrReceiver stores a scanned value; startDetecting sets it back to empty.
     */
    protected String pukCode;

    private boolean isPukValid(String pukCode) {
        // Validity is decided entirely by Assets.isWeaklyValidPuk, which also gates the detector's
        // broadcast.
        return Assets.isWeaklyValidPuk(pukCode);
    }

    /**
     * Manual entry gets the same device and flow values as next, including repeat, but no scanned
     * code.
     */
    private void goToManual() {
        try {
            Bundle arguments = new Bundle();
            arguments.putString("device_address", deviceAddress);
            arguments.putString(EXTRA_DEVICE_NAME, deviceName);
            arguments.putInt(EXTRA_MODEL_NUMBER_CODE, modelNumberCode);
            arguments.putBoolean(EXTRA_IS_PUK_SET, hasPuk);
            arguments.putBoolean("repeat", repeat);
            arguments.putString("source", source);
            arguments.putLongArray("renew_user_ids", userIds);
            getMainActivity().getFragmentHelper().nextPage(PukManualFragment.class, arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // navigation =====================================================================================================

    @Override
    public boolean onBackPressed() {
        // With repeat set, the back press is consumed and a dialog asks first. Yes disconnects the
        // device and goes back, with each step in its own try so a failed disconnect still goes
        // back; Cancel keeps this page.
        if (repeat) {
            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setMessage(R.string.message_intercept_process_desc)
                    .setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                getGateManager().disconnect(deviceAddress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Bundle arguments = new Bundle();
                                arguments.putString("device_address", deviceAddress);
                                getMainActivity().getFragmentHelper().backPage(arguments, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_Cancel, null).show();
            return true;
        }

        return super.onBackPressed();
    }
}
