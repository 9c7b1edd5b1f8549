/*
 * Hosts the keychain screen: it sets up the toolbar, floating action button and hint bubble, then
 * builds a FragmentHelper that swaps pages inside one container, starting on the keychain or the
 * walkthrough. The public gate commands (init, search, open, change PIN, device settings,
 * disconnect) share one pattern against the application's GateManager: initialize it first when it
 * is neither initialized nor initializing, refuse with a toast while it is initializing, and send
 * BleManagerException codes to handleError, which turns them into dialogs, permission requests or
 * a Bluetooth-enable request. Shared keys arrive as VIEW intents, are imported through
 * SharedKey.importOnline with this activity as callback, and are exported on an AsyncTask.
 * Outcomes are announced to listeners through local broadcasts. Starting and stopping the activity
 * switches the BLE receiver, disconnect timer and background search, and a version check runs one
 * second after creation.
 */
package eu.syderio.keychain;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.kumulos.android.jsonclient.Kumulos;

import eu.syderio.blelayer.BleBroadcastReceiver;
import eu.syderio.blelayer.BleManager;
import eu.syderio.blelayer.BleManagerException;
import eu.syderio.blelayer.IBleManagerCallback;
import eu.syderio.gate.GateManager;
import eu.syderio.gate.GateManagerException;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.fragments.BaseFragment;
import eu.syderio.keychain.fragments.BonjourFragment;
import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.ContactManualFragment;
import eu.syderio.keychain.fragments.ContactsFragment;
import eu.syderio.keychain.fragments.DeviceSettingsFragment;
import eu.syderio.keychain.fragments.InviteFragment;
import eu.syderio.keychain.fragments.KeySettingsFragment;
import eu.syderio.keychain.fragments.KeyShareSetupFragment;
import eu.syderio.keychain.fragments.KeySharesFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.MeManualFragment;
import eu.syderio.keychain.fragments.PukManualFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.keychain.fragments.SettingsFragment;
import eu.syderio.keychain.fragments.SharedKeyLogListFragment;
import eu.syderio.keychain.fragments.SharedKeyUserDetailFragment;
import eu.syderio.keychain.fragments.SharedKeyUserLogListFragment;
import eu.syderio.keychain.fragments.WalkthroughFragment;
import eu.syderio.keychain.fragments.WizardFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.FragmentHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.legacy.Key;
import eu.syderio.keychain.legacy.KeyStore;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.SharedKeyException;
import eu.syderio.keychain.models.User;
import eu.syderio.keychain.services.LogUploadService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own BLE callback, as the click listener for both the FAB and the bubble, and as the
 * SharedKey import callback, so import results come back to onImported or onImportFailed.
 */
public class MainActivity extends BaseActivity implements IBleManagerCallback, View.OnClickListener, SharedKey.ImportCallback {
	private Toolbar toolbar;
	private AppBarLayout appBarLayout;
	/**
	 * Taken from the application in onCreate and null before that; onBluetoothStateChangedInternal
	 * checks for null for that reason.
	 */
	private GateManager bleManager;
	/**
	 * Shared by the Bluetooth restart, export and import flows; each flow dismisses the previous
	 * dialog before replacing the reference, so no dialog is left showing without a handle.
	 */
	private ProgressDialog progressDialog;
	private FragmentHelper mFragmentHelper;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always count as a first press, because now minus 0 is far above 2000 ms.
	 */
	private long closeClickTimestamp = 0;
	private Toast closeToast;
	private CoordinatorLayout coordinatorLayout;
	private FloatingActionButton fab;
	private ExportAsyncTask exportAsyncTask;
	private TextView tvBubble;
	/**
	 * Registered in onStart and unregistered in onStop, so BLE callbacks reach this activity only
	 * while it is started.
	 */
	protected final BleBroadcastReceiver receiver = new BleBroadcastReceiver(this);

	/**
	 * Order matters here: the legacy key import and the expiry checking run before the first page
	 * is picked, and the first page also depends on whether the launching intent is an import.
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Kumulos.initWithAPIKeyAndSecretKey("YOUR_KUMULOS_API_KEY", "YOUR_KUMULOS_SECRET_KEY", this);

        setContentView(R.layout.activity_main);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The legacy import runs once; the flag is set only after importKeys returns normally, so
        // a failure leaves it unset and the import is tried again on the next creation.
        final PreferenceHelper helper = new PreferenceHelper(this);
        if (!helper.isKeysImported()) {
            try {
                importKeys(this, helper);
                helper.setImportKeys(true);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

		// The device list is read and the database closed before checking, which only needs the
		// addresses.
		final DatabaseHelper dbHelper = new DatabaseHelper(this);
		final List<String> deviceAddresses = dbHelper.getDeviceList();
		dbHelper.close();

		// bleManager has to be assigned before checking, because checking asks it for connection
		// state and BLE sockets.
		bleManager = getApp().getGateManager();
		checking(helper, deviceAddresses);
		// Default debug keys are added only when the MD5 of the stored email equals the fixed
		// hash; any exception, such as a missing address, is logged and ignored.
		try {
			String email = helper.getMyEmailAddress();
			String md5 = Assets.MD5(email);
			if (md5.equals("fde219bb97e7f609f351503b95899640")) {
				DebugMethods.addDefaultKeys(getApp());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		tvBubble = (TextView) findViewById(R.id.tvBubble);

		fab.setOnClickListener(this);
		tvBubble.setOnClickListener(this);

		// importKey handles its own failures, so importing becomes true whenever importKey was
		// reached; it makes the keychain the first page even if the walkthrough was never skipped.
		boolean importing = false;
		try {
			if (getIntent() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				importKey(getIntent());
				importing = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			getApp().sendException("onNewIntent", e, false);
		}

		Class firstPage, firstFragment;
		// Both the first page and the first fragment get the same class: KeychainFragment when the
		// walkthrough was skipped or a key is being imported, otherwise WalkthroughFragment.
		firstPage = firstFragment = (helper.isWalkthroughSkipped() || importing ? KeychainFragment.class : WalkthroughFragment.class);

        mFragmentHelper = new FragmentHelper(getSupportFragmentManager(), R.id.vgContainer, 4, firstPage, firstFragment,
                KeychainFragment.class, KeySharesFragment.class, WalkthroughFragment.class, KeySettingsFragment.class,
                SearchDeviceFragment.class, QrScanFragment.class, PukManualFragment.class, ChangePinFragment.class,
				WizardFragment.class, DeviceSettingsFragment.class, InviteFragment.class, ContactsFragment.class,
				ContactManualFragment.class, KeyShareSetupFragment.class, SharedKeyLogListFragment.class,
				SharedKeyUserDetailFragment.class, SharedKeyUserLogListFragment.class, MeManualFragment.class,
				SettingsFragment.class, BonjourFragment.class);

		// Hands any saved state to the helper; pairs with onSaveInstanceState below.
		mFragmentHelper.restore(savedInstanceState);

		// The check starts one second after creation; onDestroy removes this callback, so an
		// activity destroyed within that second never runs the check.
		handler.postDelayed(versionCheck, 1000L);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Stores the helper's page state so that restore in onCreate can read it back after
		// recreation.
		super.onSaveInstanceState(outState);
		mFragmentHelper.onSaveInstanceState(outState);
	}

	/**
	 * Copies each legacy Key into the database only when its address is not there yet, but saves
	 * it to preferences every time; an UnsupportedEncodingException propagates to onCreate, which
	 * keeps the import flag unset.
	 */
	private void importKeys(final Context context, final PreferenceHelper helper) throws UnsupportedEncodingException {
		final KeyStore keyStore = new KeyStore(this);
		final DatabaseHelper dbHelper = new DatabaseHelper(context);
		for (final Key key : keyStore.getKeys()) {
			final String deviceAddress = key.getAddress();
			if (!dbHelper.hasDevice(deviceAddress))
				dbHelper.addDevice(deviceAddress, key.getSerial());
			helper.saveDevice(key);
		}
		dbHelper.close();
	}

	/**
	 * Each call creates a new helper bound to the application context rather than the activity;
	 * other code in this class closes its helpers after use.
	 */
	public DatabaseHelper getDatabaseHelper() {
		return new DatabaseHelper(getApplicationContext());
	}

	/**
	 * While the activity is started it receives BLE broadcasts, and the application's disconnect
	 * timer and background search are stopped.
	 */
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, GateManager.getInternalIntentFilter());
		getApp().stopDisconnectTimer();
		getApp().stopSearchInBackground();
	}

	/**
	 * Reverses onStart: the receiver goes away, the disconnect timer starts, and a failure to
	 * start background search is only logged.
	 */
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		getApp().startDisconnectTimer();
		try {
			getApp().startSearchInBackground();
		} catch (BleManagerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * versionCheckAsyncTask stays null unless the delayed runnable has already run; both steps sit
	 * in one try so that a failure cannot skip super.onDestroy.
	 */
	protected void onDestroy() {
		try {
			handler.removeCallbacks(versionCheck);
			Assets.cancelTask(versionCheckAsyncTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls return this intent. As in onCreate, only ACTION_VIEW
	 * intents trigger an import, and failures are logged and reported through sendException.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		L.log(getClass(), "onNewIntent");
		try {
			if (intent != null && intent.getAction().equals(Intent.ACTION_VIEW))
				importKey(intent);
		} catch (Exception e) {
			e.printStackTrace();
			getApp().sendException("onNewIntent", e, false);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Every case except the default reports the item as handled, even when the navigation throws
	 * and is only logged. The home arrow goes through backPress, the same path as the hardware
	 * back button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_settings:
				try {
					Bundle bundle = new Bundle();
					getFragmentHelper().nextPage(SettingsFragment.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.action_help:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(getString(R.string.url_support)));
				startActivity(browserIntent);
				break;
			case R.id.action_walkthrough:
				try {
					Bundle bundle = new Bundle();
					getFragmentHelper().changePage(WalkthroughFragment.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.action_restart_bluetooth:
				restartBluetooth();
				break;
			case android.R.id.home:
				backPress();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * On confirmation the manager is asked to restart Bluetooth. If it accepts, a progress dialog
	 * reading "turning off" is shown; onBluetoothStateChangedInternal changes its text and
	 * onBluetoothRestarted dismisses it. If it refuses, only a toast appears.
	 */
	public void restartBluetooth() {
		new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
				.setTitle(R.string.title_restart_bluetooth)
				.setMessage(R.string.message_restart_bluetooth)
				.setPositiveButton(R.string.btn_RESTART_BLUETOOTH,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								boolean restarted = bleManager.restartBluetooth();
								if (restarted) {
									Assets.dismissDialog(progressDialog);
									progressDialog = new ProgressDialog(getActivity());
									progressDialog.setMessage(getString(R.string.message_Please_wait_turning_off));
									progressDialog.show();
								} else {
									Toast.makeText(getActivity(), R.string.toast_Bluetooth_restart_is_failed, Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton(R.string.btn_Cancel, null).show();
	}

	/**
	 * Returns this; used inside anonymous listeners and inner tasks, where this would refer to the
	 * inner object.
	 */
	protected MainActivity getActivity() {
        return this;
    }

    // =========================================================
    // Methods
    // =========================================================

	public void handleError(final String errorCode, final Bundle args) {
		// The error code is the exception message. "not_initialized" initializes with the
		// application context and, if that throws, handles the new exception's code the same way.
		switch (errorCode) {
			case "not_initialized":
				try {
					bleManager.initialize(getApplicationContext());
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
				}
				break;
			case "bluetooth_is_disabled":
				BleManager.requestEnableBluetooth(this, Assets.RC_BLUETOOTH_ENABLE);
				break;
			case "location_permission_denied":
				// permission stays null when no args are given; it is copied into a final local
				// below because the anonymous listener can only capture final variables.
				String permission = null;
				if (args != null)
					permission = args.getString("permission");
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					final String permissionTmp = permission;
					// The rationale text is HTML; its message view is looked up only after show(),
					// because the dialog's views exist only from then on, and LinkMovementMethod
					// makes its links clickable.
					TextView tvMessage = (TextView) new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
							.setTitle(R.string.title_Permission_not_granted)
							.setMessage(Html.fromHtml(getString(R.string.message_location_permission_desc)))
							.setPositiveButton(R.string.btn_TRY_AGAIN, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(MainActivity.this, new String[]{permissionTmp}, Assets.RC_REQUEST_LOCATION_PERMISSION);
								}
							}).show().findViewById(android.R.id.message);
					tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					ActivityCompat.requestPermissions(this, new String[]{permission}, Assets.RC_REQUEST_LOCATION_PERMISSION);
				}
				break;
			case "key_expired_already":
				// Each of the three expiry codes first broadcasts a keychain reload so listeners
				// refresh, then shows a dialog; the first two share the expired message, and the
				// invalid PIN case shows access denied.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.iblue.keychain.action_reload_keychain"));
				new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
						.setMessage(R.string.message_Your_key_has_been_expired)
						.setNegativeButton(R.string.btn_OK, null).show();
				break;
			case "key_expired_expiration_date":
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.iblue.keychain.action_reload_keychain"));
				new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
						.setMessage(R.string.message_Your_key_has_been_expired)
						.setNegativeButton(R.string.btn_OK, null).show();
				break;
			case "key_expired_invalid_pin":
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.iblue.keychain.action_reload_keychain"));
				new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
						.setMessage(R.string.message_Access_denied)
						.setNegativeButton(R.string.btn_OK, null).show();
				break;
			default:
				// Codes not listed above are shown to the user exactly as they are.
				new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
						.setMessage(errorCode)
						.setNegativeButton(R.string.btn_OK, null).show();
				break;
		}
	}

	/**
	 * Returns true when the command was issued, and false when the manager is still initializing
	 * or a BleManagerException was handled. For example, when the manager is neither initialized
	 * nor initializing and initialize throws, init is never called, handleError gets the code and
	 * the method returns false.
	 */
	public boolean init(final String deviceAddress) {
        boolean success = true;
        boolean initialized = bleManager.isInitialized();
        boolean initializing = bleManager.isInitializing();
        if (!initialized) {
            if (!initializing) {
                try {
                    bleManager.initialize(this);
                    bleManager.init(deviceAddress);
                } catch (BleManagerException e) {
                    e.printStackTrace();
                    handleError(e.getMessage(), e.getExtras());
                    success = false;
                }
            } else {
                Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
                success = false;
            }
        } else {
            try {
                bleManager.init(deviceAddress);
            } catch (BleManagerException e) {
                e.printStackTrace();
                handleError(e.getMessage(), e.getExtras());
                success = false;
            }
        }
        return success;
    }

	/**
	 * Same initialize-then-command pattern as init, with searchDevices as the command.
	 */
	public boolean searchDevices() {
		boolean success = true;
		boolean initialized = bleManager.isInitialized();
		boolean initializing = bleManager.isInitializing();
		if (!initialized) {
			if (!initializing) {
				try {
					bleManager.initialize(this);
					bleManager.searchDevices();
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
					success = false;
				}
			} else {
				Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
				success = false;
			}
		} else {
			try {
				bleManager.searchDevices();
			} catch (BleManagerException e) {
				e.printStackTrace();
				handleError(e.getMessage(), e.getExtras());
				success = false;
			}
		}
		return success;
	}

	/**
	 * Same pattern as init, with searchDevice as the command.
	 */
	public boolean searchDevice() {
		boolean success = true;
		boolean initialized = bleManager.isInitialized();
		boolean initializing = bleManager.isInitializing();
		if (!initialized) {
			if (!initializing) {
				try {
					bleManager.initialize(this);
					bleManager.searchDevice();
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
					success = false;
				}
			} else {
				Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
				success = false;
			}
		} else {
			try {
				bleManager.searchDevice();
			} catch (BleManagerException e) {
				e.printStackTrace();
				handleError(e.getMessage(), e.getExtras());
				success = false;
			}
		}
		return success;
	}

	/**
	 * Returns true without touching the manager when no scan is running; otherwise it follows the
	 * same initialize-then-command pattern.
	 */
	public boolean stopScan() {
		boolean success = true;
		if (bleManager.isScanning()) {
			boolean initialized = bleManager.isInitialized();
			boolean initializing = bleManager.isInitializing();
			if (!initialized) {
				if (!initializing) {
					try {
						bleManager.initialize(this);
						bleManager.stopScan();
					} catch (BleManagerException e) {
						e.printStackTrace();
						handleError(e.getMessage(), e.getExtras());
						success = false;
					}
				} else {
					Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
					success = false;
				}
			} else {
				bleManager.stopScan();
			}
		}
		return success;
	}

	/**
	 * Same pattern as init; in the initialized branch open is called directly, without a catch.
	 */
	public boolean open(final String deviceAddress) {
		boolean success = true;
		boolean initialized = bleManager.isInitialized();
		boolean initializing = bleManager.isInitializing();
		if (!initialized) {
			if (!initializing) {
				try {
					bleManager.initialize(this);
					bleManager.open(deviceAddress);
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
					success = false;
				}
			} else {
				Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
				success = false;
			}
		} else {
			bleManager.open(deviceAddress);
		}
		return success;
	}

	/**
	 * An UnsupportedEncodingException from the manager's changePin is passed up to the caller
	 * instead of being handled here.
	 */
	public boolean changePin(final String deviceAddress, final String pukCode) throws UnsupportedEncodingException {
		boolean success = true;
		boolean initialized = bleManager.isInitialized();
		boolean initializing = bleManager.isInitializing();
		if (!initialized) {
			if (!initializing) {
				try {
					bleManager.initialize(this);
					bleManager.changePin(deviceAddress, pukCode);
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
					success = false;
				}
			} else {
				Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
				success = false;
			}
		} else {
			bleManager.changePin(deviceAddress, pukCode);
		}
		return success;
	}

	/**
	 * When the manager is already initialized, a GateManagerException is handled with the same
	 * handleError call as a BleManagerException.
	 */
	public boolean enterDeviceSettings(final String deviceAddress) {
		boolean success = true;
		boolean initialized = bleManager.isInitialized();
		boolean initializing = bleManager.isInitializing();
		if (!initialized) {
			if (!initializing) {
				try {
					bleManager.initialize(this);
					bleManager.enterDeviceSettings(deviceAddress);
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
					success = false;
				}
			} else {
				Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
				success = false;
			}
		} else {
			try {
				bleManager.enterDeviceSettings(deviceAddress);
			} catch (GateManagerException e) {
				e.printStackTrace();
				handleError(e.getMessage(), e.getExtras());
				success = false;
			}
		}
		return success;
	}

	/**
	 * When the manager is initialized, the disconnect runs on a Timer thread 1000 ms later, so
	 * true here means scheduled, not done; the uninitialized path disconnects right after
	 * initialize.
	 */
	public boolean disconnect(final String deviceAddress) {
		boolean success = true;
		boolean initialized = bleManager.isInitialized();
		boolean initializing = bleManager.isInitializing();
		if (!initialized) {
			if (!initializing) {
				try {
					bleManager.initialize(this);
					bleManager.disconnectAllowingStateLoss(deviceAddress);
				} catch (BleManagerException e) {
					e.printStackTrace();
					handleError(e.getMessage(), e.getExtras());
					success = false;
				}
			} else {
				Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
				success = false;
			}
		} else {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					bleManager.disconnectAllowingStateLoss(deviceAddress);
				}
			}, 1000L);
		}
		return success;
	}

	/**
	 * Calls the framework back behaviour directly and skips this class's own handling, which is
	 * how backHandle finishes the activity.
	 */
	public void back() {
		super.onBackPressed();
	}

	/**
	 * The helper's own back step comes first. If it has none, the settings, key shares and key
	 * settings pages fall back to the keychain. Any other page needs two presses within 2000 ms: a
	 * press at 10000 shows the toast, one at 11500 (gap 1500) exits, but one at 12600 (gap 2600)
	 * shows the toast again.
	 */
	public void backHandle() {
		boolean success = mFragmentHelper.onBackPressed(true);
		if (!success) {
			Class fragmentClass = mFragmentHelper.getCurrentPageFragmentClass();
			if (Assets.contains(fragmentClass, SettingsFragment.class, KeySharesFragment.class, KeySettingsFragment.class))
				try {
					mFragmentHelper.changePage(KeychainFragment.class, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else {

				// showing close toast
				long currentTS = System.currentTimeMillis();
				if (currentTS - closeClickTimestamp <= 2000) {

					// cancel existing toast
					if (closeToast != null) {
						closeToast.cancel();
					}

					// finish activity
					back();
				} else {

					// save timestamp
					closeClickTimestamp = currentTS;

					// show toast
					closeToast = Toast.makeText(this, R.string.toast_Press_once_again_to_exit, Toast.LENGTH_SHORT);
					closeToast.show();
				}
			}
		}
	}

	/**
	 * The current BaseFragment gets the first chance to consume the press; if it doesn't, or
	 * looking it up throws, backHandle runs.
	 */
	public void backPress() {
		boolean success = false;
		try {
			Fragment frg = getFragmentHelper().getCurrentFragment();
			if (frg != null && frg instanceof BaseFragment) {
				BaseFragment baseFragment = (BaseFragment) frg;
				success = baseFragment.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!success)
			backHandle();
	}

	/**
	 * Hardware back and the toolbar home arrow both go through backPress.
	 */
	@Override
	public void onBackPressed() {
		backPress();
	}

	public FragmentHelper getFragmentHelper() {
		return mFragmentHelper;
	}

	// ========================================================
	// Getter & Setter
	// =======================================================

	public void setFabVisibility(final boolean show, final boolean animate) {
		// show and hide are called only when the visibility actually changes, so repeated calls do
		// nothing beyond the log line.
		L.log(getClass(), "setFabVisibility %s", show ? "show" : "hide");
		if (fab.getVisibility() != View.VISIBLE && show)
			fab.show();
		else if (fab.getVisibility() == View.VISIBLE && !show)
			fab.hide();
	}

    // ========================================================
    // Implemented Methods from Interface
    // =======================================================

    @Override
    public void onInitialized(Bundle extras) {

    }

    /**
     * The initialization callbacks are empty; failures of initialize calls made in this class are
     * handled through the exception catches in the command methods.
     */
    @Override
    public void onInitializingFailed(Bundle extras, String message) {

    }

    // ========================================================
    // Scanning
    // =======================================================

    @Override
    public void onScanStarted(Bundle extras) {

    }

    @Override
    public void onScanStopped(Bundle extras) {

    }

    @Override
    public void onScanFound(Bundle extras, String deviceAddress, int batchType, String deviceName, int rssi, int rssiAvg) {

    }

    @Override
    public void onScanningFailed(Bundle extras, String message) {

    }

    // =========================================================
    // Commands
    // =========================================================

    @Override
    public void onCommandDone(Bundle extras, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {

    }

    @Override
    public void onCommandFailed(Bundle extras, String deviceAddress, int batchType, String deviceName, int commandType) {

    }

    // =========================================================
    // Bluetooth
    // =========================================================

    @Override
    public void onBluetoothStateChangedInternal(Bundle extras, int state, int prevState) {
        // Only while a restart is under way and its dialog is showing does the text switch from
        // "turning off" to "turning on".
        if (bleManager != null && bleManager.isBluetoothRestarting())
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.setMessage(getString(R.string.message_Please_wait_turning_on));
    }

    @Override
    public void onBluetoothStateChangedExternal(Bundle extras, int state, int prevState) {

    }

    @Override
    public void onBluetoothRestarted() {
        // Closes the restart dialog created in restartBluetooth and confirms the restart with a
        // toast.
        Assets.dismissDialog(progressDialog);
        Toast.makeText(this, R.string.toast_Bluetooth_restarted, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAclDisconnect(Bundle extras, BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onBluetoothConnectionStateChanged(Bundle extras, BluetoothDevice bluetoothDevice, int connState, int prevConnState) {

    }

    @Override
    public void onBluetoothScanModeChanged(Bundle extras, int scanMode, int prevScanMode) {

    }

    // =========================================================
    // Battery
    // =========================================================

    @Override
    public void onBatteryChanged(Bundle extras, int level, int scale, int status, int plugged) {

    }

    @Override
    public void onBatteryLow(Bundle extras) {

    }

    @Override
    public void onBatteryOkay(Bundle extras) {

    }

    @Override
    public void onPowerConnected(Bundle extras) {

    }

    @Override
    public void onPowerDisconnected(Bundle extras) {

    }

	// ========================================================
	// Coordinator layout
	// =======================================================

	public CoordinatorLayout getCoordinatorLayout() {
		return coordinatorLayout;
	}

	public void setFabIcon(final int resId) {
		fab.setImageResource(resId);
	}

	@Override
	public void onClick(View v) {
		// A tap on the bubble hides it; a tap on the FAB only sends a broadcast.
		switch (v.getId()) {
			case R.id.tvBubble:
				hideBubble();
				break;
			case R.id.fab:
				fabPressed();
				break;
		}
	}

	/**
	 * The activity takes no action on the FAB itself; whatever listens for this local action
	 * decides what a press means.
	 */
	protected void fabPressed() {
		Intent intent = new Intent("com.iblue.keychain.action_fab_pressed");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// ========================================================
	// Toolbar change
	// =======================================================

	public void changeToolbar(final int colorFromId, final int colorToId) {
		// The arguments are used as ARGB colour values, not resource ids: they are interpolated by
		// ArgbEvaluator over 300 ms. Equal values skip the animation entirely.
		if (colorFromId != colorToId) {
			Integer colorFrom = colorFromId;
			Integer colorTo = colorToId;
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					toolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
				}

			});
			colorAnimation.setDuration(300);
			colorAnimation.setStartDelay(0);
			colorAnimation.start();
		}
	}

	/**
	 * Same colour animation as changeToolbar, applied to the window status bar, and only when
	 * SDK_INT is above KITKAT.
	 */
	public void changeStatusbar(final int colorFromId, final int colorToId) {
		if (colorFromId != colorToId) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				Integer colorStatusFrom = colorFromId;
				Integer colorStatusTo = colorToId;

				ValueAnimator colorStatusAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStatusFrom, colorStatusTo);
				colorStatusAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@TargetApi(21)
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						getActivity().getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
					}

				});
				colorStatusAnimation.setDuration(300);
				colorStatusAnimation.setStartDelay(0);
				colorStatusAnimation.start();
			}
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public AppBarLayout getAppBarLayout() {
		return appBarLayout;
	}

	// ========================================================
	// Export / Import
	// =======================================================

	public void exportKey(final String deviceAddress, final int accessType, final boolean singleUse, final long validUntilTs, final User user) {
		// A new progress dialog replaces any earlier one. If building the SharedKey throws, the
		// task never starts and the default export error is shown.
		Assets.dismissDialog(progressDialog);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.message_Sharing_key));
		progressDialog.setIndeterminate(true);

		try {
			SharedKey sharedKey = new SharedKey(this, deviceAddress, accessType, singleUse, validUntilTs, user);

			exportAsyncTask = new ExportAsyncTask();
			exportAsyncTask.execute(sharedKey);
		} catch (Exception e) {
			e.printStackTrace();
			Assets.dismissDialog(progressDialog);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			alertDialogBuilder.setMessage(R.string.error_default_export).setNeutralButton(R.string.btn_OK, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * The progress dialog stays up until onImported or onImportFailed dismisses it, or until this
	 * method fails synchronously.
	 */
	private void importKey(final Intent intent) {
		Assets.dismissDialog(progressDialog);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.message_Sharing_key));
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		try {
			SharedKey sharedKey = new SharedKey(this, intent);
			sharedKey.importOnline(this);
		} catch (SharedKeyException e) {
			e.printStackTrace();
			Assets.dismissDialog(progressDialog);
			// "error_higher_version" offers an Update button that opens the market details URI for
			// this package; other SharedKeyException codes get a message from getStringId, with
			// the default import error as fallback.
			if (e.isErrorCode("error_higher_version")) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
				alertDialogBuilder.setMessage("You could not import this key, because your app is deprecated.\nKeep your app up-to-date!").
						setPositiveButton("Update", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=" + getPackageName()));
										startActivity(intent);
									}
								}
						).setNegativeButton(R.string.btn_Cancel, null);

				alertDialogBuilder.show();
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
				alertDialogBuilder.setMessage(e.getStringId(getActivity(), R.string.error_default_import)).setNeutralButton(R.string.btn_OK, null);
				alertDialogBuilder.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assets.dismissDialog(progressDialog);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			alertDialogBuilder.setMessage(R.string.error_default_import).setNeutralButton(R.string.btn_OK, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * haveKey is taken from the device list before inserting, so it describes the state before
	 * this import and picks the branch. A new key is stored and logged as imported. A known key is
	 * replaced only when the incoming update time is newer: stored 1000 and incoming 2000 replaces
	 * it, while incoming 1000 or less changes nothing and leaves the "key expired" message.
	 */
	@Override
	public void onImported(final SharedKey sharedKey, final String from, final String to, final String updateDate) {
		Assets.dismissDialog(progressDialog);
		try {
			String deviceAddress = sharedKey.getDeviceAddress();
			String serialNumber = sharedKey.getSerialNumber();
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			List<String> deviceAddresses = dbHelper.getDeviceList();
			boolean haveKey = deviceAddresses.contains(deviceAddress);
			if (!haveKey) {
				dbHelper.addDevice(deviceAddress, serialNumber);
			}
			dbHelper.close();
			long updateTs = Assets.getTimestamp(updateDate);
			int msg = R.string.message_Key_expired;
			PreferenceHelper helper = new PreferenceHelper(this);
			if (!haveKey) {
				helper.saveDevice(sharedKey, from, to, updateTs);
				int accessType = helper.getAccessType(deviceAddress);
				if (accessType == Assets.ACCESS_TYPE_USER) {
					String sharedKeyId = helper.getSharedKeyId(deviceAddress);
					long currentTs = System.currentTimeMillis();
					LogUploadService.startActionLogUpload(this, sharedKeyId, serialNumber, currentTs, Assets.LOG_ACTION_IMPORTED);
				}
				msg = R.string.message_Key_imported_successfully;
			} else {
				long lastUpateTs = helper.getLastUpdate(deviceAddress);
				if (updateTs > lastUpateTs) {
					String replacedKeyId = helper.getSharedKeyId(deviceAddress);
					helper.updateDevice(sharedKey, from, to, updateTs);
					int accessType = helper.getAccessType(deviceAddress);
					if (accessType == Assets.ACCESS_TYPE_USER) {
						String sharedKeyId = helper.getSharedKeyId(deviceAddress);
						long currentTs = System.currentTimeMillis();
						// For user access keys the replaced key id is logged as removed one second
						// before the new id is logged as imported, so the removal entry carries
						// the earlier timestamp.
						LogUploadService.startActionLogUpload(this, replacedKeyId, serialNumber, currentTs - 1000, Assets.LOG_ACTION_REMOVED);
						LogUploadService.startActionLogUpload(this, sharedKeyId, serialNumber, currentTs, Assets.LOG_ACTION_IMPORTED);
					}
					msg = R.string.message_Key_updated_successfully;
				}
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

			// The reload broadcast is sent in every success case, including when nothing changed.
			Intent intent = new Intent("com.iblue.keychain.action_reload_keychain");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			alertDialogBuilder.setMessage(R.string.error_default_import).setNeutralButton(R.string.btn_OK, null);
			alertDialogBuilder.show();
		}
	}

	/**
	 * Rebuilds a SharedKeyException from the error_code and suberror_code extras (null when
	 * missing) so that failures reported through the callback use the same message mapping as
	 * thrown ones.
	 */
	@Override
	public void onImportFailed(final Bundle args) {
		Assets.dismissDialog(progressDialog);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		String errorCode = Assets.getString(args, "error_code", null);
		String subErrorCode = Assets.getString(args, "suberror_code", null);
		SharedKeyException e = new SharedKeyException(errorCode, subErrorCode);
		alertDialogBuilder.setMessage(e.getStringId(getActivity(), R.string.error_default_import)).setNeutralButton(R.string.btn_OK, null);
		alertDialogBuilder.show();
	}

	// =========================================================
	// Others
	// =========================================================

	public void setFabColor(int color) {
		if (fab != null) {
			ColorStateList colorStateList = ColorStateList.valueOf(color);
			fab.setBackgroundTintList(colorStateList);
		}
	}

	/**
	 * Changes visibility only when it differs; hidden means GONE, so the bubble takes no layout
	 * space.
	 */
	public void showBubble() {
		if (tvBubble.getVisibility() != View.VISIBLE)
			tvBubble.setVisibility(View.VISIBLE);
	}

	public void hideBubble() {
		if (tvBubble.getVisibility() == View.VISIBLE)
			tvBubble.setVisibility(View.GONE);
	}

	/**
	 * Sets the bubble text from a string resource without changing its visibility.
	 */
	public void setBubble(final int stringId) {
		tvBubble.setText(stringId);
	}

	/**
	 * doInBackground exports each key online on a worker thread. Each success is published to
	 * onProgressUpdate, which stores it on the UI thread, and onPostExecute sums up the results.
	 */
	class ExportAsyncTask extends AsyncTask<SharedKey, SharedKey, SharedKey[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected SharedKey[] doInBackground(final SharedKey... params) {
			if (params != null)
				for (SharedKey sharedKey : params) {
					try {
						// publishProgress follows only a successful export, so failed keys are
						// never stored. A SharedKeyException is kept on the key for its message,
						// while any other exception leaves the key with neither a status nor an
						// exception.
						String status = sharedKey.exportOnline();
						sharedKey.setExportStatus(status);
						publishProgress(sharedKey);
					} catch (SharedKeyException e) {
						e.printStackTrace();
						sharedKey.setExportException(e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			// Returns the same array, failed keys included, so onPostExecute can count successes.
			return params;
		}

		@Override
		protected void onProgressUpdate(SharedKey... values) {
			super.onProgressUpdate(values);
			try {
				if (values != null && values.length > 0) {
					// Only the first value is stored, since publishProgress is called with one key
					// at a time.
					SharedKey sharedKey = values[0];
					DatabaseHelper helper = new DatabaseHelper(getActivity());
					try {
						helper.addSharedKey(sharedKey);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					helper.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Every result, failed or not, gets a key_exported broadcast. A single key gets a toast or
		 * its own error message. Several keys are counted: for example 3 keys with 2 non-empty
		 * statuses gives 2, which is neither 0 nor 3, so the "some keys not shared" dialog
		 * appears.
		 */
		@Override
		protected void onPostExecute(SharedKey[] results) {
			super.onPostExecute(results);
			Assets.dismissDialog(progressDialog);
			if (!Assets.isEmpty(results)) {
				for (SharedKey sharedKey : results) {
					Intent intent = new Intent("com.iblue.keychain.action_key_exported");
					intent.putExtra("device_address", sharedKey.getDeviceAddress());
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}

				if (results.length == 1) {
					String exportStatus = results[0].getExportStatus();
					if (!TextUtils.isEmpty(exportStatus))
						Toast.makeText(getActivity(), R.string.toast_Key_shared, Toast.LENGTH_SHORT).show();
					else {
						String errorMessage = null;
						SharedKeyException sharedKeyException = results[0].getExportException();
						if (sharedKeyException != null)
							errorMessage = sharedKeyException.getStringId(getActivity(), R.string.error_default_export);
						else
							errorMessage = getString(R.string.error_default_export);
						new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).setMessage(errorMessage).setNeutralButton(R.string.btn_OK, null).show();
					}
				} else {
					int sharedSuccessCounter = 0;
					for (SharedKey sharedKey : results) {
						String exportStatus = sharedKey.getExportStatus();
						if (!TextUtils.isEmpty(exportStatus))
							sharedSuccessCounter++;
					}

					if (sharedSuccessCounter == 0)
						new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).setMessage(R.string.error_keys_not_shared).setNeutralButton(R.string.btn_OK, null).show();
					else if (sharedSuccessCounter == results.length)
						Toast.makeText(getActivity(), R.string.toast_Keys_shared, Toast.LENGTH_SHORT).show();
					else
						new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle).setMessage(R.string.error_some_keys_not_shared).setNeutralButton(R.string.btn_OK, null).show();
				}
			}
		}

	}

	/**
	 * Examines only devices whose access type is not 2 and that are single-use, expired and
	 * flagged as expired now. Unless the device is connected (state 2) with a socket pin_state of
	 * 1, log action 5 is uploaded and the flag cleared, so the same expiry is not logged again on
	 * the next creation. An exception while reading the connection keeps the upload.
	 */
	private void checking(final PreferenceHelper helper, final List<String> deviceAddresses) {
		for (String deviceAddress : deviceAddresses) {
			int accessType = helper.getAccessType(deviceAddress);
			if (accessType != 2) {
				boolean singleUse = helper.isSingleUse(deviceAddress);
				if (singleUse) {
					boolean expired = helper.isExpired(deviceAddress);
					if (expired) {
						boolean expiredNow = helper.isExpiredNow(deviceAddress);
						if (expiredNow) {
							boolean callUserDelete = true;
							try {
								int connectionState = bleManager.getConnectionState(deviceAddress);
								if (connectionState == 2) {
									BleManager.BleSocket socket = bleManager.getBleSocket(deviceAddress);
									if (socket != null) {
										int pinState = socket.getInt("pin_state", 0);
										L.log(getClass(), "checking PIN_STATE_VALID_PIN: %b", (pinState == 1));
										if (pinState == 1)
											callUserDelete = false;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (callUserDelete) {
								LogUploadService.startActionLogUpload(getActivity(), helper.getSharedKeyId(deviceAddress), helper.getSerialNumber(deviceAddress), System.currentTimeMillis(), 5);
								helper.setExpiredNow(deviceAddress, false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The arguments come in this order: serial number, log id, initiator device id, device
	 * address. The address is kept in a field so that onPostExecute can put it in the broadcast.
	 */
	class DownloadLogTask extends AsyncTask<String, Void, JSONObject> {
		private String deviceAddress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Logs are stored only when the "get_log" response has responseCode 1, and then the JSON
		 * is returned. Any other code or exception returns null, so no broadcast follows.
		 */
		@Override
		protected JSONObject doInBackground(String... args) {
			final String serialNumber = args[0];
			final String logId = args[1];
			final String initiatorDeviceId = args[2];
			final String _deviceAddress = args[3];
			this.deviceAddress = _deviceAddress;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sn", serialNumber);
			params.put("logid", logId);
			try {
				String jsonResponse = Assets.requestKumulos("get_log", initiatorDeviceId, params);
				final JSONObject json = new JSONObject(jsonResponse);
				int responseCode = json.optInt("responseCode", 0);
				if (responseCode == 1) {
					DatabaseHelper helper = new DatabaseHelper(getActivity());
					helper.addLogs(_deviceAddress, json);
					helper.close();
					return json;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				Intent intent = new Intent("com.iblue.keychain.action_get_logs");
				intent.putExtra("device_address", deviceAddress);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; onCreate
	 * posts versionCheck through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Each run starts a new task and keeps it in versionCheckAsyncTask so that onDestroy can
	 * cancel it.
	 */
	private Runnable versionCheck = new Runnable() {
		@Override
		public void run() {
			try {
				versionCheckAsyncTask = new VersionCheckAsyncTask();
				versionCheckAsyncTask.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private VersionCheckAsyncTask versionCheckAsyncTask = null;

	/**
	 * An empty response or a parse failure gives null and no dialog. The dialog appears only when
	 * newVersion is true, and the title is set only when it is non-empty. Update opens the
	 * returned link, and Later just closes.
	 */
	class VersionCheckAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... args) {
			try {
				String jsonResponse = Assets.versionChecking();
				if (!TextUtils.isEmpty(jsonResponse))
					return new JSONObject(jsonResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				boolean newVersion = result.optBoolean("newVersion", false);
				String title = result.optString("title", "");
				String message = result.optString("message", "");
				final String link = result.optString("link", "");
				if (newVersion) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
					if (!TextUtils.isEmpty(title))
						alertDialogBuilder.setTitle(title);
					alertDialogBuilder.setMessage(message).
							setPositiveButton("Update", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent browserIntent = new Intent(Intent.ACTION_VIEW);
											browserIntent.setData(Uri.parse(link));
											startActivity(browserIntent);
										}
									}
							).setNegativeButton("Later", null).show();
				}
			}
		}
	}

	private DownloadLogTask dowloadLog;
	/**
	 * The highest server log id already stored locally for the device is sent as the logid
	 * parameter, together with the serial number and this installation's device id from
	 * preferences.
	 */
	public void downloadLogs(final String deviceAddress) {
		PreferenceHelper helper = new PreferenceHelper(this);
		String serialNumber = helper.getSerialNumber(deviceAddress);
		String initiatorDeviceId = helper.getDeviceId();
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		int localServerHighestId = dbHelper.getHighestServerLogId(deviceAddress);
		dbHelper.close();
		dowloadLog = new DownloadLogTask();
		dowloadLog.execute(serialNumber, String.valueOf(localServerHighestId), initiatorDeviceId, deviceAddress);
	}

}
