/*
 * Uploads one log entry in the background. The static startActionLogUpload packs the key id,
 * serial number, timestamp, action code and the stored device id into an intent and starts the
 * service. onHandleIntent unpacks them on the worker thread when the action matches, and
 * handleActionLogUpload sends them through Assets.requestKumulos.
 */
package eu.syderio.keychain.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class LogUploadService extends IntentService {
    private static final String ACTION_LOG_UPLOAD = "action_log_upload";

    public LogUploadService() {
        super("LogUploadService");
    }


    public static void startActionLogUpload(Context context, String sharedKeyId, String serialNumber, long timestamp, int action) {
        Intent intent = new Intent(context, LogUploadService.class);
        intent.setAction(ACTION_LOG_UPLOAD);
        intent.putExtra("shared_key_id",sharedKeyId);
        intent.putExtra("serial_number",serialNumber);
        intent.putExtra("timestamp",timestamp);
        intent.putExtra("log_action",action);
        // The device id is read from preferences on the caller's side and travels to the service
        // as an extra.
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        String deviceId = preferenceHelper.getDeviceId();

        intent.putExtra("device_id",deviceId);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_LOG_UPLOAD.equals(action)) {
                String sharedKeyId = intent.getStringExtra("shared_key_id");
                String serialNumber = intent.getStringExtra("serial_number");
                // Missing extras default to 0 for the timestamp and -1 for the action code.
                long timestamp = intent.getLongExtra("timestamp",0);
                int logAction = intent.getIntExtra("log_action",-1);

                String deviceId = intent.getStringExtra("device_id");
                handleActionLogUpload(sharedKeyId, serialNumber, timestamp, logAction,deviceId);
            }
        }
    }

    private void handleActionLogUpload(String sharedKeyId,String serialNumber, long timestamp, int action, String deviceId) {

        // The checks run in order, so only the first missing value is warned about, and nothing is
        // sent in either case.
        if(sharedKeyId == null){
            L.logw(getClass(), "sharedKeyId is null");
        }else if(serialNumber == null){
            L.logw(getClass(), "serialNumber is null");
        }else {
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", serialNumber);
            params.put("expid", sharedKeyId);
            // The timestamp is taken as milliseconds and sent in whole seconds, truncating:
            // 1500000000999 becomes 1500000000.
            params.put("tstamp", String.valueOf(timestamp / 1000));
            params.put("action", String.valueOf(action));
            // Network and JSON failures are printed and dropped; nothing retries the upload.
            try {
                String data = Assets.requestKumulos("upload_log", deviceId, params);
                JSONObject json = new JSONObject(data);
                json.optInt("responseCode", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
