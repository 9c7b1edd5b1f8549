/*
 * Carries one key between its owner and a guest by way of the key server, in one of two modes
 * fixed when it is built. The export constructor reads one device's stored key from preferences.
 * exportOnline then uploads it as JSON, keeps the server's id in uid, builds the import link and
 * has the server send it. The import constructor only recovers uid from such a link, and
 * importOnline later fills the same fields from the server's copy on a worker thread. Every server
 * call carries the device id read from preferences. Failures surface as SharedKeyException codes,
 * or as a Bundle for the asynchronous import.
 */
package eu.syderio.keychain.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A key shared with a guest through the key server.
 * Export: built from a stored key and the guest; exportOnline uploads the key ("upload_key", the
 * server gives its id) and has the server send the guest the link ("send_key").
 * Import: built from the link keychain://import?content=... whose content is Base64 of
 * {"version":1,"expid":"..."}; importOnline fetches the key by its id ("get_key").
 */
public class SharedKey {
    /**
     * Highest link format this code reads: the import constructor rejects a link with a greater
     * version, while a missing version reads as 0 and is accepted.
     */
    public static final int VERSION = 1;

    /**
     * Set by the constructor, true for export and false for import; exportOnline refuses to run
     * when it is false.
     */
    private final boolean export;
    private final String deviceId;
    /**
     * Server id of the uploaded key. exportOnline sets it from the upload reply, and the import
     * constructor from the link's expid; importOnline sends it as the lookup id.
     */
    private String uid;
    private String deviceAddress;
    private String serialNumber;
    private String pinCodeHex;
    private String activateCode;
    private String keyName;
    private int accessType;
    private int modelNumberCode;
    private int iconIndex;
    /**
     * On export a colour computed by Assets.getColor from the stored percentage; on import the
     * number exactly as it was uploaded.
     */
    private int keyColor;
    private boolean singleUse;
    private long validUntilTs;
    private long time;
    private String from;
    private String to;
    /**
     * Set only by the export constructor, so it is null on an import instance and getUser returns
     * null there.
     */
    private User user;
    /**
     * Held for callers through the getter and setter only; nothing in this class reads or writes
     * it.
     */
    private String exportStatus;
    private SharedKeyException exportException;

    /**
     * Receives the outcome of importOnline on the main thread: either this key with the sender's
     * and receiver's names and the server's update date, or a Bundle holding error_code and
     * suberror_code.
     */
    public interface ImportCallback {
        void onImported(SharedKey sharedKey, String from, String to, String updateDate);

        void onImportFailed(Bundle args);
    }

    /**
     * Export: reads the stored key of deviceAddress.
     */
    public SharedKey(Context context, String deviceAddress, int accessType, boolean singleUse, long validUntilTs, User user) {
        // Every per-key value below is read under deviceAddress, and the name falls back to an
        // empty string when none is stored.
        PreferenceHelper helper = new PreferenceHelper(context);
        this.export = true;
        this.deviceId = helper.getDeviceId();
        this.deviceAddress = deviceAddress;
        this.accessType = accessType;
        this.singleUse = singleUse;
        this.validUntilTs = validUntilTs;
        this.user = user;
        serialNumber = helper.getSerialNumber(deviceAddress);
        pinCodeHex = helper.getPinCodeHex(deviceAddress);
        activateCode = helper.getActivateCode(deviceAddress);
        modelNumberCode = helper.getModelCode(deviceAddress);
        keyName = helper.getName(deviceAddress, "");
        iconIndex = helper.getIconId(deviceAddress);
        keyColor = Assets.getColor(helper.getColorPercentage(deviceAddress));
        time = System.currentTimeMillis();
        // from is the owner's own full name and to is the guest's name; both are packed into the
        // uploaded key and restored by readKey on the guest's side.
        from = helper.getMyFullName();
        to = user.getName();
    }

    /**
     * Import: reads the key's id from the link in the intent's data.
     */
    public SharedKey(Context context, Intent intent) throws SharedKeyException {
        // Only uid comes from the link; every other key field keeps its default until importOnline
        // succeeds.
        this.export = false;
        this.deviceId = new PreferenceHelper(context).getDeviceId();
        Uri data = intent.getData();
        if (data == null)
            throw new SharedKeyException(SharedKeyException.ERROR_NO_CONTENT);
        // getQueryParameter undoes the URL escaping that Uri.Builder applied on export, leaving
        // the Base64 text.
        String content = data.getQueryParameter("content");
        if (TextUtils.isEmpty(content))
            throw new SharedKeyException(SharedKeyException.ERROR_CONTENT_EMPTY);
        JSONObject message;
        try {
            // A failure in Base64 decoding, in JSON parsing or a missing expid all become
            // ERROR_DECODE_MESSAGE, carrying the cause's message.
            message = new JSONObject(Assets.baseDecode(content));
            uid = message.getString("expid");
        } catch (Exception e) {
            throw new SharedKeyException(SharedKeyException.ERROR_DECODE_MESSAGE, e.getMessage());
        }
        // The version is checked only after expid was read, so a link with no expid fails as a
        // decode error whatever its version. Example: version 2 with an expid throws
        // ERROR_HIGHER_VERSION, while a link with no version field gives 0 and passes.
        if (message.optInt("version", 0) > VERSION)
            throw new SharedKeyException(SharedKeyException.ERROR_HIGHER_VERSION);
    }

    /**
     * Uploads the key, then has the server send the link to the guest. Returns the link.
     */
    public String exportOnline() throws SharedKeyException {
        if (!export)
            throw new SharedKeyException(SharedKeyException.ERROR_CODE_ONLY_EXPORT_KEY_CAN_EXPORT);
        // The PIN is checked before any network call, so a key with no stored PIN is never
        // uploaded.
        if (TextUtils.isEmpty(pinCodeHex))
            throw new SharedKeyException(SharedKeyException.ERROR_NO_PIN);

        // The serial number reaches the server twice: as its own sn parameter and inside the key's
        // JSON string.
        HashMap<String, String> params = new HashMap<>();
        try {
            JSONObject key = new JSONObject();
            key.put("device_address", deviceAddress);
            key.put("serial_number", serialNumber);
            key.put("pin_hex", pinCodeHex);
            key.put("activate_code", activateCode);
            key.put("model_number_code", modelNumberCode);
            key.put("key_name", keyName);
            key.put("icon_index", iconIndex);
            key.put("key_color", keyColor);
            key.put("access_type", accessType);
            key.put("single_use", singleUse);
            key.put("valid_until", validUntilTs);
            key.put("time", time);
            key.put("from", from);
            key.put("to", to);
            params.put("sn", serialNumber);
            params.put("key", key.toString());
        } catch (JSONException e) {
            throw new SharedKeyException(SharedKeyException.ERROR_JSON_COMPRESS, e.getMessage());
        }
        // The upload's payload string is the key's id. An empty or absent payload stops the export
        // before any link exists.
        uid = request("upload_key", params, SharedKeyException.ERROR_RESPONSE_UPLOAD, SharedKeyException.ERROR_IO_UPLOAD, SharedKeyException.ERROR_JSON_UPLOAD);
        if (TextUtils.isEmpty(uid))
            throw new SharedKeyException(SharedKeyException.ERROR_UPLOAD_EXCEPTION);

        String link;
        try {
            JSONObject message = new JSONObject();
            // The link carries only the version and the id, never the key itself, so the guest has
            // to fetch the key from the server by that id.
            message.put("version", VERSION);
            message.put("expid", uid);
            link = new Uri.Builder().scheme("keychain").authority("import")
                    .appendQueryParameter("content", Assets.baseEncode(message.toString())).build().toString();
        } catch (Exception e) {
            throw new SharedKeyException(SharedKeyException.ERROR_JSON_COMPRESS, e.getMessage());
        }
        params = new HashMap<>();
        params.put("expid", uid);
        params.put("email", user.getEmail());
        params.put("name", user.getName());
        params.put("from", from);
        params.put("link", link);
        // Only the reply's responseCode matters here and its payload is ignored. A failure throws
        // even though the key is already uploaded and uid is already set.
        request("send_key", params, SharedKeyException.ERROR_RESPONSE_SEND, SharedKeyException.ERROR_IO_SEND, SharedKeyException.ERROR_JSON_SEND);
        return link;
    }

    /**
     * Calls a key server method and returns its payload.
     */
    private String request(String method, HashMap<String, String> params, String responseError, String ioError, String jsonError) throws SharedKeyException {
        // Outcomes: an IOException or a null response gives ioError, and text that does not parse
        // gives jsonError. A responseCode other than 1, including a missing one, gives
        // responseError with the server's responseMessage. A successful reply without a payload
        // returns null.
        String response;
        try {
            response = Assets.requestKumulos(method, deviceId, params);
        } catch (IOException e) {
            throw new SharedKeyException(ioError, e.getMessage());
        }
        if (response == null)
            throw new SharedKeyException(ioError);
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            throw new SharedKeyException(jsonError, e.getMessage());
        }
        if (json.optInt("responseCode", 0) != 1)
            throw new SharedKeyException(responseError, json.optString("responseMessage", null));
        return json.optString("payload", null);
    }

    /**
     * Fetches the key by its id on a worker thread; the callback runs on the main thread.
     */
    public void importOnline(final ImportCallback callback) {
        // The Handler is bound to the main looper rather than to the caller's thread, so the
        // callback runs on the main thread whichever thread called importOnline.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle error = null;
                String updateDate = null;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("expid", uid);
                    String response = Assets.requestKumulos("get_key", deviceId, params);
                    // A null or empty response becomes a null json, which maps to
                    // ERROR_GET_KEY_EMPTY rather than to a parse error.
                    JSONObject json = TextUtils.isEmpty(response) ? null : new JSONObject(response);
                    JSONArray payload = json != null ? json.optJSONArray("payload") : null;
                    // Error choice: no reply gives ERROR_GET_KEY_EMPTY. A responseCode other than
                    // 1, or a missing or empty payload array, gives ERROR_GET_KEY_ZERO with the
                    // server's message. A bad key string gives ERROR_FAILED_TO_LOAD_CONTENT. Any
                    // other exception, such as a reply that does not parse or a row without
                    // updated, gives ERROR_GET_KEY_EXCEPTION.
                    if (json == null) {
                        error = error(SharedKeyException.ERROR_GET_KEY_EMPTY, null);
                    } else if (json.optInt("responseCode", 0) != 1 || payload == null || payload.length() == 0) {
                        error = error(SharedKeyException.ERROR_GET_KEY_ZERO, json.optString("responseMessage", null));
                    } else {
                        // Only the first row of the payload is used; any further rows are ignored.
                        JSONObject row = payload.getJSONObject(0);
                        updateDate = row.getString("updated");
                        try {
                            // The key sits in the row as a JSON string, so it is parsed a second
                            // time. readKey may already have set some fields before it throws.
                            readKey(new JSONObject(row.getString("key")));
                        } catch (JSONException e) {
                            error = error(SharedKeyException.ERROR_FAILED_TO_LOAD_CONTENT, e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    error = error(SharedKeyException.ERROR_GET_KEY_EXCEPTION, e.getMessage());
                }

                // Copied into final locals so that the posted Runnable can capture them.
                final Bundle failure = error;
                final String date = updateDate;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // from and to are read here on the main thread, after readKey filled them
                        // on the worker thread.
                        if (failure == null)
                            callback.onImported(SharedKey.this, from, to, date);
                        else
                            callback.onImportFailed(failure);
                    }
                });
            }
        }).start();
    }

    /**
     * suberror_code may be null, as it is for an empty reply.
     */
    private static Bundle error(String errorCode, String subErrorCode) {
        Bundle args = new Bundle();
        args.putString("error_code", errorCode);
        args.putString("suberror_code", subErrorCode);
        return args;
    }

    /**
     * Uses the same field names that exportOnline writes. activate_code, from and to are optional
     * and default to empty strings; any other missing or mistyped field throws JSONException.
     */
    private void readKey(JSONObject key) throws JSONException {
        deviceAddress = key.getString("device_address");
        serialNumber = key.getString("serial_number");
        pinCodeHex = key.getString("pin_hex");
        activateCode = key.optString("activate_code", "");
        modelNumberCode = key.getInt("model_number_code");
        keyName = key.getString("key_name");
        iconIndex = key.getInt("icon_index");
        keyColor = key.getInt("key_color");
        accessType = key.getInt("access_type");
        singleUse = key.getBoolean("single_use");
        validUntilTs = key.getLong("valid_until");
        time = key.getLong("time");
        from = key.optString("from", "");
        to = key.optString("to", "");
    }

    public String getUid() {
        return uid;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public User getUser() {
        return user;
    }

    public String getPinCodeHex() {
        return pinCodeHex;
    }

    /**
     * The PIN as ASCII digits, or null when the PIN is not made of digits.
     */
    public String getPinCode() throws UnsupportedEncodingException {
        // pinCodeHex is kept and sent as hex text, so it is turned back into bytes before
        // Assets.getOldPinCode reads them.
        return Assets.getOldPinCode(GateManager.hexStringToByteArray(pinCodeHex));
    }

    public String getActivateCode() {
        return activateCode;
    }

    public int getModelNumberCode() {
        return modelNumberCode;
    }

    public String getKeyName() {
        return keyName;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public int getKeyColor() {
        return keyColor;
    }

    public boolean isSingleUse() {
        return singleUse;
    }

    public long getValidUntilTs() {
        return validUntilTs;
    }

    public long getTime() {
        return time;
    }

    public String getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(String exportStatus) {
        this.exportStatus = exportStatus;
    }

    public SharedKeyException getExportException() {
        return exportException;
    }

    public void setExportException(SharedKeyException exportException) {
        this.exportException = exportException;
    }
}
