/*
 * Lists nearby devices found by a Bluetooth scan and lets the user pick one to continue to the QR
 * scan page. Scan results arrive in onScanFound. A device whose address is in the stored device
 * list is inserted at once, using its local alias and model code. For any other device, a name
 * request is sent, and the answer arriving in onCommandDone creates its list entry. insertToList
 * keeps the list in descending rssi order and starts the bar animation for the first entry. The
 * int state, set through setState, drives both copies of the status indicator and decides what the
 * function button does in onClick.
 */
package eu.syderio.keychain.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateDevice;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.BuildConfig;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.FoundDeviceAdapter;
import eu.syderio.keychain.controls.RecyclerItemClickListener;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the row tap listener, through RecyclerItemClickListener, and as the click listener for
 * the two function buttons.
 */
public class SearchDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** state **/
	private static final int STATE_INIT = 1;
	/**
	 * Each STATE_ value selects one case in setState, and STATE_BLUETOOTH_OFF,
	 * STATE_PERMISSION_DENIED and STATE_RESTART_BLUETOOTH also each select one action in onClick.
	 */
	private static final int STATE_BLUETOOTH_OFF = 2;
	private static final int STATE_PERMISSION_DENIED = 3;
	private static final int STATE_SCANNING = 4;
	private static final int STATE_RESTART_BLUETOOTH = 5;

	/** internals **/
	private List<String> deviceList;
	/**
	 * The adapter is built over this list, so adding to it and calling notifyDataSetChanged is how
	 * rows appear; deviceList holds the addresses read from the database.
	 */
	private List<GateDevice> foundDeviceList;

	/** views **/
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private FoundDeviceAdapter adapter;
	private ViewGroup vgBottomBar, vgCenterBar;
	private View vShadow;
	/**
	 * Views ending in C are a second copy of the status indicator; setState writes both copies the
	 * same way, so whichever bar is on screen shows the current state.
	 */
	private TextView tvStateIndicator, tvStateFunction, tvStateIndicatorC, tvStateFunctionC;
	private ImageView ivStateIndicator, ivStateIndicatorC;
	private ProgressBar pbStateIndicator, pbStateIndicatorC;
	private ViewGroup vgGeneralInfo;

	/**
	 * Last value passed to setState; onClick reads it to choose what the function button does.
	 */
	private int state;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_device, container, false);
		recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
		vgBottomBar = (ViewGroup)Assets.findViewById(view, R.id.vgBottomBar);
		vgCenterBar = (ViewGroup)Assets.findViewById(view, R.id.vgCenterBar);
		vShadow = Assets.findViewById(view, R.id.vShadow);

		pbStateIndicator = (ProgressBar)Assets.findViewById(view, R.id.pbStateIndicator);
		ivStateIndicator = (ImageView)Assets.findViewById(view, R.id.ivStateIndicator);
		tvStateIndicator = (TextView)Assets.findViewById(view, R.id.tvStateIndicator);
		tvStateFunction = (TextView)Assets.findViewById(view, R.id.tvStateFunction);

		pbStateIndicatorC = (ProgressBar)Assets.findViewById(view, R.id.pbStateIndicatorC);
		ivStateIndicatorC = (ImageView)Assets.findViewById(view, R.id.ivStateIndicatorC);
		tvStateIndicatorC = (TextView)Assets.findViewById(view, R.id.tvStateIndicatorC);
		tvStateFunctionC = (TextView)Assets.findViewById(view, R.id.tvStateFunctionC);
		vgGeneralInfo = (ViewGroup)Assets.findViewById(view, R.id.vgGeneralInfo);

        /** initialize components **/
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

		recyclerView.setItemAnimator(new DefaultItemAnimator());

        /** get known devices **/
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        // Known addresses are read once per view creation and kept in memory so the database can
        // be closed at once; onScanFound tests membership against this list.
        deviceList = databaseHelper.getDeviceList();
        databaseHelper.close();

        /** init list at least, so scanned devices can be added **/
        foundDeviceList = new LinkedList<>();

        /** create adapter **/
        adapter = new FoundDeviceAdapter(getActivity(), foundDeviceList, deviceList);

        /** add adapter **/
        recyclerView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		/** add touch listener **/
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));

		// Both function buttons share onClick, which acts on the current state rather than on
		// which copy was tapped.
		Assets.setOnClickListener(this, tvStateFunction, tvStateFunctionC);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Scanning starts only when Bluetooth is already on; otherwise the ENABLE button is shown,
		// and tapping it goes through startScan.
		if(getGateManager().getBluetoothState() == BluetoothAdapter.STATE_ON) {
			setState(STATE_INIT);
			startScan();
		}
		else setState(STATE_BLUETOOTH_OFF);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Scanning is tied to visibility: stopped here and started again by onStart.
		getMainActivity().stopScan();
	}

    @Override
    public void onBluetoothStateChangedExternal(Bundle data, int state, int prevState) {
        super.onBluetoothStateChangedExternal(data, state, prevState);

		// Every adapter state other than STATE_ON, including the transitional ones, shows the
		// disabled indicator.
		if(state != BluetoothAdapter.STATE_ON) {
			setState(STATE_BLUETOOTH_OFF);
		}
		else {
			// The isScanning check keeps a second scan from being started when Bluetooth reports
			// on while a scan is already running.
			if(!getGateManager().isScanning())
				startScan();
		}
    }

	@Override
	public void onScanningFailed(Bundle data, String message) {
		super.onScanningFailed(data, message);

		// Only this exact message switches to the restart state; any other failure message leaves
		// the state as it was.
		if("scanning_failed".equals(message)) {
			setState(STATE_RESTART_BLUETOOTH);
		}
	}

	@Override
	public void onScanFound(Bundle data, String deviceAddress, int batchType, String deviceName, int rssiLive, int rssiAvg) {
		super.onScanFound(data, deviceAddress, batchType, deviceName, rssiLive, rssiAvg);

		/** check whether the device is known **/
		int modelCode = 0;
		// For an unknown device, modelCode is set to the gate code, and newGateDevice is used here
		// only to look it up in foundDeviceList; its real entry is built later in onCommandDone.
		boolean isKnown = deviceList.contains(deviceAddress);
		if(isKnown) {

			/** get local alias **/
			PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
			deviceName = preferenceHelper.getName(deviceAddress, deviceName);
			modelCode = preferenceHelper.getModelCode(deviceAddress);
		}
		else {
			modelCode = BleManager.MODEL_NUMBER_CODE_GATE;
		}

		/** make object of BleDevice **/
		GateDevice newGateDevice = new GateDevice(deviceName, deviceAddress, rssiLive, modelCode, true, isKnown);

		/** check if list contains this device **/
		int index = foundDeviceList.indexOf(newGateDevice);

		/** device not found **/
		if(index < 0) {

			/** request name from the device for further processing at onCommandDone() **/
			if(!isKnown) {
				// Unknown devices are not listed yet. Until the answer arrives and inserts the
				// device, each further scan result for that address sends the request again.
				getApp().getGateManager().requestNameFromDevice(deviceAddress);
			}
			else {
				insertToList(newGateDevice);
			}

		}

		/** device has found already, update its rssi if needed **/
		else {
            GateDevice oldGateDevice = foundDeviceList.get(index);

            int oldRssi = oldGateDevice.getRssi();
            // Integer.MIN_VALUE marks a missing average and is never stored. For example, an old
            // rssi of -70 and an average of -65 store -65 and refresh the rows, but the list is
            // not re-sorted afterwards.
            if(rssiAvg != oldRssi && rssiAvg != Integer.MIN_VALUE) {
                oldGateDevice.setRssi(rssiAvg);
                adapter.notifyDataSetChanged();
            }
		}
	}

	@Override
	public synchronized void onCommandDone(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {
		super.onCommandDone(data, deviceAddress, batchType, deviceName, commandType, rssi);

		String characteristicId = data.getString("characteristic_uuid");
		// Only the name characteristic from the get-name batch is handled; other command results
		// are ignored.
		if(batchType == GateManager.BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE && GateManager.Name.equalsIgnoreCase(characteristicId)) {

			/** get the socket to which the name belongs **/
			BleManager.BleSocket socket = getApp().getGateManager().getBleSocket(deviceAddress);
			// A device flagged unsupported is only logged and never gets a list entry.
			boolean isNotSupported = socket.getBoolean("is_not_supported", false);
			if(isNotSupported) L.logw(getClass(), "is_not_supported");
			else {

				/** extract data **/
				String name = socket.getString("name", "");
				int modelCode = socket.getInt("model_number_code", 0);
				int rssiAvg = socket.getInt("rssi_avg", Integer.MIN_VALUE);
				int rssiLive = socket.getInt("rssi", Integer.MIN_VALUE);
				boolean isPukSet = socket.getBoolean("is_puk_set", false);

				/** fall back to the live rssi when no average is available **/
				if(rssiAvg == Integer.MIN_VALUE) {
					// For example, a missing average with a live rssi of -80 gives -80. If both
					// are missing, the value stays Integer.MIN_VALUE, and insertToList places the
					// device last.
					rssiAvg = rssiLive;
				}

				L.logw(getClass(), "rssi: " + rssiAvg);

				/** construct new object **/
				GateDevice newGateDevice = new GateDevice(name, deviceAddress, rssiAvg, modelCode, isPukSet, false);

				/** insert **/
				insertToList(newGateDevice);
			}
		}
	}

	/**
	 * Adds a device only if it is not already present, inserting it before the first entry with a
	 * strictly lower rssi. With [-50, -70], a new -60 breaks at i=1 and gives [-50, -60, -70]. A
	 * new -80 never breaks and is appended at index 2. An entry that ties with an existing one
	 * goes after it. An empty list gives index 0.
	 */
	private void insertToList(GateDevice newBleDevice) {
		/** check if already has this device **/
		if(adapter.getDataset().indexOf(newBleDevice) < 0) {

			/**
			 * sort devices by rssi
			 **/
			int index = 0;
			if(adapter.getItemCount() > 0) {
				index = adapter.getDataset().size();
				for(int i = 0; i < adapter.getDataset().size(); i++) {
					GateDevice insertedBleDevice = adapter.getDataset().get(i);
					if(newBleDevice.getRssi() > insertedBleDevice.getRssi()) {
						index = i;
						break;
					}
				}
			}

			/** first device found: show the list bars **/
			if(foundDeviceList.size() <= 0) {
				startAnim();
			}
			foundDeviceList.add(index, newBleDevice);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fades the center bar out and sets it to GONE when the fade ends. At the same time, the
	 * shadow and bottom bar slide up from bottomBarHeight below their place and are made visible
	 * when the slide starts.
	 */
	private void startAnim() {
		AlphaAnimation fade_out = new AlphaAnimation(1.0f, 0.0f);
		fade_out.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		fade_out.setInterpolator(new AccelerateInterpolator());

		TranslateAnimation slide_from_bottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.ABSOLUTE,
				getResources().getDimension(R.dimen.bottomBarHeight), Animation.ABSOLUTE,
				0.0f);

		slide_from_bottom.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		slide_from_bottom.setInterpolator(new AccelerateDecelerateInterpolator());

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the finished fade before GONE keeps a stale animation from staying
				// attached to the center bar.
				vgCenterBar.clearAnimation();
				vgCenterBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		slide_from_bottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				vShadow.setVisibility(View.VISIBLE);
				vgBottomBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				vShadow.clearAnimation();
				vgBottomBar.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// The same slide animation object drives both the shadow and the bottom bar, so they move
		// together.
		vgCenterBar.startAnimation(fade_out);
		vShadow.startAnimation(slide_from_bottom);
		vgBottomBar.startAnimation(slide_from_bottom);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any exception from reading the tapped row, such as a failed cast of the tag, is only
		// printed, and the tap does nothing.
		try {
			GateDevice gateDevice = (GateDevice) view.getTag();
			boolean isAlreadyAdded = gateDevice.isAlreadyAdded();
			int modelCode = gateDevice.getModelCode();

			/** product already added **/
			if(isAlreadyAdded) {
				Toast.makeText(getActivity(), getString(R.string.toast_X_is_already_added, gateDevice.getName()), Toast.LENGTH_SHORT).show();
			}

			/** demo build allows more models **/
			else if(BuildConfig.FLAVOR.equals(Assets.DEMO)) {
				switch(modelCode) {
					case BleManager.MODEL_NUMBER_CODE_GATE:
						next(gateDevice);
						break;
					case BleManager.MODEL_NUMBER_CODE_LOCK:
						next(gateDevice);
						break;
					case BleManager.MODEL_NUMBER_CODE_SHUTTER:
						next(gateDevice);
						break;
					default:
						Toast.makeText(getActivity(), R.string.toast_Not_supported_device_yet, Toast.LENGTH_SHORT).show();
						break;
				}
			}

			/** product build **/
			else {
				// Only a gate moves on to the next page; other models get a toast.
				switch(modelCode) {
					case BleManager.MODEL_NUMBER_CODE_GATE:
						next(gateDevice);
						break;
					default:
						Toast.makeText(getActivity(), R.string.toast_Not_supported_device_yet, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Packs the chosen device's address, name, model code, PUK flag and the source class name into
	 * the bundle handed to QrScanFragment.
	 */
	private void next(GateDevice gateDevice) {
		Toast.makeText(getActivity(), getString(R.string.toast_X_selected, gateDevice.getName()), Toast.LENGTH_SHORT).show();

		Bundle bundle = new Bundle();
		bundle.putString("device_address", gateDevice.getAddress());
		bundle.putString("device_name", gateDevice.getName());
		bundle.putInt("model_number_code", gateDevice.getModelCode());
		bundle.putBoolean("is_puk_set", gateDevice.hasPuk());
		bundle.putString("source", SearchDeviceFragment.class.getName());

		try {
			getMainActivity().getFragmentHelper().nextPage(QrScanFragment.class, bundle);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLocationPermissionAdded(boolean success) {
		super.onLocationPermissionAdded(success);
		// On refusal nothing runs here, so the permission-denied state and its allow button stay
		// in place.
		if(success) startScan();
	}

    private void startScan() {
		// The state is set first from the permission alone. If searchDevices reports a failed
		// start, Bluetooth being off takes precedence over a missing permission. If neither
		// applies, the state stays as set until onScanStarted moves it to scanning.
		if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			setState(STATE_PERMISSION_DENIED);
		else setState(STATE_INIT);

	    boolean scanningStarted = getMainActivity().searchDevices();

	    if(!scanningStarted) {

		    if(getGateManager().getBluetoothState() != BluetoothAdapter.STATE_ON) {
			    setState(STATE_BLUETOOTH_OFF);
		    }

		    else if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			    setState(STATE_PERMISSION_DENIED);
		    }
	    }
    }

	@Override
	public void onScanStarted(Bundle data) {
		super.onScanStarted(data);
		setState(STATE_SCANNING);
	}

	@Override
	public void onScanStopped(Bundle data) {
		super.onScanStopped(data);
	}

	/**
	 * For a value outside the five constants, the field is stored but no view changes.
	 */
	void setState(int state) {
		this.state = state;

		switch(state) {
			case STATE_INIT:
				tvStateIndicator.setText(R.string.toast_Initializing);
				tvStateIndicatorC.setText(R.string.toast_Initializing);
				Assets.setVisibility(View.VISIBLE, pbStateIndicator, pbStateIndicatorC);
				Assets.setVisibility(View.INVISIBLE, ivStateIndicator, ivStateIndicatorC);
				// In the in-progress states the function button is GONE, so taps in those states
				// cannot reach onClick.
				Assets.setVisibility(View.GONE, tvStateFunction, tvStateFunctionC);
				break;

			case STATE_BLUETOOTH_OFF:
				tvStateIndicator.setText(R.string.label_Bluetooth_disabled);
				tvStateIndicatorC.setText(R.string.label_Bluetooth_disabled);
				tvStateFunction.setText(R.string.btn_ENABLE);
				tvStateFunctionC.setText(R.string.btn_ENABLE);
				Assets.setVisibility(View.VISIBLE, ivStateIndicator, ivStateIndicatorC, tvStateFunction, tvStateFunctionC);
				Assets.setVisibility(View.INVISIBLE, pbStateIndicator, pbStateIndicatorC);
				break;

			case STATE_PERMISSION_DENIED:
				tvStateIndicator.setText(R.string.label_permission_denied);
				tvStateIndicatorC.setText(R.string.label_permission_denied);
				tvStateFunction.setText(R.string.btn_allow);
				tvStateFunctionC.setText(R.string.btn_allow);
				Assets.setVisibility(View.VISIBLE, ivStateIndicator, ivStateIndicatorC, tvStateFunction, tvStateFunctionC);
				Assets.setVisibility(View.INVISIBLE, pbStateIndicator, pbStateIndicatorC);
				break;

			case STATE_SCANNING:
				tvStateIndicator.setText(R.string.label_Searching_devices);
				tvStateIndicatorC.setText(R.string.label_Searching_devices);
				Assets.setVisibility(View.VISIBLE, pbStateIndicator, pbStateIndicatorC);
				Assets.setVisibility(View.INVISIBLE, ivStateIndicator, ivStateIndicatorC);
				Assets.setVisibility(View.GONE, tvStateFunction, tvStateFunctionC);
				break;

			case STATE_RESTART_BLUETOOTH:
				tvStateIndicator.setText(R.string.label_Scanning_failed);
				tvStateIndicatorC.setText(R.string.label_Scanning_failed);
				tvStateFunction.setText(R.string.btn_RESTART_BLUETOOTH);
				tvStateFunctionC.setText(R.string.btn_RESTART_BLUETOOTH);
				Assets.setVisibility(View.VISIBLE, ivStateIndicator, ivStateIndicatorC, tvStateFunction, tvStateFunctionC);
				Assets.setVisibility(View.INVISIBLE, pbStateIndicator, pbStateIndicatorC);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.tvStateFunction:
			case R.id.tvStateFunctionC:

				// Bluetooth off and permission denied both retry through startScan, which works
				// out the state again. Restart goes to the activity, and every other state ignores
				// the tap.
				switch(state) {
					case STATE_BLUETOOTH_OFF:
						startScan();
						break;

					case STATE_PERMISSION_DENIED:
						startScan();
						break;

					case STATE_RESTART_BLUETOOTH:
						getMainActivity().restartBluetooth();
						break;
				}
				break;
		}
	}
}
