/*
 * Base class for activities. It gives them the App and a fresh PreferenceHelper on each call. It
 * turns the results of three permission requests into local broadcasts with a "granted" boolean,
 * so other components learn the outcome without holding a reference to the activity.
 */
package eu.syderio.keychain;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import eu.syderio.general.Assets;
import eu.syderio.keychain.helpers.PreferenceHelper;

public class BaseActivity extends AppCompatActivity {

	public BaseActivity() {
		
	}
	/**
	 * Casts the activity's Application to App.
	 */
	public App getApp() {
		return (App) getApplication();
	}
	public PreferenceHelper getPreferenceHelper() {
		return new PreferenceHelper(BaseActivity.this);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		// grantResults is empty when the request was interrupted
		switch (requestCode) {
		case Assets.RC_REQUEST_CAMERA_PERMISSION:
			sendLocalBroadcast("com.iblue.keychain.action_camera_permission_added",
					grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			break;
		case Assets.RC_REQUEST_LOCATION_PERMISSION:
			sendLocalBroadcast("com.iblue.keychain.action_location_permission_added",
					grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			break;
		case Assets.RC_REQUEST_READ_CONTACTS_PERMISSION:
			sendLocalBroadcast("com.iblue.keychain.action_read_contacts_permission_added",
					grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			break;
		}
	}
	/**
	 * LocalBroadcastManager delivers within this process only; request codes not listed above send
	 * nothing.
	 */
	private void sendLocalBroadcast(String action, boolean granted) {
		Intent i = new Intent(action);
		i.putExtra("granted", granted);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
}
