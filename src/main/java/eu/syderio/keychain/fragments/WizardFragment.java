/*
 * Lets the user name a newly connected device and choose its icon and colour before it is stored.
 * Device name, model code and serial number come from the arguments or saved state, and the name
 * field is prefilled from the device connection when it reports one. Saving, from the menu or the
 * keyboard's editor action, writes the name to the device, disconnects, and stores the device in
 * preferences and the database. It then navigates with the fragment helper, adding
 * MeManualFragment when the user's full name or email is missing. Back asks for confirmation, then
 * disconnects and returns to the keychain.
 */
package eu.syderio.keychain.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;

public class WizardFragment extends BaseFragment implements TextView.OnEditorActionListener,View.OnClickListener, TextWatcher {


    private TextInputLayout tilName;
    private String deviceName;
    private int modelNumberCode;
    private String serialNumber;
    private ViewGroup vgKeyLogoPanel;
    private ImageView ivKeyLogoIcon;
    private AppCompatEditText etName;
    /**
     * Number of the drawable named icon_<iconId>; 9 unless restored or picked.
     */
    private int iconId;
    /**
     * Passed to Assets.getColor to tint the logo background; 0 unless restored or picked.
     */
    private float colorPercentage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values come through Assets.getString/getInt from the arguments and saved state, with
        // null or 0 as the fallback; onSaveInstanceState writes the same keys back.
        deviceName= Assets.getString(getArguments(),savedInstanceState,"device_name",null);
        modelNumberCode= Assets.getInt(getArguments(),savedInstanceState,"model_number_code",0);
        serialNumber= Assets.getString(getArguments(),savedInstanceState,"serial_number",null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.wizard, container, false);
        etName=(AppCompatEditText)view.findViewById(R.id.etName);
        tilName=(TextInputLayout)view.findViewById(R.id.tilName);
        vgKeyLogoPanel=(ViewGroup)view.findViewById(R.id.vgKeyLogoPanel);
        ivKeyLogoIcon=(ImageView)view.findViewById(R.id.ivKeyLogoIcon);

        etName.setOnEditorActionListener(this);
        etName.addTextChangedListener(this);
        Assets.setOnClickListener(this,vgKeyLogoPanel);


        try{
            // Prefills the field with what the connection for deviceAddress holds under name; an
            // empty or missing value leaves it blank, and any failure is printed and ignored.
            String name=getGateManager().getBleSocket(deviceAddress).getString("name",null);
            if (!TextUtils.isEmpty(name)){
                etName.setText(name);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }





    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


        // Only saved state is consulted here, so a fresh view starts with icon 9 and colour 0
        // before fillKeyView paints them.
        iconId = Assets.getInt(savedInstanceState,"icon_id",generateIconId());
        colorPercentage = Assets.getFloat(savedInstanceState,"color_percentage",generateColorPercentage());

        fillKeyView();


    }

    /**
     * This fragment needs a keyboard
      */
    @Override
    public void onStart() {
        super.onStart();
        try{
            // Forced visible here and reset to hidden in onStop; the focus request is posted so it
            // runs once the view is in the window.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            etName.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    etName.requestFocus();
                    inputMethodManager.showSoftInput(etName, 0);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // The picker's icon and colour are applied only on RESULT_OK; a missing extra falls
            // back to the defaults, and any other result keeps the current choice.
            case Assets.RC_ICON_PICKER:
                if (resultCode== Activity.RESULT_OK){
                    Bundle extras=Assets.getExtra(data);
                    int iconId=Assets.getInt(extras,"icon_id",generateIconId());
                    float colorPercentage=Assets.getFloat(extras,"color_percentage",generateColorPercentage());
                    this.iconId=iconId;
                    this.colorPercentage=colorPercentage;
                    fillKeyView();
                }
                break;
        }
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // device_name is skipped when null, while serial_number is written even when null.
        if (deviceName!=null)outState.putString("device_name", deviceName);
        outState.putInt("model_number_code", modelNumberCode);
        outState.putString("serial_number", serialNumber);
        outState.putInt("icon_id", iconId);
        outState.putFloat("color_percentage", colorPercentage);

    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            // Hides the keyboard raised in onStart before the fragment leaves the screen.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.menu_save,menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the save item whether or not saving succeeded; other items go to the
        // default handling.
        boolean wasAction=true;
        switch (item.getItemId()){
            case R.id.action_save:
                save();
                break;
            default:
                wasAction=super.onOptionsItemSelected(item);
                break;

        }
        return wasAction;
    }



    @Override
    public boolean onBackPressed() {
        // The dialog is shown and true returned at once, so back never leaves directly; only Yes
        // navigates, and Cancel just closes the dialog.
        new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle)
                .setMessage(R.string.message_intercept_process_desc)
                .setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disconnect and navigation sit in separate try blocks, so a failed
                        // disconnect still leads back to the keychain.
                        try {
                            getGateManager().disconnect(deviceAddress);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try{
                            Bundle args = new Bundle();
                            args.putString("device_address", deviceAddress);
                            getMainActivity().getFragmentHelper().clearPage(KeychainFragment.class, args);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_Cancel, null)
                .show();

        return true;
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action from the name field, such as Done, triggers save(); returning false
        // leaves the event to the default handling as well.
        switch (v.getId()) {
            case R.id.etName:
                save();
                break;
            default:
                break;
        }
        return false;
    }

    private void fillKeyView(){
        // The cast needs the icon view's background to be a GradientDrawable, otherwise it throws
        // ClassCastException.
        GradientDrawable bgShape=(GradientDrawable)ivKeyLogoIcon.getBackground();
        bgShape.setColor(Assets.getColor(colorPercentage));
        // The drawable is found by name: iconId 9 looks up icon_9 in this package, and an unknown
        // name gives id 0.
        int resId = getResources().getIdentifier("icon_"+String.valueOf(iconId), "drawable",getActivity().getPackageName());
        ivKeyLogoIcon.setImageResource(resId);
        ivKeyLogoIcon.invalidate();
    }

    /**
     * The int result is widened to the float colorPercentage; it is always 0.
     */
    private int generateColorPercentage(){
        int logoColorNumber=0;
        return logoColorNumber;
    }

    private int generateColor(){
        return -9992552;
    }
    /**
     * Default icon number, always 9.
     */
    private int generateIconId(){
        return 9;
    }

    /**
     * A name of length 0 only shows an error, which onTextChanged clears on the next edit; a name
     * of spaces counts as non-empty.
     */
    private void save(){
        String name=etName.getText().toString();
        if (TextUtils.isEmpty(name)==false){
            // Renaming and disconnecting share one try block: if setName throws, disconnect is
            // skipped, but the local save below still runs.
            try{
                getGateManager().setName(deviceAddress,name);
                getGateManager().disconnect(deviceAddress);
            }catch (Exception e){
                e.printStackTrace();
            }

            PreferenceHelper preferenceHelper=new PreferenceHelper(getActivity());

            // Preferences get the name, icon, colour, model code and serial number keyed by
            // address; the database gets address and serial.
            preferenceHelper.saveDevice(deviceAddress, name, iconId, colorPercentage);
            preferenceHelper.setModelCode(deviceAddress,modelNumberCode);
            preferenceHelper.setSerialNumber(deviceAddress,serialNumber);

            DatabaseHelper databaseHelper=new DatabaseHelper(getActivity());
            databaseHelper.addDevice(deviceAddress, serialNumber);
            databaseHelper.close();

            String myFullName=preferenceHelper.getMyFullName();
            String myEmailAddress=preferenceHelper.getMyEmailAddress();


            Bundle args=new Bundle();
            args.putString("device_address", deviceAddress);
            Toast.makeText(getActivity(), R.string.toast_Device_saved,Toast.LENGTH_SHORT).show();


try{
    // Both the full name and the email must be non-empty for a plain clearPage; otherwise
    // MeManualFragment is passed to the fragment helper as well.
    if (TextUtils.isEmpty(myFullName)==false && TextUtils.isEmpty(myEmailAddress)==false ){
        getMainActivity().getFragmentHelper().clearPage(KeychainFragment.class, args);
    }else {
        getMainActivity().getFragmentHelper().replacePageWithHistorySetup(KeychainFragment.class,MeManualFragment.class,args);
    }
}catch (Exception e){
    e.printStackTrace();
}
        }else{
            tilName.setError(getString(R.string.error_fill_name));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.vgKeyLogoPanel:
                showIconPickerDialog(iconId,colorPercentage);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit removes the error that save() shows for an empty name.
        tilName.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
