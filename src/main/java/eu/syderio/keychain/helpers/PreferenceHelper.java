/*
 * Stores settings for each device in the private preferences file "device", building each key by
 * appending the device address to a property prefix, so the name of device AA:BB sits under
 * "nameAA:BB". Widget bookkeeping keeps a two-way mapping: a set of widget ids under the widget
 * prefix plus the address, and an address under the widget prefix plus the widget id. The add and
 * remove methods change both sides in one editor apply. The saveDevice overloads and updateDevice
 * copy the fields of a shared key or a legacy key into these entries, and removeAllProperties
 * clears the per-device entries it lists. Values for the whole app, such as the device id, the
 * user's name and email, sound, vibration and the walkthrough flag, use fixed keys with no
 * address.
 */
package eu.syderio.keychain.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.ibluelibrary.helpers.BasePreferenceHelper;
import eu.syderio.keychain.legacy.Key;
import eu.syderio.keychain.models.SharedKey;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Single values go through the put, get and remove helpers inherited from BasePreferenceHelper;
 * edit() is used where several entries must change in one commit.
 */
public class PreferenceHelper extends BasePreferenceHelper {

    /**
     * Each prefix is joined directly to a device address to form that device's key, for example
     * SERIAL_NUMBER plus "AA:BB" gives "serial_numberAA:BB".
     */
    private static final String DEVICE_MODE = "device_mode";
    private static final String NOTIFICATION_MODE = "notification_mode";
    private static final String SERIAL_NUMBER = "serial_number";
    private static final String ICON_ID = "icon_id";
    private static final String COLOR = "color";
    private static final String PIN_CODE = "pin_code";
    private static final String ACTIVATE_CODE = "activate_code";
    private static final String NAME = "name";
    private static final String ACCESS_TYPE = "access_type";
    private static final String FIRMWARE_REVISION_CODE = "firmware_revision_code";
    private static final String MODEL_CODE = "model_code";
    private static final String LAST_UPDATE = "last_update";
    private static final String RECEIVER = "receiver";
    private static final String SENDER = "sender";
    private static final String SINGLE_USE = "single_use";
    private static final String EXPIRATION_DATE = "expiration_date";
    private static final String EXPIRE = "expire";
    private static final String SINGLE_KEY_WIDGET = "single_key_widget";
    private static final String NOTIFICATION = "notification";
    private static final String VIBRATION = "vibration";
    private static final String SOUND = "sound";
    /**
     * Used on its own as a key for the whole app, not as a per-device prefix.
     */
    public static final String WALKTHROUGH_SKIPPED = "walkthrough_skipped";

    /**
     * FIRST_USE serves both as a key for the whole app on its own and as a per-device prefix with
     * the address appended.
     */
    private static final String EXPIRED_NOW = "expired_now";
    private static final String FIRST_USE = "first_use";

    public PreferenceHelper(Context context) {
        // Every key in this class lives in the preferences file "device", opened in private mode
        // by the base constructor.
        super(context, "device", Context.MODE_PRIVATE);
    }

    /**
     * Records the widget in both directions so that lookups work from the widget id and from the
     * device address.
     */
    public void addAppWidgetId(String deviceAddress, int appWidgetId) {
        L.log(getClass(), "addAppWidgetId deviceAddress: %s, appWidgetId: %d", deviceAddress, appWidgetId);

        Set<String> appWidgetIds = getStringSet(SINGLE_KEY_WIDGET + deviceAddress, new HashSet<String>());
        SharedPreferences.Editor edit = edit();
        // The reverse entry is written on every call, so adding a known id again to another
        // address repoints that widget.
        edit.putString(SINGLE_KEY_WIDGET + appWidgetId, deviceAddress);
        // The id set is only written back when the id is new, so a duplicate add leaves the set
        // unchanged.
        if (!appWidgetIds.contains(String.valueOf(appWidgetId))) {
            appWidgetIds.add(String.valueOf(appWidgetId));
            edit.putStringSet(SINGLE_KEY_WIDGET + deviceAddress, appWidgetIds);
        }
        // Both entries are applied together, asynchronously, by one editor.
        edit.apply();
    }

    private SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * Returns null when no address has been stored for the widget id.
     */
    public String getDeviceAddress(int appWidgetId) {
        String deviceAddress = getString(SINGLE_KEY_WIDGET + appWidgetId, null);

        L.log(getClass(), "loadDeviceAddress appWidgetId: %d, deviceAddress: %s", appWidgetId, deviceAddress);
        return deviceAddress;
    }

    /**
     * Returns an empty array for an unknown address; the order of the ids follows the iteration
     * order of the set, not the order in which they were added.
     */
    public Integer[] getAppWidgetIds(String deviceAddress) {
        Set<String> appWidgetIds = getStringSet(SINGLE_KEY_WIDGET + deviceAddress, new HashSet<String>());
        L.log(getClass(), "getAppWidgetIds deviceAddress: %s, appWidgetIds: %s",
                deviceAddress, TextUtils.join(",", appWidgetIds));

        List<Integer> ints = new ArrayList<Integer>();
        for(String appWidgetId : appWidgetIds) {
            try {
                // An entry that does not parse as an integer has its stack trace printed and is
                // skipped rather than aborting the whole conversion.
                ints.add(Integer.parseInt(appWidgetId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ints.toArray(new Integer[ints.size()]);
    }

    /**
     * Looks up the owning address first, because the id set to edit is keyed by that address.
     */
    public void removeAppWidgetId(int appWidgetId) {
        String deviceAddress = getDeviceAddress(appWidgetId);

        SharedPreferences.Editor edit = prefs.edit();
        // If the widget id is unknown, deviceAddress is null, and Java string concatenation then
        // targets the key "single_key_widgetnull".
        Set<String> appWidgetIds = getStringSet(SINGLE_KEY_WIDGET + deviceAddress, new HashSet<String>());
        appWidgetIds.remove(String.valueOf(appWidgetId));
        // When the last id is removed, the key is deleted instead of storing an empty set.
        if(appWidgetIds.size() <= 0)
            edit.remove(SINGLE_KEY_WIDGET + deviceAddress);
        else
            edit.putStringSet(SINGLE_KEY_WIDGET + deviceAddress, appWidgetIds);
        // The reverse entry is removed whether or not the id was in the set.
        edit.remove(SINGLE_KEY_WIDGET + appWidgetId);
        edit.apply();
    }

    public void setIcon(String deviceAddress, int icon_id) {
        putInt(ICON_ID + deviceAddress, icon_id);
    }

    public void setColorPercentage(String deviceAddress, float color_percentage) {
        putFloat(COLOR + deviceAddress, color_percentage);
    }

    public void setName(String deviceAddress, String name) {
        putString(NAME + deviceAddress, name);
    }

    public void setAccessType(String deviceAddress, int accessType) {
        putInt(ACCESS_TYPE + deviceAddress, accessType);
    }

    public void setFirmwareRevisionCode(String deviceAddress, int firmwareRevisionCode) {
        putInt(FIRMWARE_REVISION_CODE + deviceAddress, firmwareRevisionCode);
    }

    public void setModelCode(String deviceAddress, int modelCode) {
        putInt(MODEL_CODE + deviceAddress, modelCode);
    }

    public void setPinCodeHex(String deviceAddress, String pinCode) {
        putString(PIN_CODE + deviceAddress, pinCode);
    }

    public void setActivateCode(String deviceAddress, String activateCode) {
        // A null or empty code is ignored, so a key that carries no activate code keeps the one
        // already stored.
        if (!TextUtils.isEmpty(activateCode))
            putString(ACTIVATE_CODE + deviceAddress, activateCode);
    }

    public int getIconId(String deviceAddress) {
        // Icon 9 is the default when none is stored, the same value the legacy saveDevice writes.
        return getInt(ICON_ID + deviceAddress, 9);
    }

    public float getColorPercentage(String deviceAddress) {
        return getFloat(COLOR + deviceAddress, 0);
    }

    /**
     * The caller's failback is returned when no name has been stored.
     */
    public String getName(String deviceAddress, String failback) {
        return getString(NAME + deviceAddress, failback);
    }

    public int getAccessType(String deviceAddress) {
        return getInt(ACCESS_TYPE + deviceAddress, 0);
    }

    public int getFirmwareRevisionCode(String deviceAddress) {
        return getInt(FIRMWARE_REVISION_CODE + deviceAddress, 0);
    }

    public int getModelCode(String deviceAddress, int failback) {
        return getInt(MODEL_CODE + deviceAddress, failback);
    }

    public int getModelCode(String deviceAddress) {
        // -1 signals that no model code is stored.
        return getModelCode(deviceAddress, -1);
    }

    public String getPinCodeHex(String deviceAddress) {
        // Returns an empty string when no PIN is stored, so callers such as getPinHash never get
        // null.
        return getString(PIN_CODE + deviceAddress, "");
    }

    /**
     * Converts the stored hex string back to raw bytes with GateManager, the reverse of
     * setPinCodeArray.
     */
    public byte[] getPinCodeArray(String deviceAddress) {
        String hex = getPinCodeHex(deviceAddress);
        byte[] pinbytes = GateManager.hexStringToByteArray(hex);

        L.logw(Assets.class, "get pin");
        return pinbytes;
    }

    /**
     * Stores a text PIN in the same hex form as the other setters, for example "12" becomes the
     * bytes 0x31 and 0x32 and then a four-character hex string.
     */
    public void setPinCodeAscii(String deviceAddress, String pinCode) throws UnsupportedEncodingException {
        byte[] pinbytes = pinCode.getBytes("UTF-8");
        String hex = BleManager.bytesToHex(pinbytes);
        setPinCodeHex(deviceAddress, hex);
    }

    /**
     * Hex-encodes raw PIN bytes with BleManager so they can be read back with getPinCodeArray.
     */
    public void setPinCodeArray(String deviceAddress, byte[] pinCode) {
        L.logw(Assets.class, "set pin");
        String hex = BleManager.bytesToHex(pinCode);
        setPinCodeHex(deviceAddress, hex);
    }

    public String getActivateCode(String deviceAddress) {
        return getString(ACTIVATE_CODE + deviceAddress, "");
    }

    public void removeIcon(String deviceAddress) {
        remove(ICON_ID + deviceAddress);
    }

    public void removeColorPercentage(String deviceAddress) {
        remove(COLOR + deviceAddress);
    }

    public void removeName(String deviceAddress) {
        remove(NAME + deviceAddress);
    }

    public void removeAccessType(String deviceAddress) {
        remove(ACCESS_TYPE + deviceAddress);
    }

    public void removeFirmwareRevisionCode(String deviceAddress) {
        remove(FIRMWARE_REVISION_CODE + deviceAddress);
    }

    public void removeModelCode(String deviceAddress) {
        remove(MODEL_CODE + deviceAddress);
    }

    public void removePinCode(String deviceAddress) {
        remove(PIN_CODE + deviceAddress);
    }

    public void removeActivateCode(String deviceAddress) {
        remove(ACTIVATE_CODE + deviceAddress);
    }

    /**
     * Calls each per-device remove helper in turn.
     */
    public void removeAllProperties(String deviceAddress) {
        removeAccessType(deviceAddress);
        removeColorPercentage(deviceAddress);
        removeIcon(deviceAddress);
        removePinCode(deviceAddress);
        removeNotification(deviceAddress);
        removeActivateCode(deviceAddress);
        removeName(deviceAddress);
        removeLastUpdate(deviceAddress);
        removeReceiver(deviceAddress);
        removeSender(deviceAddress);
        removeExpire(deviceAddress);
        removeExpiredNow(deviceAddress);
        removeSingleUse(deviceAddress);
        removeExpirationDate(deviceAddress);
        removeSerialNumber(deviceAddress);
        removeNotificationModeCode(deviceAddress);
        removeDeviceModeCode(deviceAddress);
        removeFirstUse(deviceAddress);
    }

    private void removeExpiredNow(String deviceAddress) {
        remove(EXPIRED_NOW + deviceAddress);
    }

    private void removeFirstUse(String deviceAddress) {
        remove(FIRST_USE + deviceAddress);
    }

    /**
     * A device added locally is saved with access type 2, while shared keys get 0 and legacy keys
     * get 0 or 2 depending on whether they are foreign.
     */
    public void saveDevice(String deviceAddress, String name, int icon, float color) {
        setName(deviceAddress, name);
        setIcon(deviceAddress, icon);
        setColorPercentage(deviceAddress, color);
        setAccessType(deviceAddress, 2);
    }

    /**
     * Writes every field of a received shared key, including name, icon and colour, and records
     * the sender, the receiver and the timestamp as its last update.
     */
    public void saveDevice(SharedKey key, String sender, String receiver, long timestamp) throws UnsupportedEncodingException {
        String deviceAddress = key.getDeviceAddress();
        setSharedKeyId(deviceAddress, key.getUid());
        setName(deviceAddress, key.getKeyName());
        setIcon(deviceAddress, key.getIconIndex());
        // The key's colour is turned into the float percentage that getColorPercentage returns.
        setColorPercentage(deviceAddress, Assets.getColorPercent(key.getKeyColor()));
        setSerialNumber(deviceAddress, key.getSerialNumber());
        setActivateCode(deviceAddress, key.getActivateCode());
        setModelCode(deviceAddress, key.getModelNumberCode());

        String pinCode = key.getPinCode();
        String pinCodeHex = key.getPinCodeHex();
        // A hex PIN wins over a text PIN; if both are empty, any PIN already stored is kept.
        if(!TextUtils.isEmpty(pinCodeHex)) {
            setPinCodeHex(deviceAddress, pinCodeHex);

        } else if(!TextUtils.isEmpty(pinCode)) {
            setPinCodeAscii(deviceAddress, pinCode);
        }

        setAccessType(deviceAddress, 0);
        setExpirationDate(deviceAddress, key.getValidUntilTs());
        setSingleUse(deviceAddress, key.isSingleUse());
        setSender(deviceAddress, sender);
        setReceiver(deviceAddress, receiver);
        setLastUpdate(deviceAddress, timestamp);
        // Clears the expire flag so that a key saved again is not still marked expired.
        setExpire(deviceAddress, false);
    }

    /**
     * Does the same as the shared-key saveDevice except for name, icon and colour, so a refresh
     * from the sender keeps the receiver's own choices for those.
     */
    public void updateDevice(SharedKey key, String sender, String receiver, long timestamp) throws UnsupportedEncodingException {
        String deviceAddress = key.getDeviceAddress();
        setSharedKeyId(deviceAddress, key.getUid());
        setSerialNumber(deviceAddress, key.getSerialNumber());
        setActivateCode(deviceAddress, key.getActivateCode());
        setModelCode(deviceAddress, key.getModelNumberCode());

        String pinCode = key.getPinCode();
        String pinCodeHex = key.getPinCodeHex();

        if(!TextUtils.isEmpty(pinCodeHex)) {
            setPinCodeHex(deviceAddress, pinCodeHex);

        } else if(!TextUtils.isEmpty(pinCode)) {
            setPinCodeAscii(deviceAddress, pinCode);
        }

        setAccessType(deviceAddress, 0);
        setExpirationDate(deviceAddress, key.getValidUntilTs());
        setExpire(deviceAddress, false);
        setSingleUse(deviceAddress, key.isSingleUse());
        setSender(deviceAddress, sender);
        setReceiver(deviceAddress, receiver);
        setLastUpdate(deviceAddress, timestamp);
    }

    /**
     * Stored under "shared_key_id" plus the address and read back by getSharedKeyId.
     */
    private void setSharedKeyId(String deviceAddress, String sharedKeyId) {
        putString("shared_key_id" + deviceAddress, sharedKeyId);
    }

    // Stores a legacy key, mapping its numeric codes to the current preference values
    public void saveDevice(Key key) throws UnsupportedEncodingException {
        String deviceAddress = key.getAddress();

        // Legacy colour values are first mapped to a colour index and then to the same percentage
        // form that new keys use.
        int color = Assets.getColorIndex(key.getColor());
        setColorPercentage(deviceAddress, Assets.getColorPercent(color));

        // Legacy keys have no icon, so they get the default icon 9.
        setIcon(deviceAddress, 9);

        // The legacy PIN is text, so it is hex-encoded through setPinCodeAscii.
        setPinCodeAscii(deviceAddress, key.getPin());

        setName(deviceAddress, key.getName());
        setSerialNumber(deviceAddress, key.getSerial());
        // Foreign legacy keys are saved like received shared keys (0), and the user's own keys
        // like locally added ones (2).
        setAccessType(deviceAddress, key.isForeign() ? 0 : 2);

        int mode = key.getMode();
        String deviceMode;
        // Mode 0 maps to "open_close"; 1 and any unknown mode map to "pulse", which is also the
        // default of getDeviceModeCode.
        switch (mode) {
            case 0:
                deviceMode = "open_close";
                break;
            case 1:
            default:
                deviceMode = "pulse";
                break;
        }
        setDeviceModeCode(deviceAddress, deviceMode);

        setExpirationDate(deviceAddress, key.timeLimit);
        // Any nonzero legacy value counts as single use.
        setSingleUse(deviceAddress, key.getSingleUse() != 0);

        int modelCode;
        // Legacy device types 0, 2 and 3 map to the immobilizer, lock and shutter model codes.
        // Type 1 and any unknown type map to the gate.
        switch (key.getDeviceType()) {
            case 0:
                modelCode = BleManager.MODEL_NUMBER_CODE_IMMOBILIZER;
                break;
            case 2:
                modelCode = BleManager.MODEL_NUMBER_CODE_LOCK;
                break;
            case 3:
                modelCode = BleManager.MODEL_NUMBER_CODE_SHUTTER;
                break;
            case 1:
            default:
                modelCode = BleManager.MODEL_NUMBER_CODE_GATE;
                break;
        }
        setModelCode(deviceAddress, modelCode);

        boolean notification;
        String notificationMode;
        // Legacy mode 1 maps to notifications on with "once", 2 to on with "always", and 0 or any
        // unknown value to off; the off case still stores "once", matching
        // getNotificationModeCode's default.
        switch (key.getNotifMode()) {
            case 1:
                notification = true;
                notificationMode = "once";
                break;
            case 2:
                notification = true;
                notificationMode = "always";
                break;
            case 0:
            default:
                notification = false;
                notificationMode = "once";
                break;
        }
        setNotification(deviceAddress, notification);
        setNotificationModeCode(deviceAddress, notificationMode);

    }

    private void setReceiver(String deviceAddress, String receiver) {
        putString(RECEIVER + deviceAddress, receiver);
    }

    private void setSender(String deviceAddress, String sender) {
        putString(SENDER + deviceAddress, sender);
    }

    public void setSingleUse(String deviceAddress, boolean singleUse) {
        putBoolean(SINGLE_USE + deviceAddress, singleUse);
    }

    public void setExpirationDate(String deviceAddress, long date) {
        putLong(EXPIRATION_DATE + deviceAddress, date);
    }

    public void setSerialNumber(String deviceAddress, String serialNumber) {
        putString(SERIAL_NUMBER + deviceAddress, serialNumber);
    }

    public void setNotificationModeCode(String deviceAddress, String notificationMode) {
        putString(NOTIFICATION_MODE + deviceAddress, notificationMode);
    }

    public String getNotificationModeCode(String deviceAddress) {
        // "once" is the default when no mode is stored.
        return getString(NOTIFICATION_MODE + deviceAddress, "once");
    }

    public void setDeviceModeCode(String deviceAddress, String deviceMode) {
        putString(DEVICE_MODE + deviceAddress, deviceMode);
    }

    public String getDeviceModeCode(String deviceAddress) {
        // "pulse" is the default when no mode is stored.
        return getString(DEVICE_MODE + deviceAddress, "pulse");
    }

    public String getSerialNumber(String deviceAddress) {
        // Returns null when no serial number has been stored.
        return getString(SERIAL_NUMBER + deviceAddress, null);
    }

    public long getExpirationDate(String deviceAddress) {
        // Returns 0 when no expiration date is set.
        return getLong(EXPIRATION_DATE + deviceAddress, 0);
    }

    public boolean isSingleUse(String deviceAddress) {
        return getBoolean(SINGLE_USE + deviceAddress, false);
    }

    public void setExpire(String deviceAddress, boolean expire) {
        putBoolean(EXPIRE + deviceAddress, expire);
    }

    public void removeExpire(String deviceAddress) {
        remove(EXPIRE + deviceAddress);
    }

    /**
     * Reads the flag written by setExpire, which saveDevice and updateDevice reset to false; it is
     * kept apart from the EXPIRED_NOW flag.
     */
    public boolean isExpired(String deviceAddress) {
        return getBoolean(EXPIRE + deviceAddress, false);
    }

    public String getReceiver(String deviceAddress) {
        return getString(RECEIVER + deviceAddress, null);
    }

    public String getSender(String deviceAddress) {
        return getString(SENDER + deviceAddress, null);
    }

    public void setLastUpdate(String deviceAddress, long update) {
        putLong(LAST_UPDATE + deviceAddress, update);
    }

    public long getLastUpdate(String deviceAddress) {
        return getLong(LAST_UPDATE + deviceAddress, 0);
    }

    public void removeLastUpdate(String deviceAddress) {
        remove(LAST_UPDATE + deviceAddress);
    }

    /**
     * False until setImportKeys(true) has been called.
     */
    public boolean isKeysImported() {
        return getBoolean("keys_imported", false);
    }

    /**
     * Creates a random UUID on the first call, or whenever the stored value is empty, and saves it
     * so that later calls return the same id.
     */
    public String getDeviceId() {
        String uid = getString("device_id", null);
        if(TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            putString("device_id", uid);
        }
        return uid;

    }

    public void setImportKeys(boolean b) {
        putBoolean("keys_imported", b);
    }

    public String getMyFullName() {
        return getString("my_name", "");
    }

    public void setMyFullName(String fullName) {
        putString("my_name", fullName);
    }

    public String getMyEmailAddress() {
        return getString("my_email", "");
    }

    public void setMyEmailAddress(String address) {
        putString("my_email", address);
    }

    /**
     * Returns null when the device has no shared key id.
     */
    public String getSharedKeyId(String deviceAddress) {
        return getString("shared_key_id" + deviceAddress, null);
    }

    public void setWalkthroughSkipped(boolean b) {
        putBoolean(WALKTHROUGH_SKIPPED, b);
    }

    public boolean isWalkthroughSkipped() {
        return getBoolean(WALKTHROUGH_SKIPPED, false);
    }

    /**
     * Off by default when nothing is stored for the device.
     */
    public boolean getNotification(String deviceAddress) {
        return getBoolean(NOTIFICATION + deviceAddress, false);
    }

    public void setNotification(String deviceAddress, boolean value) {
        putBoolean(NOTIFICATION + deviceAddress, value);
    }

    public void removeNotification(String deviceAddress) {
        remove(NOTIFICATION + deviceAddress);
    }

    private void removeReceiver(String deviceAddress) {
        remove(RECEIVER + deviceAddress);
    }

    private void removeSender(String deviceAddress) {
        remove(SENDER + deviceAddress);
    }

    public void removeSingleUse(String deviceAddress) {
        remove(SINGLE_USE + deviceAddress);
    }

    public void removeExpirationDate(String deviceAddress) {
        remove(EXPIRATION_DATE + deviceAddress);
    }

    public void removeSerialNumber(String deviceAddress) {
        remove(SERIAL_NUMBER + deviceAddress);
    }

    public void removeNotificationModeCode(String deviceAddress) {
        remove(NOTIFICATION_MODE + deviceAddress);
    }

    public void removeDeviceModeCode(String deviceAddress) {
        remove(DEVICE_MODE + deviceAddress);
    }

    /**
     * Vibration and sound settings apply to the whole app and are off when unset.
     */
    public boolean getVibration() {
        return getBoolean(VIBRATION, false);
    }

    public boolean getSound() {
        return getBoolean(SOUND, false);
    }

    public void setVibration(boolean value) {
        putBoolean(VIBRATION, value);
    }

    public void setSound(boolean value) {
        putBoolean(SOUND, value);
    }

    /**
     * False when unset; removeAllProperties clears it, so afterwards it reads false.
     */
    public boolean isExpiredNow(String deviceAddress) {
        return getBoolean(EXPIRED_NOW + deviceAddress, false);
    }

    public void setExpiredNow(String deviceAddress, boolean value) {
        putBoolean(EXPIRED_NOW + deviceAddress, value);
    }

    /**
     * The whole-app flag is stored under the bare "first_use" key and defaults to true until
     * setFirstUse(false).
     */
    public boolean isFirstUse() {
        return getBoolean(FIRST_USE, true);
    }

    public void setFirstUse(boolean firstUse) {
        putBoolean(FIRST_USE, firstUse);
    }

    /**
     * Hashes the stored hex PIN after converting it to uppercase, so "3a" and "3A" give the same
     * MD5; if hashing throws, the stack trace is printed and an empty string is returned.
     */
    public String getPinHash(String deviceAddress) {
        String pinCode = getPinCodeHex(deviceAddress);
        String message = "";
        try {
            message = Assets.MD5(pinCode.toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The per-device flag defaults to true, and removeAllProperties deletes it, so a device saved
     * again reads as first use.
     */
    public boolean isFirstUse(String deviceAddress) {
        return getBoolean(FIRST_USE + deviceAddress, true);
    }

    public void setFirstUse(String deviceAddress, boolean firstUse) {
        putBoolean(FIRST_USE + deviceAddress, firstUse);
    }
}
