/*
 * Draws home-screen widgets. Each shows one device address on a background that reflects that
 * device's connection state, and a tap starts an instant open for it. updateAppWidget looks up the
 * address stored for a widget id and pushes the views built by getRemoteViews. The three-argument
 * form adds the tap intent, and the two-argument form sets the text and the background. onUpdate
 * redraws every widget, onAppWidgetOptionsChanged redraws with a width-dependent text size, and
 * onDeleted drops the deleted ids through the preference helper.
 */
package eu.syderio.keychain.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import eu.syderio.general.L;
import eu.syderio.keychain.App;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.services.InstantOpenIntentService;

/**
 * Implementation of App Widget functionality.
 */
public class SingleKeyWidget extends AppWidgetProvider {

    /**
     * Package-visible so the configure activity can draw a widget right after storing its address.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {

        String deviceAddress = new PreferenceHelper(context).getDeviceAddress(appWidgetId);
        L.log(SingleKeyWidget.class,"updateAppWidget appWidgetId:%d, deviceAddress: %s",appWidgetId,deviceAddress);
        appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, deviceAddress, appWidgetId));
    }

    /**
     * The views of {@link #getRemoteViews(Context, String)} with the tap that starts an instant
     * open for this widget's device; every full update of a widget needs it.
     */
    public static RemoteViews getRemoteViews(Context context, String deviceAddress, int appWidgetId) {
        RemoteViews views = getRemoteViews(context,deviceAddress);

        // Tapping the widget starts the instant-open service for this widget's device.
        Intent intent = new Intent(context, InstantOpenIntentService.class);

        // A distinct action per widget keeps the pending intents apart.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        intent.putExtra("device_address",deviceAddress);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for the same
        // widget, so a changed address replaces the old one. Request code 0 is shared by every
        // widget.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        return views;
    }



    public static  RemoteViews getRemoteViews(Context context, String deviceAddress) {
        // Construct the RemoteViews object

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout._single_key_widget);
        views.setTextViewText(R.id.appwidget_text, deviceAddress);
        // The state comes from the App singleton's gate manager, keyed by the same address that is
        // shown as text.
        final int state = App.getInstance().getGateManager().getConnectionStateForView(deviceAddress);
        int resId;
        // Background reflects the connection state: disconnected closed, connecting opening,
        // connected open, disconnecting closing.
        switch (state){
            case BluetoothGatt.STATE_DISCONNECTED:
                resId = R.drawable.widget_bg_close;
                break;
            case BluetoothGatt.STATE_CONNECTING:
                resId = R.drawable.widget_bg_opening;
                break;
            case BluetoothGatt.STATE_CONNECTED:
                resId = R.drawable.widget_bg_open;
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                resId =  R.drawable.widget_bg_closing;
                break;
            // Any unexpected state value falls back to the closed background.
            default:
                resId =  R.drawable.widget_bg_close;
        }

        // The background is set by invoking setBackgroundResource by name on the root view inside
        // the host.
        views.setInt(R.id.widget_root, "setBackgroundResource", resId);
        return views;
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        L.log(getClass(),"onUpdate");
        // Each id is redrawn on its own with its own stored address.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Only the minimum width decides the text size; the other three values are only logged.
        int minwidth_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxwidth_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minheight_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxheight_dp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        L.log(getClass(),"onAppWidgetOptionsChanged minwidth_dp: %d, maxwidth_dp: %d, minheight_dp: %d, maxheight_dp: %d",minwidth_dp,maxwidth_dp,minheight_dp,maxheight_dp);
        int textSizeDp ;
        // Up to 72 dp minimum width gives 12, anything wider gives 24; e.g. 110 - 32 = 78 > 40,
        // so 24.
        if(minwidth_dp - 32 <= 40){
            textSizeDp = 12;
        }else{
            textSizeDp = 24;
        }
        String deviceAddress = new PreferenceHelper(context).getDeviceAddress(appWidgetId);
        // The full views are rebuilt, tap intent included, because updateAppWidget replaces the
        // widget's whole layout. The text size lasts only until a later updateAppWidget redraws
        // without it.
        RemoteViews views = getRemoteViews(context, deviceAddress, appWidgetId);
        views.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP,textSizeDp);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for(int appWidgetId: appWidgetIds) {
            // Only the ids in the array are removed; other widgets keep their stored addresses.
            PreferenceHelper helper = new PreferenceHelper(context);
            helper.removeAppWidgetId(appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegating keeps AppWidgetProvider's dispatch to onUpdate, onDeleted and the options
        // callback.
        super.onReceive(context, intent);
    }
}
