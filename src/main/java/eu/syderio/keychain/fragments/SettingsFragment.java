/*
 * Shows the user's settings and saves each change to preferences straight away. The vibration and
 * sound rows pass taps to their toggles, and onCheckedChanged saves the new value. The name and
 * email rows open text input dialogs with a request code, and onActivityResult saves a non-empty
 * answer and shows it. The screen also shows the app version and builds a bug report e-mail.
 */
package eu.syderio.keychain.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.Locale;

/**
 * Handles both row taps and toggle changes; onViewStateRestored fills in the values and attaches
 * the toggle listeners.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Views
	 **/
	private ViewGroup vgVibration, vgMyName, vgMyEmail, vgAppVersion, vgBugReport, vgSound;
	private ToggleButton tbVibration, tbSound;
	private TextView tvMyName, tvMyEmail, tvAppVersion;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);

		vgVibration = (ViewGroup)Assets.findViewById(view, R.id.vgVibration);
		tbVibration = (ToggleButton)Assets.findViewById(view, R.id.tbVibration);

		vgSound = (ViewGroup)Assets.findViewById(view, R.id.vgSound);
		tbSound = (ToggleButton)Assets.findViewById(view, R.id.tbSound);

		vgMyName = (ViewGroup)Assets.findViewById(view, R.id.vgMyName);
		tvMyName = (TextView)Assets.findViewById(view, R.id.tvMyName);

		vgMyEmail = (ViewGroup)Assets.findViewById(view, R.id.vgMyEmail);
		tvMyEmail = (TextView)Assets.findViewById(view, R.id.tvMyEmail);

		vgAppVersion = (ViewGroup)Assets.findViewById(view, R.id.vgAppVersion);
		tvAppVersion = (TextView)Assets.findViewById(view, R.id.tvAppVersion);

		vgBugReport = (ViewGroup)Assets.findViewById(view, R.id.vgBugReport);

		// vgAppVersion is left out here, so the version row shows text but does not react to taps.
		Assets.setOnClickListener(this, vgVibration, vgSound, vgMyName, vgMyEmail, vgBugReport);

		return view;
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Runs after super, so the stored preferences replace any widget state the framework has
		// just restored.
		PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
		String myFullName = preferenceHelper.getMyFullName();
		String myEmailAddress = preferenceHelper.getMyEmailAddress();
		boolean vibrationEnabled = preferenceHelper.getVibration();
		boolean soundEnabled = preferenceHelper.getSound();
		String version;

		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

			String debugInfo = "";
			// Produces versionName followed by versionCode and the debugInfo suffix in
			// parentheses.
			version = String.format("%s (%d%s)", pInfo.versionName, pInfo.versionCode, debugInfo);
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package entry shows this fixed text instead of a version.
			version = "NULL";
		}

		/** populate **/
		tbVibration.setChecked(vibrationEnabled);
		tbSound.setChecked(soundEnabled);
		tvMyName.setText(myFullName);
		tvMyEmail.setText(myEmailAddress);
		tvAppVersion.setText(version);

		/** listeners **/
		tbVibration.setOnCheckedChangeListener(this);
		tbSound.setOnCheckedChangeListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled dialog, leave both the shown value and
		// the stored value as they were.
		switch(requestCode) {

			/** name input **/
			case Assets.RC_NAME_INPUT:

				if(resultCode == Activity.RESULT_OK) {
					Bundle bundle = Assets.getExtra(data);
					// A missing value defaults to null, and TextUtils.isEmpty treats null and ""
					// alike, so either one shows the error toast and keeps the old name.
					String nicknameInput = Assets.getString(bundle, "string_value", null);

					if(!TextUtils.isEmpty(nicknameInput)) {
						tvMyName.setText(nicknameInput);
						PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
						preferenceHelper.setMyFullName(nicknameInput);
					}
					else {
						Toast.makeText(getActivity(), R.string.error_fill_name, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			/** e-mail address input **/
			case Assets.RC_EMAIL_INPUT:

				if(resultCode == Activity.RESULT_OK) {
					Bundle bundle = Assets.getExtra(data);
					String eMailAddressInput = Assets.getString(bundle, "string_value", null);

					if(!TextUtils.isEmpty(eMailAddressInput)) {
						tvMyEmail.setText(eMailAddressInput);
						PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
						preferenceHelper.setMyEmailAddress(eMailAddressInput);
					}
					else {
						Toast.makeText(getActivity(), R.string.error_email_cant_be_empty, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {

			case R.id.vgVibration:
				// toggle changes the checked state, which fires onCheckedChanged and saves the new
				// value.
				tbVibration.toggle();
				break;

			case R.id.vgSound:
				tbSound.toggle();
				break;

			case R.id.vgMyName:
				// The stored value is read fresh here to prefill the dialog, rather than taken
				// from the shown text.
				PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
				String myFullName = preferenceHelper.getMyFullName();

				showNameTextInputDialog(myFullName);
				break;

			case R.id.vgMyEmail:
				PreferenceHelper preferenceHelper1 = new PreferenceHelper(getActivity());
				String myEmailAddress = preferenceHelper1.getMyEmailAddress();

				showEmailTextInputDialog(myEmailAddress);
				break;

			case R.id.vgBugReport:

				// Joins the OS release string and the SDK level with a slash; it is passed with
				// language and OS into the report message template.
				String device = String.format("%s/%d", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
				String language = Locale.getDefault().getLanguage();
				String os = "Android";

				String email_message = getResources().getString(R.string.report_email_message, device, language, os);

				Intent i = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle e-mail; if none
				// can take it, the catch shows a toast.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.report_email_address)});
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_email_subject));
				i.putExtra(Intent.EXTRA_TEXT, email_message);
				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
				}
				catch(ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "There are no e-mail clients installed.", Toast.LENGTH_SHORT).show();
				}
				break;

		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
		// Each change is written at once, by button id; any id other than the two toggles is
		// ignored.
		PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
		switch(compoundButton.getId()) {

			case R.id.tbVibration:

				preferenceHelper.setVibration(b);
				break;

			case R.id.tbSound:

				preferenceHelper.setSound(b);
				break;

		}
	}

	/**
	 * The request code and tag passed here are how onActivityResult tells the name result apart
	 * from the email result.
	 */
	private void showNameTextInputDialog(String value) {
		showTextInputDialog(getString(R.string.hint_Your_full_name), value, Assets.RC_NAME_INPUT, "name_input");
	}

	private void showEmailTextInputDialog(String value) {
		showTextInputDialog(getString(R.string.hint_Your_email_address), value, Assets.RC_EMAIL_INPUT, "email_input");
	}
}
