/*
 * Broadcast receiver whose onReceive only writes a log entry; it reads nothing from the intent and
 * starts no other work.
 */
package eu.syderio.blelayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.syderio.general.L;

public class BootCompletedReceiver extends BroadcastReceiver {

    public BootCompletedReceiver() {
        super();
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        L.log(getClass(), "onReceive");
    }

}
