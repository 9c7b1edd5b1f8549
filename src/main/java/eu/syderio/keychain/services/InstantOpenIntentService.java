/*
 * Runs an instant open of one gate on the IntentService worker thread. onHandleIntent reads the
 * widget id and the device address from the intent, and handle passes the address to the
 * application's gate manager, printing any GateManagerException.
 */
package eu.syderio.keychain.services;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import eu.syderio.gate.GateManagerException;
import eu.syderio.general.L;
import eu.syderio.keychain.App;

public class InstantOpenIntentService extends IntentService {
    public InstantOpenIntentService() {
        super("FastOpenIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The widget id defaults to 0 when the extra is absent; it is only logged.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        String deviceAddress= intent.getStringExtra("device_address");
        handle( appWidgetId, deviceAddress);
    }

    private void handle(int appWidgetId, String deviceAddress){

        L.log(getClass(),"handle appWidgetId: %d, deviceAddress: %s",appWidgetId,deviceAddress);
        try {
            getApp().getGateManager().instantOpen(deviceAddress);
        } catch (GateManagerException e) {
            e.printStackTrace();
        }
    }

    protected App getApp() {
        // A ClassCastException follows if the manifest's application class is not App.
        return (App) getApplication();
    }
}
