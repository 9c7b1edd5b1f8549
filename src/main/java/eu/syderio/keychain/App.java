/*
 * Application singleton that owns one GateManager (held as a BleManager), a main-thread Handler
 * and a SoundPool. In onCreate it registers a BleBroadcastReceiver twice, with the external and
 * internal BleManager filters, and the receiver calls back into this class. Most Bluetooth and
 * power callbacks are passed straight on to the manager. onCommandDone refreshes home-screen
 * widgets and, for a write to GateManager.Open, plays a click, vibrates and queues a log upload.
 * The handler times three delayed actions: ending shake detection after 30 s, disconnecting every
 * gate 10 s after startDisconnectTimer, and ending mDNS gateway discovery after 30 s.
 */
package eu.syderio.keychain;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import eu.syderio.blelayer.BleBroadcastReceiver;
import eu.syderio.blelayer.BleManager;
import eu.syderio.blelayer.BleManagerException;
import eu.syderio.blelayer.IBleManagerCallback;
import eu.syderio.gate.GateManager;
import eu.syderio.gate.GateManagerException;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.services.InstantOpenIntentService;
import eu.syderio.keychain.services.LogUploadService;
import eu.syderio.keychain.services.SearchGatewayIntentService;
import eu.syderio.keychain.widgets.SingleKeyWidget;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class App extends Application implements IBleManagerCallback {

	/**
	 * Set by the constructor, which the framework runs before onCreate, so getInstance returns
	 * null only before the Application exists.
	 */
	private static App instance;
	public App() {
		instance = this;
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Created in onCreate; every delayed Runnable in this class is posted here, so they all run on
	 * the thread that ran onCreate.
	 */
	private Handler handler;
	
	/**
	 * Assigned once in onCreate and always a GateManager in the shown code; getGateManager casts
	 * it back, and the shake listener checks instanceof before using it.
	 */
	private BleManager bleManager;
	
	/**
	 * Removes the accelerometer listener; startShakeRecognition reposts it each time, so detection
	 * ends 30 s after the latest start.
	 */
	private Runnable stopShakeRecognition;

	private Tracker mTracker;

	private SoundPool soundPool;
	
	/**
	 * Posted by startDisconnectTimer and cancelled by stopDisconnectTimer; when it runs it asks
	 * the GateManager to drop all of its connections.
	 */
	private Runnable disconnect = new Runnable() {
		
		@Override
		public void run() {
			GateManager manager = getGateManager();
			manager.disconnectAll();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_ANALYTICS_TRACKING_ID");
		// Builder with notification-ringtone usage when Assets.isMarshmallow is true, otherwise
		// the older constructor limited to one stream on the notification stream.
		if (Assets.isMarshmallow()) {
			soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()).build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		}
		
		bleManager = new GateManager();
		handler = new Handler();
		stopShakeRecognition = new Runnable() {
			@Override
			public void run() {
				getSensorManager().unregisterListener(mSensorListener);
			}
		};
		// A saved language other than "default" (in any case) is applied at start; a null or
		// "default" value leaves the system locale as it is.
		final String language_code = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("language_code", null);
		if (language_code != null) {
			if (!language_code.equalsIgnoreCase("default")) {
				setLanguage(language_code);
			}
		}
		
		// The same receiver goes on two buses: the application context for the external filter and
		// LocalBroadcastManager for the internal one, and unregisterReceivers undoes both.
		getApplicationContext().registerReceiver(receiver, BleManager.getExternalIntentFilter());
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, BleManager.getInternalIntentFilter());
	}
	/**
	 * Call at most once after onCreate, since Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is no longer registered.
	 */
	public void unregisterReceivers() {
		getApplicationContext().unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	
	public BleManager getBleManager() {
		return bleManager;
	}
	
	/**
	 * Builds a new helper on every call; nothing is cached between calls.
	 */
	private PreferenceHelper getPreferenceHelper() {
		return new PreferenceHelper(getApplicationContext());
	}
	
	/**
	 * The pending stop is removed before a new one is posted, so repeated calls extend the
	 * listening window rather than ending it early.
	 */
	private void startShakeRecognition() {
		getSensorManager().registerListener(mSensorListener, getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		handler.removeCallbacks(stopShakeRecognition);
		handler.postDelayed(stopShakeRecognition, 30000);
	}
	
	/**
	 * Constructed with this App as its IBleManagerCallback.
	 */
	private BleBroadcastReceiver receiver = new BleBroadcastReceiver(this);
	
	/**
	 * Shared state of the shake filter: mAccelCurrent and mAccelLast are the last two acceleration
	 * magnitudes, and mAccel is the decaying sum of their differences.
	 */
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		// Wall-clock time of the last trigger; starting at 0 lets the first strong shake pass the
		// 5 s gap.
		public long lastTimestamp = 0;
		// Example: at rest the magnitude is about 9.8, so delta is near 0 and mAccel decays toward
		// 0. A jolt to 35 gives delta 25.2 and mAccel about 25.2, which passes the 20 threshold.
		// The very first event has mAccelCurrent 0 before it, so delta is only about 9.8 and does
		// not trigger.
		public void onSensorChanged(SensorEvent se) {
			long timestamp = System.currentTimeMillis();
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			// A long shake triggers at most once per 5000 ms, even while mAccel stays above 20.
			if (mAccel > 20.0f && timestamp - lastTimestamp > 5000) {
				lastTimestamp = timestamp;
				if (bleManager instanceof GateManager) {
					playSound(R.raw.mouse_double_click);
						try {
							// Fixed address; a GateManagerException is only printed, and the click
							// has already played by then.
							getGateManager().connectOpenClose("00:07:80:2E:00:BC");
						} catch (GateManagerException e) {
							e.printStackTrace();
						}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private SensorManager getSensorManager() {
		return (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * SoundPool sample ids, or -1 until a play from onLoadComplete succeeds; playSound takes a
	 * negative value to mean the sample must be loaded first.
	 */
	private int camera_click = -1;
	private int mouse_click = -1;
	private int satisfying_click = -1;
	
	@SuppressWarnings("deprecation")
	private void playSound(int resid) {
		if (resid == R.raw.camera_click) {
			if (camera_click < 0) {
				soundPool.load(App.this, R.raw.camera_click, 1);
				soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// Only a non-zero stream id keeps the sample id, so a failed first play
						// leaves the field negative and the next call loads again.
						int id = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
						if (id != 0) {
							camera_click = sampleId;
						}
					}
				});
			} else {
				int id = soundPool.play(camera_click, 1.0f, 1.0f, 0, 0, 1.0f);
				if (id == 0) {
					camera_click = soundPool.load(App.this, R.raw.camera_click, 1);
					soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							int id = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
							if (id != 0) {
								camera_click = sampleId;
							}
						}
					});
				}
			}
		} else if (resid == R.raw.mouse_double_click) {
			if (mouse_click < 0) {
				soundPool.load(App.this, R.raw.mouse_double_click, 1);
				soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						int id = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
						if (id != 0) {
							mouse_click = sampleId;
						}
					}
				});
			} else {
				int id = soundPool.play(mouse_click, 1.0f, 1.0f, 0, 0, 1.0f);
				if (id == 0) {
					mouse_click = soundPool.load(App.this, R.raw.mouse_double_click, 1);
					soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							int id = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
							if (id != 0) {
								mouse_click = sampleId;
							}
						}
					});
				}
			}
		} else if (resid == R.raw.satisfying_click) {
			if (satisfying_click < 0) {
				soundPool.load(App.this, R.raw.satisfying_click, 1);
				soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						int id = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
						if (id != 0) {
							satisfying_click = sampleId;
						}
					}
				});
			} else {
				int id = soundPool.play(satisfying_click, 1.0f, 1.0f, 0, 0, 1.0f);
				if (id == 0) {
					satisfying_click = soundPool.load(App.this, R.raw.satisfying_click, 1);
					soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							int id = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
							if (id != 0) {
								satisfying_click = sampleId;
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Example: ("Gate", "AB") gives "name: Gate address: AB", while a null or empty name gives
	 * just "address: AB".
	 */
	private String getDeviceInfo(final String deviceName, final String deviceAddress) {
		return
				(TextUtils.isEmpty(deviceName) ? "" : "name: " + deviceName + " ")
				+ "address: " + deviceAddress;
	}
	
	/**
	 * Throws ClassCastException if bleManager is not a GateManager; onCreate always sets one.
	 */
	public GateManager getGateManager() {
		return (GateManager) bleManager;
	}
	
	/**
	 * Callbacks with empty bodies are ignored by this App; the Bluetooth and power callbacks
	 * further down are passed on to bleManager instead.
	 */
	@Override
	public void onInitialized(Bundle extras) {
	}

	@Override
	public void onScanStarted(Bundle extras) {
	}

	@Override
	public void onScanStopped(Bundle extras) {
	}

	@Override
	public void onScanFound(Bundle extras, String deviceAddress, int batchType,
			String deviceName, int rssi, int rssiAvg) {
		// Only the background search reacts to sightings, and only for this one literal address.
		if (getGateManager().getScanType() == GateManager.SCAN_TYPE_SEARCH_IN_BACKGROUND) {
			if ("00:07:80:2D:FD:A3".equalsIgnoreCase(deviceAddress)) {
				// InstantOpenIntentService receives the seen address under the "device_address"
				// extra.
				Intent sIntent = new Intent(getApplicationContext(), InstantOpenIntentService.class);
				sIntent.putExtra("device_address", deviceAddress);
				startService(sIntent);
			}
		}
	}
	
	/**
	 * Every completed command refreshes each home-screen widget bound to the device's address. Any
	 * exception in the handler is printed and swallowed, so a widget or upload error never
	 * propagates back to the caller.
	 */
	@Override
	public void onCommandDone(Bundle extras, String deviceAddress, int batchType,
			String deviceName, int commandType, int rssi) {
		L.log(getClass(), getDeviceInfo(deviceName, deviceAddress));
		try {
			// Null when the extras carry no characteristic_uuid; equalsIgnoreCase(null) is then
			// false and only the widgets refresh.
			String characteristic_uuid = Assets.getString(extras, "characteristic_uuid", null);
			Integer[] widget_ids = getPreferenceHelper().getAppWidgetIds(deviceAddress);
			// A null or empty id list means no widget is bound to this device, so none is updated.
			if (widget_ids != null && widget_ids.length > 0) {
				for (int widget_id : widget_ids) {
					// Each widget's views are rebuilt by SingleKeyWidget and pushed through
					// AppWidgetManager.
					final RemoteViews remoteViews = SingleKeyWidget.getRemoteViews(getApplicationContext(), deviceAddress, widget_id);
					AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widget_id, remoteViews);
				}
			}
			// Sound, vibration and the log upload happen only for a write to this characteristic,
			// which is matched case-insensitively.
			if (GateManager.Open.equalsIgnoreCase(characteristic_uuid)
					&& commandType == BleManager.COMMAND_WRITE_CHARACTERISTIC) {
				PreferenceHelper helper = new PreferenceHelper(App.this);
				final int access_type = helper.getAccessType(deviceAddress);
				// A missing "open" extra gives LOG_ACTION_USE. open=1 with no socket gives
				// LOG_ACTION_OPEN, and open=0 gives LOG_ACTION_CLOSE if the socket is absent or in
				// open_close_mode. So sound_type is always one of these three log actions here.
				final int open_close = Assets.getInt(extras, "open", -1);
				BleManager.BleSocket socket = getGateManager().getBleSocket(deviceAddress);
				int sound_type = 0;
				if (open_close >= 0 && (socket == null || socket.getBoolean("open_close_mode", false))) {
					if (open_close >= 1) {
						sound_type = Assets.LOG_ACTION_OPEN;
					} else {
						sound_type = Assets.LOG_ACTION_CLOSE;
					}
				} else {
					sound_type = Assets.LOG_ACTION_USE;
				}
				// All three action types play the same click sample, and the default case is never
				// reached because sound_type always holds one of them.
				if (getPreferenceHelper().getSound()) {
					switch (sound_type) {
					case Assets.LOG_ACTION_OPEN:
						playSound(R.raw.satisfying_click);
						break;
					case Assets.LOG_ACTION_CLOSE:
						playSound(R.raw.satisfying_click);
						break;
					case Assets.LOG_ACTION_USE:
						playSound(R.raw.satisfying_click);
						break;
					default:
						break;
					}
				}
				// Vibration follows the same mapping and depends only on its own preference,
				// separate from the sound setting.
				if (getPreferenceHelper().getVibration()) {
					switch (sound_type) {
					case Assets.LOG_ACTION_OPEN:
						playVibrate();
						break;
					case Assets.LOG_ACTION_CLOSE:
						playVibrate();
						break;
					case Assets.LOG_ACTION_USE:
						playVibrate();
						break;
					default:
						break;
					}
				}
				// Only a user key uploads, and it is stamped with the phone's clock at
				// completion time.
				if (access_type == Assets.ACCESS_TYPE_USER) {
					// The upload carries the key id, serial number, timestamp and the action type
					// worked out above.
					final String iblue_key = helper.getSharedKeyId(deviceAddress);
					final String serialNumber = helper.getSerialNumber(deviceAddress);
					final long ts = System.currentTimeMillis();
					LogUploadService.startActionLogUpload(this, iblue_key, serialNumber, ts, sound_type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vibrates for 100 ms only when hardware is present. On Marshmallow and later it carries
	 * notification-ringtone usage, matching the SoundPool. Any exception, including a null
	 * service, is only printed.
	 */
	private void playVibrate() {
		try {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator.hasVibrator()) {
				if (Assets.isMarshmallow()) {
					vibrator.vibrate(100, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
				} else {
					vibrator.vibrate(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onInitializingFailed(Bundle extras, String error_code) {
		
	}
	
	@Override
	public void onCommandFailed(Bundle extras, String deviceAddress,
			int batchType, String deviceName, int commandType) {
		// gatt_status defaults to 0. A toast appears only for status 133 on a connect or for
		// the "stop_connect" error code; every other failure is silent. The name falls back to the
		// address when it is empty.
		int status = extras.getInt("gatt_status", 0);
		String error_code = Assets.getString(extras, "error_code", null);
		if (commandType == BleManager.COMMAND_CONNECT && status == 133) {
			// The saved name is looked up with the reported deviceName as a second argument.
			String displayName = getPreferenceHelper().getName(deviceAddress, deviceName);
			Toast.makeText(getApplicationContext(), getString(R.string.toast_Cant_connect_to_X, TextUtils.isEmpty(displayName) ? deviceAddress : displayName), Toast.LENGTH_SHORT).show();
		} else {
			if ("stop_connect".equals(error_code)) {
				String displayName = getPreferenceHelper().getName(deviceAddress, deviceName);
				Toast.makeText(getApplicationContext(), getString(R.string.toast_Cant_connect_to_X, TextUtils.isEmpty(displayName) ? deviceAddress : displayName), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onScanningFailed(Bundle extras, String error_code) {
	}

	@Override
	public void onBluetoothStateChangedInternal(Bundle extras, 
			int state, int lastState) {
	}

	@Override
	public void onBluetoothRestarted() {
		
	}
	
	@Override
	public void onBluetoothStateChangedExternal(Bundle extras, 
			int state, int lastState) {
		// Only the external state change is passed on; the internal variant above is left empty.
		bleManager.onBluetoothStateChanged(extras, state, lastState);
	}

	@Override
	public void onAclDisconnect(Bundle extras, BluetoothDevice device) {
	}

	@Override
	public void onBluetoothConnectionStateChanged(Bundle extras,
			BluetoothDevice device, 
			int connState, int prevConnState) {
		// This and the callbacks below pass their arguments unchanged to bleManager.
		bleManager.onBluetoothConnectionStateChanged(extras, device, connState, prevConnState);
	}

	@Override
	public void onBluetoothScanModeChanged(Bundle extras, 
			int scanMode, int prevScanMode) {
		bleManager.onBluetoothScanModeChanged(extras, scanMode, prevScanMode);
	}
	
	@Override
	public void onBatteryChanged(Bundle extras, int level, int scale,
			int status, int chargePlug) {
		bleManager.onBatteryChanged(extras, level, scale, status, chargePlug);
	}
	
	@Override
	public void onBatteryLow(Bundle extras) {
		bleManager.onBatteryLow(extras);
	}
	
	@Override
	public void onBatteryOkay(Bundle extras) {
		bleManager.onBatteryOkay(extras);
	}
	
	@Override
	public void onPowerConnected(Bundle extras) {
		bleManager.onPowerConnected(extras);
	}
	
	@Override
	public void onPowerDisconnected(Bundle extras) {
		bleManager.onPowerDisconnected(extras);
	}
	
	/**
	 * Reads the same "pref"/"language_code" value as onCreate. Null, empty or "default" give
	 * Locale.getDefault(), and "de", for example, gives new Locale("de").
	 */
	public Locale getLocale() {
		final String language_code = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("language_code", null);
		Locale locale = null;
		if (!TextUtils.isEmpty(language_code) && !language_code.equalsIgnoreCase("default")) {
			locale = new Locale(language_code);
		} else {
			locale = Locale.getDefault();
		}
		return locale; 
	}
	
	/**
	 * Null is treated as "default", which resolves to Locale.getDefault().toString(), for example
	 * "en_US". That whole string is passed to new Locale as the language. Only this Application's
	 * Resources change, and the preference is not written here. Any exception is printed.
	 */
	public void setLanguage(String language_code) {
		try {
			if (language_code == null) {
				language_code = "default";
			}
			String lang = language_code;
			if (language_code.equalsIgnoreCase("default")) {
				lang = Locale.getDefault().toString();
			}
			
	        //Change the app language
	        Resources res = getResources();
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Configuration conf = res.getConfiguration();
	        conf.locale = new Locale(lang);
	        if (Assets.isNewerOrEqualThan(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				// API level 17 and higher: setLocale also sets the layout direction
	        	conf.setLocale(conf.locale);
	        	res.updateConfiguration(conf, dm);
			} else {
				// Older API levels
				res.updateConfiguration(conf, dm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The tracker is assigned once in onCreate; synchronized guards only this read.
	 */
	synchronized public Tracker getDefaultTracker() {
        return mTracker;
    }
	
	/**
	 * Send errors are printed and dropped, so analytics never interrupts the caller.
	 */
	public void sendEvent(String cat, String action, String label) {
		try {
			mTracker.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(label).build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: method "open" with an IOException gives "Method: open; ExceptionName:
	 * java.io.IOException; StackTraces:  - frame1 - frame2…". The text is logged at error level,
	 * then sent. A null e throws at e.getClass(), and that exception is caught and printed.
	 */
	public void sendException(String method, Exception e, boolean fatal) {
		try {
			String exception = String.format("Method: %s; ExceptionName: %s; StackTraces: %s", method, e.getClass().getName(), getStackTraceMessage(e));
			Log.e(getClass().getSimpleName(), exception);
			mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(exception).setFatal(fatal).build());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Joins at most the top five frames, each prefixed by " - ". A null exception gives "null" and
	 * an empty trace gives "".
	 */
	private String getStackTraceMessage(Exception e) {
		if (e == null) {
			return "null";
		} else {
			StackTraceElement[] stackTraces = e.getStackTrace();
			String msg = "";
			for (int i = 0; (i < 5 && i < stackTraces.length); i++) {
				msg = msg + " - " + stackTraces[i].toString();
			}
			return msg;
		}
	}

	/**
	 * Calls are not deduplicated, so two calls post two runs; one stopDisconnectTimer cancels
	 * both, because removeCallbacks drops every pending post of this Runnable.
	 */
	public void startDisconnectTimer() {
		handler.postDelayed(disconnect, 10000L);
	}

	public void stopDisconnectTimer() {
		handler.removeCallbacks(disconnect);
	}

	/**
	 * Stops the current discovery and clears resolver, so the next discoverGateways starts with
	 * none running.
	 */
	private Runnable stopDiscoverGateways = new Runnable() {
		@Override
		public void run() {
			try {
				if (resolver != null) {
					resolver.stop();
					resolver = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The one active mDNS resolver, or null when none runs.
	 */
	private DiscoverResolver resolver;

	/**
	 * Any running resolver is stopped first, so only one browses at a time, and a stop posted by
	 * an earlier call is removed, so each search runs its own 30 s.
	 */
	public void discoverGateways() {
		handler.removeCallbacks(stopDiscoverGateways);
		try {
			if (resolver != null) {
				resolver.stop();
				resolver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		resolver = new DiscoverResolver(this, "_http._tcp", new DiscoverResolver.Listener() {
			@Override
			public void onServicesChanged(Map<String, MDNSDiscover.Result> services) {
				try {

					Iterator<MDNSDiscover.Result> iterator = services.values().iterator();
					while (iterator.hasNext()) {
						MDNSDiscover.Result service = iterator.next();
						String fqdn = service.srv.fqdn;
						L.log(App.class, fqdn);
						// Only services whose SRV name starts with this prefix are treated as
						// hubs; the others are only logged.
						if (fqdn != null && fqdn.startsWith("iBlue IoT HUB")) {
							String deviceID = service.txt.dict.get("deviceID");
							String hw = service.txt.dict.get("hw");
							String type = service.txt.dict.get("type");
							String model = service.txt.dict.get("model");
							String sw = service.txt.dict.get("sw");
							// The "device_address" sent is the phone's own Wi-Fi MAC from
							// WifiManager, not the hub's, and it is null when there is no
							// connection info.
							WifiInfo wInfo = wifiManager.getConnectionInfo();
							String mac = null;
							if (wInfo != null) {
								mac = wInfo.getMacAddress();
							}
							// Each hub goes out twice: as a local broadcast, and by starting
							// SearchGatewayIntentService with the same address, id, IP and port.
							Intent intent = new Intent("com.iblue.keychain.action_gateway_found");
							intent.putExtra("device_address", mac);
							intent.putExtra("deviceID", deviceID);
							intent.putExtra("ip", service.a.ipaddr);
							intent.putExtra("port", service.srv.port);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
							SearchGatewayIntentService.startActionSearchGateway(getApplicationContext(), mac, deviceID, service.a.ipaddr, service.srv.port);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
		resolver.start();

		handler.postDelayed(stopDiscoverGateways, 30000);
	}

	/**
	 * Runs initialize only when the manager is neither initialized nor initializing, so repeat
	 * calls do nothing; initialize may throw BleManagerException to the caller.
	 */
	public void startSearchInBackground() throws BleManagerException {
		if (!getGateManager().isInitialized() && !getGateManager().isInitializing()) {
			getGateManager().initialize(getApplicationContext());
		}
	}

	public void stopSearchInBackground() {
		// Only the scan stops; existing connections are left as they are.
		getGateManager().stopScan();
	}
}
