/*
 * Handles any broadcast it receives by logging the action and having the application singleton
 * start its background search. Any exception is caught and printed, so none escapes onReceive.
 */
package eu.syderio.keychain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.syderio.general.L;
import eu.syderio.keychain.App;

public class UniversalBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            L.logw(getClass(),"onReceive action: %s", intent != null ? intent.getAction() != null ? intent.getAction() : "null" : "intent null");

            App app = App.getInstance();
            app.startSearchInBackground();
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
