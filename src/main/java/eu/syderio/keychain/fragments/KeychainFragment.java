/*
 * Shows the user's saved keys as a list of slide-to-unlock rows and drives each row's Bluetooth
 * connection from the slider callbacks. The address list is read from the database when the view
 * is created and again on reload, and it decides between the list page and an empty page.
 * Unlocking either connects (a non-owner key scans first on its first use) or opens. The scan and
 * command callbacks then move the matching visible row through connecting, connected and
 * disconnected. A hint bubble is animated in and out, and the row popups lead to the settings,
 * share, delete, open and local-open pages.
 */
package eu.syderio.keychain.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.general.Callback;
import eu.syderio.general.L;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.KeychainAdapter;
import eu.syderio.keychain.controls.SlideToUnlock;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.List;

/**
 * Acts as the listener for its own sliders (unlock and close) and for clicks on the web link and
 * on the bubble.
 */
public class KeychainFragment extends BaseFragment implements SlideToUnlock.OnUnlockListener, View.OnClickListener
{
	/**
	 * Page states for setState(int); these are separate from the per-row BluetoothProfile states
	 * passed to setState(String, int).
	 */
	private static final int STATE_LIST = 1;
	private static final int STATE_EMPTY = 2;
	
	/**
	 * Kept so setState(String, int) and onPressPopupOpen can ask which adapter positions are laid
	 * out on screen.
	 */
	private LinearLayoutManager layoutManager;
	/**
	 * Null until a non-empty list has been loaded; onStart and setState(String, int) check for
	 * this.
	 */
	protected KeychainAdapter keysAdapter;
	protected RecyclerView recyclerView;
	private View vgEmpty;
	private TextView tvVisitWebpage;
	
	private ViewGroup vgBubble;
	
	/**
	 * The scan dialog for a device's first use; a new one replaces the old one on each call, and
	 * onScanFound acts only while it is showing.
	 */
	private ProgressDialog progressDialog;
	
	public KeychainFragment()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.keychain, container, false);
		
		recyclerView = (RecyclerView) Assets.findViewById(view, R.id.recyclerView);
		vgEmpty = Assets.findViewById(view, R.id.vgEmpty);
		tvVisitWebpage = (TextView) Assets.findViewById(view, R.id.tvVisitWebpage);
		vgBubble = (ViewGroup) Assets.findViewById(view, R.id.vgBubble);
		
		// One listener serves both views, and onClick tells them apart by view id.
		Assets.setOnClickListener(this, tvVisitWebpage, vgBubble);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The list is read once and the helper is closed at once, so the fragment keeps only the
		// address strings.
		DatabaseHelper databaseHelper = getMainActivity().getDatabaseHelper();
		List<String> deviceAddressList = databaseHelper.getDeviceList();
		
		databaseHelper.close();
		
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		// A null list and an empty list both lead to the empty page, and in that case no adapter
		// is created.
		if (deviceAddressList == null || deviceAddressList.size() <= 0)
		{
			setState(STATE_EMPTY);
		}
		else
		{
			keysAdapter = new KeychainAdapter(getActivity(), this, deviceAddressList);
			recyclerView.setAdapter(keysAdapter);
			setState(STATE_LIST);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Rebinds every row on each start; skipped when no adapter exists.
		if (keysAdapter != null)
		{
			keysAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Hides the main activity's bubble; the fragment's own vgBubble is not touched here.
		getMainActivity().hideBubble();
	}
	
	private void setState(int state)
	{
		switch (state)
		{
			case STATE_LIST:
				Assets.setVisibility(View.VISIBLE, recyclerView);
				Assets.setVisibility(View.GONE, vgEmpty);
				
				// While the app-wide first-use flag is set, the fragment's bubble is shown 1000 ms
				// later. The action is posted on vgBubble, so it runs on the UI thread.
				PreferenceHelper helper = new PreferenceHelper(getActivity());
				
				if (helper.isFirstUse())
				{
					vgBubble.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							showBubble();
						}
					}, 1000);
				}
				break;
				
			case STATE_EMPTY:
				Assets.setVisibility(View.VISIBLE, vgEmpty);
				Assets.setVisibility(View.GONE, recyclerView);
				
				// On the empty page the hint moves to the main activity's bubble, using the
				// keychain text, and the fragment's own bubble is hidden.
				getMainActivity().setBubble(R.string.content_keychain_bubble);
				getMainActivity().showBubble();
				hideBubble();
				
				break;
		}
	}
	
	@Override
	public void onUnlock(View view)
	{
		// The slider's tag holds the device address, and an untagged slider is ignored.
		Object tag = view.getTag();
		if (tag != null)
		{
			final String deviceAddress = tag.toString();
			
			PreferenceHelper helper = new PreferenceHelper(getActivity());
			int connectionState = getGateManager().getConnectionState(deviceAddress);
			
			if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
			{
				boolean isFirstUse = helper.isFirstUse(deviceAddress);
				int accessType = helper.getAccessType(deviceAddress);
				
				// On a device's first use the device is searched for before init, unless it is
				// an owner key, which goes straight to init.
				if (isFirstUse && accessType != Assets.ACCESS_TYPE_OWNER)
				{
					showInitForFirstUsing(deviceAddress);
				}
				else
				{
					// The row shows connecting only when init reports success; otherwise it is set
					// back to disconnected.
					boolean success = getMainActivity().init(deviceAddress);
					if (success) setState(deviceAddress, BluetoothProfile.STATE_CONNECTING);
					else setState(deviceAddress, BluetoothProfile.STATE_DISCONNECTED);					
				}
			}
			else
			{
				// Not disconnected: open directly
				getMainActivity().open(deviceAddress);
			}
			
			// A slider without a slider_title tag clears the app-wide first-use flag and hides the
			// bubble. Any exception here is printed and swallowed after the connect or open has
			// already started.
			try
			{
				Object hiddenTag = view.getTag(R.id.slider_title);
				if (hiddenTag == null)
				{
					helper.setFirstUse(false);
					hideBubble();
				}					
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dismisses any earlier dialog and builds a new one. It then stores the address for
	 * onScanFound and shows the dialog only if the main activity's searchDevice reports success;
	 * on failure no dialog appears and the row is left as it was.
	 */
	private void showInitForFirstUsing(final String deviceAddress)
	{
		Assets.dismissDialog(progressDialog);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Initializing new device");
		
		// Skip stops the scan and clears this device's first-use flag, so the next unlock goes
		// straight to init.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Skip",
		    new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	getGateManager().stopScan();
		        	
		        	PreferenceHelper helper = new PreferenceHelper(getActivity());
		        	helper.setFirstUse(deviceAddress, false);
		        	
		        }
		    });
		// Cancel stops the scan and resets the row from the gate manager's view state. The
		// device's first-use flag stays set, so the next unlock scans again.
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					getGateManager().stopScan();
					setState(deviceAddress, getGateManager().getConnectionStateForView(deviceAddress));
				}
			});
		
		// A back-cancel and any dismissal, including the one after a button press or after
		// onScanFound, repeat the same scan stop and row reset.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				getGateManager().stopScan();
				setState(deviceAddress, getGateManager().getConnectionStateForView(deviceAddress));
			}
		});
		
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				getGateManager().stopScan();
				setState(deviceAddress, getGateManager().getConnectionStateForView(deviceAddress));
			}
		});
		
		this.deviceAddress = deviceAddress;
		
		// The search is started before the dialog is shown, and the result decides whether the
		// dialog appears.
		boolean success = getMainActivity().searchDevice();
		if (success) progressDialog.show();
	}
	
	/**
	 * Acts only while the first-use dialog is showing and the found address matches the stored
	 * one. The match ignores letter case, so upper- and lower-case hex forms of the same address
	 * count as equal.
	 */
	@Override
	public void onScanFound(Bundle data, final String deviceAddress,
			int batchType, final String deviceName, final int rssi, final int rssiAvg)
	{
		super.onScanFound(data, deviceAddress, batchType, deviceName, rssi, rssiAvg);
		
		if (progressDialog != null && progressDialog.isShowing())
		{
			if (!TextUtils.isEmpty(this.deviceAddress) &&
				this.deviceAddress.equalsIgnoreCase(deviceAddress))
			{
				Assets.dismissDialog(progressDialog);
				
				PreferenceHelper helper = new PreferenceHelper(getActivity());
				// The device's first-use flag is cleared only once the device has actually been
				// found. The scan is stopped before init starts.
				helper.setFirstUse(deviceAddress, false);
				
				getGateManager().stopScan();
				
				boolean success = getMainActivity().init(deviceAddress);
				if (success) setState(deviceAddress, BluetoothProfile.STATE_CONNECTING);
				else setState(deviceAddress, BluetoothProfile.STATE_DISCONNECTED);	
			}
		}
	}
	
	@Override
	public void onClose(View view)
	{
		// The row shows disconnecting only when the disconnect request succeeds; on failure the
		// row is left unchanged.
		Object tag = view.getTag();
		if (tag != null)
		{
			boolean success = getMainActivity().disconnect(tag.toString());
			if (success) setState(tag.toString(), BluetoothProfile.STATE_DISCONNECTING);
		}
	}

	@Override
	public void onCommandDone(Bundle data, final String deviceAddress, int batchType,
			final String deviceName, int commandType, final int rssi)
	{
		super.onCommandDone(data, deviceAddress, batchType, deviceName, commandType, rssi);
		
		switch (commandType)
		{
			// A connect changes nothing; discovering services marks the row connected; a
			// disconnect and any unlisted type fall through to onDisconnect.
			case BleManager.COMMAND_CONNECT:
				break;
			case BleManager.COMMAND_DISCOVER_SERVICES:
				setState(deviceAddress, BluetoothProfile.STATE_CONNECTED);
				break;
				
			case BleManager.COMMAND_DISCONNECT:
				onDisconnect(data, deviceAddress, batchType, deviceName, commandType);
				break;
				
			case BleManager.COMMAND_READ_CHARACTERISTIC:
			case BleManager.COMMAND_WRITE_CHARACTERISTIC:
				// The characteristic uuid is compared, ignoring case, with the State, Open and
				// PinState uuids. A State or Open result marks the row connected. A null uuid
				// matches none of them, because equalsIgnoreCase(null) returns false.
				String uuidString = data.getString("characteristic_uuid");
				
				if (GateManager.State.equalsIgnoreCase(uuidString))
				{
					setState(deviceAddress, BluetoothProfile.STATE_CONNECTED);
				}
				if (GateManager.Open.equalsIgnoreCase(uuidString))
				{
					setState(deviceAddress, BluetoothProfile.STATE_CONNECTED);
				}
				if (GateManager.PinState.equalsIgnoreCase(uuidString))
				{
					// A missing pin_state reads as 0, so anything but a valid pin disconnects
					// and shows access denied.
					int pinState = Assets.getInt(data, "pin_state", 0);
					if (pinState != GateManager.PIN_STATE_VALID_PIN)
					{
						// The link is dropped before the access-denied dialog is built.
						getGateManager().disconnect(deviceAddress);
						
						PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
						// Falls back to the address itself when no name is stored.
						final String name = preferenceHelper.getName(deviceAddress, deviceAddress);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
						builder.setMessage(R.string.message_Access_denied);
						
						// Only an owner key offers Setup, which opens the QR scan page with this
						// address, the stored name (falling back to the address) and this class as
						// source.
						if (preferenceHelper.getAccessType(deviceAddress) == Assets.ACCESS_TYPE_OWNER)
						{
							builder.setPositiveButton(R.string.btn_Setup, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Bundle extra = new Bundle();
									extra.putString("device_address", deviceAddress);
									extra.putString("device_name", name);
									extra.putString("source", KeychainFragment.class.getName());
									
									try
									{
										getMainActivity().getFragmentHelper().nextPage(QrScanFragment.class, extra);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}).setNegativeButton(R.string.btn_Cancel, null);
						}
						else
						{
							// A key that is not an owner key gets only an OK button that closes
							// the dialog.
							builder.setNeutralButton(R.string.btn_OK, null);
						}
						
						builder.show();
					}
				}
				
				break;
			
			// Descriptor reads and writes leave the row unchanged, so they do not fall into the
			// default disconnect branch.
			case BleManager.COMMAND_READ_DESCRIPTOR:
			case BleManager.COMMAND_WRITE_DESCRIPTOR:
				break;
			
			default:
				onDisconnect(data, deviceAddress, batchType, deviceName, commandType);
				break;
		}
	}
	
	@Override
	public void onCommandFailed(Bundle data, final String deviceAddress, int batchType,
			final String deviceName, int commandType)
	{
		super.onCommandFailed(data, deviceAddress, batchType, deviceName, commandType);
		
		// Every failed command, whatever its type, resets the row to disconnected.
		onDisconnect(data, deviceAddress, batchType, deviceName, commandType);
	}
	
	/**
	 * Only forwards to the base class; rows change through the command callbacks, not here.
	 */
	@Override
	public void onAclDisconnect(Bundle data, BluetoothDevice device)
	{
		super.onAclDisconnect(data, device);
	}
	
	/**
	 * All disconnect paths in this class end here. A subclass can override it to react in a
	 * different way.
	 */
	protected void onDisconnect(Bundle data, final String deviceAddress, int batchType,
			String deviceName, int commandType)
	{
		setState(deviceAddress, BluetoothProfile.STATE_DISCONNECTED);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.menu_main, menu);
	}
	
	/**
	 * Only laid-out rows are searched, so a device scrolled off screen gets no update here. The
	 * child index is the position minus first: with first 3 and last 7, a match at position 5 is
	 * child 2.
	 */
	public void setState(String deviceAddress, int state)
	{
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		
		// With no row laid out (a new adapter after a reload) both positions are NO_POSITION.
		if (keysAdapter != null && first != RecyclerView.NO_POSITION)
		{
			for (int position=first; position<=last; position++)
			{
				String address = keysAdapter.getItem(position);
				
				// A null address matches nothing. Every matching visible row is updated, not only
				// the first one.
				if (deviceAddress != null && deviceAddress.equalsIgnoreCase(address))
				{
					View view = recyclerView.getChildAt(position-first);
					if (view != null)
					{
						SlideToUnlock slidetounlock = (SlideToUnlock) view.findViewById(R.id.slidetounlock);
						slidetounlock.setState(state);
					}
				}
			}
		}
	}

	@Override
	protected void onFabPressed()
	{
		super.onFabPressed();
		
		try
		{
			Bundle data = new Bundle();
			// The floating button opens the device search page with an empty bundle.
			getMainActivity().getFragmentHelper().nextPage(SearchDeviceFragment.class, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Repeats the load in onViewCreated but keeps the existing layout manager. A non-empty list
	 * always gets a new adapter, which replaces the old one.
	 */
	@Override
	protected void onReloadKeychain()
	{
		super.onReloadKeychain();
		
		L.logw(getClass(), "onReloadKeychain");
		
		DatabaseHelper databaseHelper = getMainActivity().getDatabaseHelper();
		List<String> deviceAddressList = databaseHelper.getDeviceList();
		
		databaseHelper.close();
		
		if (deviceAddressList == null || deviceAddressList.size() <= 0)
		{
			setState(STATE_EMPTY);
		}
		else
		{
			keysAdapter = new KeychainAdapter(getActivity(), this, deviceAddressList);
			recyclerView.setAdapter(keysAdapter);
			setState(STATE_LIST);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tvVisitWebpage:
				visitWebpage();
				break;
				
			case R.id.vgBubble:
				hideBubble();
				break;
		}
	}
	
	/**
	 * Runs only when the bubble is not already visible. Scale 0.5 to 1 and fade 0 to 1 run
	 * together over the system long animation time. If anything throws, the bubble is still made
	 * visible, without animation.
	 */
	private void showBubble()
	{
		L.log(getClass(), "showBubble");
		
		if (vgBubble.getVisibility() != View.VISIBLE)
		{
			try
			{
				int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
				
				ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(vgBubble, "scaleX", .5f, 1f);
				scaleXAnimation.setRepeatCount(0);
				scaleXAnimation.setDuration(duration);
				
				ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(vgBubble, "scaleY", .5f, 1f);
				scaleYAnimation.setRepeatCount(0);
				scaleYAnimation.setDuration(duration);
				
				ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(vgBubble, "alpha", 0f, 1f);
				alphaAnimation.setRepeatCount(0);
				alphaAnimation.setDuration(duration);
				
				scaleXAnimation.start();
				scaleYAnimation.start();
				alphaAnimation.start();
				
				vgBubble.setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				vgBubble.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reverse of showBubble, and it runs only while the bubble is visible. Once the click listener
	 * is removed, taps on the bubble no longer reach onClick. If the animation setup throws, the
	 * bubble is hidden at once.
	 */
	private void hideBubble()
	{
		if (vgBubble.getVisibility() == View.VISIBLE)
		{
			try
			{
				vgBubble.setOnClickListener(null);
				
				int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
				
				ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(vgBubble, "scaleX", 1f, .5f);
				scaleXAnimation.setRepeatCount(0);
				scaleXAnimation.setDuration(duration);
				
				ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(vgBubble, "scaleY", 1f, .5f);
				scaleYAnimation.setRepeatCount(0);
				scaleYAnimation.setDuration(duration);
				
				ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(vgBubble, "alpha", 1f, 0f);
				alphaAnimation.setRepeatCount(0);
				alphaAnimation.setDuration(duration);
				alphaAnimation.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation) { }
					
					@Override
					public void onAnimationRepeat(Animator animation) { }
					
					// The bubble is set to GONE only after the fade ends; Android also calls
					// onAnimationEnd after a cancel.
					@Override
					public void onAnimationEnd(Animator animation)
					{
						try
						{
							vgBubble.setVisibility(View.GONE);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					@Override
					public void onAnimationCancel(Animator animation) { }
				});
				
				scaleXAnimation.start();
				scaleYAnimation.start();
				alphaAnimation.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				vgBubble.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Opens the url_root string in whatever app handles ACTION_VIEW; when no app can, a toast is
	 * shown instead.
	 */
	private void visitWebpage()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_root)));
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), "No application can handle this request", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens the key's settings page through changePage, passing the device address.
	 */
	@Override
	protected void onPressPopupSettings(String deviceAddress)
	{
		super.onPressPopupSettings(deviceAddress);
		
		Bundle data = new Bundle();
		data.putString("device_address", deviceAddress);
		
		try
		{
			getMainActivity().getFragmentHelper().changePage(KeySettingsFragment.class, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPressPopupDelete(String deviceAddress)
	{
		super.onPressPopupDelete(deviceAddress);
		
		// Confirmation and deletion are done inside Assets.deleteKeyWithDialog. On onDeleted the
		// whole list is reloaded from the database, which can switch the page to empty.
		Assets.deleteKeyWithDialog(getActivity(), getGateManager(), deviceAddress, new Callback()
		{
			@Override
			public void onDeleted(String deviceAddress)
			{
				try
				{
					onReloadKeychain();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Looks up users this key is shared with, keyed by the address converted to a long; only
	 * whether a first row exists matters. Keys with shares go to KeySharesFragment; others go
	 * through replacePageWithHistorySetup with KeySharesFragment and InviteFragment.
	 */
	@Override
	protected void onPressPopupShare(String deviceAddress)
	{
		super.onPressPopupShare(deviceAddress);
		
		Bundle data = new Bundle();
		data.putString("device_address", deviceAddress);
		
		try
		{
			DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
			
			Cursor cursor = databaseHelper.getCursor("SELECT _users.*, _shared_keys._pin FROM _users, _shared_keys WHERE _shared_keys._user_id=_users._id AND _shared_keys._key_id=? ORDER BY _users._name ASC;",
				new String[]{String.valueOf(BleManager.getDeviceAddressLong(deviceAddress))});
			
			boolean alreadySharedSomeone = cursor.moveToFirst();
			// Cursor and helper are closed before any navigation. Any exception, including one
			// from the query, is printed and no page changes.
			cursor.close();
			databaseHelper.close();
			
			if (alreadySharedSomeone)
			{
				getMainActivity().getFragmentHelper().changePage(KeySharesFragment.class, data);
			}
			else
			{
				getMainActivity().getFragmentHelper().replacePageWithHistorySetup(
					KeySharesFragment.class, InviteFragment.class, data, KeySharesFragment.class);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same visible-row search as setState(String, int), but calls swipe on each matching
	 * slider instead of setting a state.
	 */
	@Override
	protected void onPressPopupOpen(String deviceAddress)
	{
		super.onPressPopupOpen(deviceAddress);
		
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		
		for (int position=first; position<=last; position++)
		{
			String address = keysAdapter.getItem(position);
			
			if (deviceAddress != null && deviceAddress.equalsIgnoreCase(address))
			{
				View view = recyclerView.getChildAt(position-first);
				
				if (view != null)
				{
					SlideToUnlock slidetounlock = (SlideToUnlock) view.findViewById(R.id.slidetounlock);
					slidetounlock.swipe();
				}
			}
		}
	}
	
	@Override
	protected void onPressPopupLocalOpen(String deviceAddress)
	{
		super.onPressPopupLocalOpen(deviceAddress);
		
		try
		{
			// Local open passes the device address to BonjourFragment through nextPage.
			Bundle data = new Bundle();
			data.putString("device_address", deviceAddress);
			getMainActivity().getFragmentHelper().nextPage(BonjourFragment.class, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Back is handed to the main activity's backHandle, and returning true reports the press
		// as consumed.
		getMainActivity().backHandle();
		return true;
	}
}
