package eu.syderio.keychain.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import eu.syderio.keychain.BaseActivity;
import eu.syderio.keychain.R;
import eu.syderio.keychain.adapters.SimpleKeysAdapter;
import eu.syderio.keychain.helpers.DatabaseHelper;

import java.util.List;

/**
 * The configuration screen for the {@link SingleKeyWidget SingleKeyWidget} AppWidget.
 */
public class SingleKeyWidgetConfigureActivity extends BaseActivity {

    /**
     * Stays INVALID until onCreate reads the id from the launching intent, and onCreate finishes
     * if it is still INVALID.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Spinner spinner;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = SingleKeyWidgetConfigureActivity.this;

            // The string form of the spinner item is used as the device address. With no devices
            // listed nothing is selected, and there is nothing to add.
            if (spinner.getSelectedItem() == null) {
                return;
            }
            String deviceAddress = spinner.getSelectedItem().toString();

            // Must be stored before updateAppWidget, which reads the address back from preferences
            // by widget id.
            getPreferenceHelper().addAppWidgetId(deviceAddress,mAppWidgetId);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            SingleKeyWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);


            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        List<String> deviceAddressList = dbHelper.getDeviceList();
        dbHelper.close();

        setContentView(R.layout._single_key_widget_configure);
        spinner = (Spinner) findViewById(R.id.spinner);

        SimpleKeysAdapter simpleDeviceAdapter = new SimpleKeysAdapter(this,deviceAddressList);
        spinner.setAdapter(simpleDeviceAdapter);

        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to INVALID when the extras lack the widget id.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is still RESULT_CANCELED here, so the host drops the placement.
            finish();
        }
    }




}
