/*
 * Asks a gateway at a given IP and port for nearby devices, in the background.
 * startActionSearchGateway packs the MAC address, device id, IP and port into an intent and starts
 * the service. onHandleIntent unpacks them on the worker thread, and handleActionSearchGateway
 * calls Assets.getNearbyDevices and logs the reply.
 */
package eu.syderio.keychain.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import eu.syderio.general.Assets;
import eu.syderio.general.L;

import java.io.IOException;

import org.json.JSONException;

public class SearchGatewayIntentService extends IntentService {

    private static final String ACTION_SEARCH_GATEWAY = "action_search_gateway";


    public SearchGatewayIntentService() {
        super("SearchGatewayIntentService");
    }

    public static void startActionSearchGateway(Context context, String macAddress, String deviceID, String ipaddr, int port) {
        Intent intent = new Intent(context, SearchGatewayIntentService.class);
        intent.setAction(ACTION_SEARCH_GATEWAY);
        intent.putExtra("device_address",macAddress);
        intent.putExtra("deviceID",deviceID);
        intent.putExtra("ip",ipaddr);
        intent.putExtra("port",port);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_SEARCH_GATEWAY.equals(action)) {
                String macAddress = intent.getStringExtra("device_address");
                String ipaddr = intent.getStringExtra("ip");
                // The port defaults to 0 when the extra is absent.
                int port = intent.getIntExtra("port",0);
                String deviceID = intent.getStringExtra("deviceID");
                // IO and JSON failures are printed and swallowed, so the service simply finishes.
                try {
                    handleActionSearchGateway(macAddress, ipaddr, port, deviceID);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void handleActionSearchGateway(String macaddr, String ipaddr,int port, String deviceID) throws IOException, JSONException {

        // Only the IP and the port reach the request.
        String response = Assets.getNearbyDevices(ipaddr,port);

        // A null reply is logged as the text NULL instead of failing.
        L.log(getClass(),"response: %s",response != null ?  response : "NULL");

    }

}
