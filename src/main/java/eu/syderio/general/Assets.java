/*
 * Static helpers and constants for the app, grouped in one class on top of BaseAssets. The
 * constants are keys for extras and preferences, activity request codes, local broadcast actions,
 * log actions and access types. The helpers cover several areas: little-endian and BCD byte
 * packing, weekday renumbering, PUK and PIN checks, colour gradients and nearest-colour lookup,
 * and image thumbnails. The blocking HTTP helpers each open an HttpURLConnection, read the whole
 * body through readIt, and return null instead of throwing for errors inside their try block.
 * deleteKeyWithDialog ties together the preference, database, log-upload and GateManager helpers
 * to remove a stored key after the user confirms.
 */
package eu.syderio.general;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import eu.syderio.gate.GateManager;
import eu.syderio.ibluelibrary.assets.BaseAssets;
import eu.syderio.keychain.BuildConfig;
import eu.syderio.keychain.R;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.services.LogUploadService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so no shared mutable state exists; the only array field, hexArray, is
 * read but never written by the methods here.
 */
public class Assets extends BaseAssets {

    public static final String UTF_8 = "UTF-8";

    /**
     * The three version checks compare against Build.VERSION.SDK_INT at call time; isLollipop and
     * isPreLollipop are exact complements.
     */
    public static boolean isLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isPreLollipop() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isMarshmallow() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static final String HINT = "hint";
    public static final String NAME = "name";
    public static final String DEFAULT = "default";
    public static final String TITLE = "title";
    public static final String STRING_VALUE = "string_value";
    public static final String BOOL_VALUE = "bool_value";
    public static final String CHART = "chart";

    public static final String DEMO = "demo";
    public static final String PRODUCT = "product";

    /**
     * Writes value little-endian: byte pos holds the lowest 8 bits and byte pos+7 the highest.
     * Bytes that would fall past the end of array are skipped, so the value is silently truncated.
     * For example, 0x0102 written at pos 0 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
     */
    public static void putLong(long value, byte[] array, int pos) {
        // The bound check on pos + i lets a short array take only the low-order bytes without an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8 && pos + i < array.length; i++) {
            long n = (value >> (8 * i));
            long mask = 0xFF;
            n = n & mask;
            array[pos + i] = (byte) n;
        }
    }

    /**
     * Inverse of putLong: reads up to eight little-endian bytes from pos, and positions past the
     * end of value count as zero.
     */
    public static long getLong(byte[] value, int pos) {
        long n = 0;
        for (int i = 0; i < 8 && pos + i < value.length; i++) {
            byte b = value[pos + i];
            // Masking with 0xFF before the shift stops sign extension. Without it, a byte such as
            // 0x80 would set all the upper bits of the long.
            long s = ((long) b & 0xFF) << (8 * i);
            n |= s;
        }
        return n;
    }

    public static void log(Class clazz, String msg) {
        Log.d(clazz.getSimpleName(), msg);
    }

    /**
     * Decodes one packed-BCD byte: the high nibble is tens and the low nibble is units, so 0x42
     * gives 42. A nibble above 9 is ignored, so 0xA5 gives 5 and 0x4C gives 40.
     */
    public static byte getByteFromBcdByte(byte bcd) {
        byte b = 0;
        // Masking with 0xF0 isolates the high nibble even when bcd is negative as a Java byte, so
        // values from 0x80 to 0x99 still decode, for example 0x95 to 95.
        if ((bcd & 0xF0) <= 0x90) {
            b = (byte) (((bcd >> 4) & 0xF) * 10);
        }
        if ((bcd & 0xF) <= 9) {
            b = (byte) (b + (bcd & 0xF));
        }
        return b;
    }

    /**
     * Encodes a number as packed BCD: the tens go into the high nibble and the units into the low
     * nibble. For example, 42 gives (4 << 4) + 2 = 0x42, and 7 gives 0x07 because the tens step is
     * skipped below 10.
     */
    public static byte getBcdByteFromByte(byte b) {
        byte bcd = 0;
        if (b >= 10) {
            bcd = (byte) (((b / 10) << 4));
        }
        bcd = (byte) (bcd + (b % 10));
        return bcd;

    }

    /**
     * Converts a java.util.Calendar weekday (SUNDAY = 1 … SATURDAY = 7) to a numbering where
     * Monday is 1 and Sunday is 7. The value 0 passes through unchanged.
     */
    public static int DayOfWeekCalendarToMedCap(int calendarDay) {
        int medCapDay = 0;
        if (calendarDay == 0) {
            medCapDay = 0;
        } else {
            // Worked values: Sunday 1 becomes (6 % 7) + 1 = 7, Monday 2 becomes (7 % 7) + 1 = 1,
            // and Saturday 7 becomes (12 % 7) + 1 = 6.
            medCapDay = (((calendarDay + 5) % 7) + 1);
        }
        return medCapDay;
    }

    /**
     * Inverse of DayOfWeekCalendarToMedCap: 1 (Monday) gives 2, 6 gives 7 (Saturday), and 7 gives
     * (0) + 1 = 1 (Sunday). Zero stays zero.
     */
    public static int DayOfWeekMedCapToCalendar(int medCapDay) {
        int calendarDay = 0;
        if (medCapDay == 0) {
            calendarDay = 0;
        } else {
            calendarDay = ((medCapDay % 7) + 1);
        }
        return calendarDay;
    }

    /**
     * Formats an epoch-millisecond timestamp as a medium date and time, using the device's default
     * locale and time zone.
     */
    public static String getDateTime(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);

        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        String date = dateFormat.format(cal.getTime());
        return date;
    }

    /**
     * Maps a numeric device type code to a display name; any code other than 2, 3 or 5 yields
     * "Unknown".
     */
    public static String getOfficalName(int code) {
        String name = "Unknown";
        switch (code) {
            case 2:
                name = "iBlue Smart Gate";
                break;
            case 3:
                name = "iBlue Smart Lock";
                break;
            case 5:
                name = "iBlue Smart Shutter";
                break;
        }
        return name;
    }

    /**
     * Accepts only a 14-character code: ten characters from 0-9 or A-Z, then four hex digits.
     * After upper-casing, those four digits must equal the sum of the byte values of the first ten
     * characters, printed as four upper-case hex digits. Example: ten '0' characters sum to 10 ×
     * 48 = 480 = 0x01E0, so "000000000001E0" passes.
     */
    public static boolean isStronglyValidPuk(String pukCode) {
        boolean isValid = false;
        if (pukCode != null && pukCode.length() == 14) {
            String temp = pukCode.toUpperCase();
            // Upper-casing before the byte checks lets lower-case letters in the first ten
            // positions pass isPukNumber. Any non-ASCII character becomes bytes outside the
            // accepted ranges and stops the loop.
            byte[] tempArray = temp.getBytes(Charset.forName(Assets.UTF_8));
            int check = 0;
            int i = 0;
            // The loop exits early on the first invalid character; i then stays below 10 and the
            // code is rejected.
            while (i < 10) {
                if (isPukNumber(tempArray[i])) {
                    check += tempArray[i];
                } else {
                    break;
                }
                i++;
            }
            // The else branch resets i to 10 only for clarity; the loop has already left it there.
            if (i != 10) {
                isValid = false;
            } else {
                i = 10;
                // The last four characters must be hex digits 0-9 or A-F, and a letter above F
                // fails here.
                while (i < 14 && isChecksumNumber(tempArray[i])) {
                    i++;
                }
                if (i != 14) {
                    isValid = false;
                } else {
                    // checksum is the sum of the first ten characters as four hex digits
                    String checkString = String.format("%04x",
                            check).toUpperCase();
                    // The comparison is against the end of the original argument, not the
                    // upper-cased copy, while checkString is always upper case.
                    isValid = pukCode.endsWith(checkString);
                }
            }
        }
        return isValid;
    }

    /**
     * Performs the same shape check as isStronglyValidPuk (ten 0-9/A-Z characters, then four hex
     * digits) but does not compare the checksum. A code can therefore pass here and still fail the
     * strong check.
     */
    public static boolean isWeaklyValidPuk(String pukCode) {
        boolean isValid = false;
        if (pukCode != null && pukCode.length() == 14) {
            String temp = pukCode.toUpperCase();
            byte[] tempArray = temp.getBytes(Charset.forName(UTF_8));
            int i = 0;
            while (i < 10 && isPukNumber(tempArray[i])) {
                i++;
            }
            if (i != 10) {
                isValid = false;
            } else {
                i = 10;
                while (i < 14 && isChecksumNumber(tempArray[i])) {
                    i++;
                }
                if (i != 14) {
                    isValid = false;
                } else {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Checks an ASCII byte range: '0'–'9' (0x30–0x39) or 'A'–'F' (0x41–0x46). Lower-case hex
     * letters fail, so callers upper-case first.
     */
    private static boolean isChecksumNumber(byte b) {
        return (b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x46);
    }

    /**
     * Accepts ASCII '0'–'9' and 'A'–'Z' only.
     */
    private static boolean isPukNumber(byte b) {
        return (b >= 0x30 && b <= 0x39) || (b >= 0x41 && b <= 0x5A);
    }

    private static boolean isPinNumber(byte b) {
        return (b >= 0x30 && b <= 0x39);
    }

    /**
     * Returns six bytes, each an ASCII digit '0'–'9' drawn from SecureRandom, so the array can be
     * turned directly into a String or checked with getOldPinCode.
     */
    public static byte[] generateNewPinArray() throws UnsupportedEncodingException {
        byte[] pin = new byte[6];
        SecureRandom rnd = new SecureRandom();
        for (int i = 0; i < pin.length; i++) {
            pin[i] = (byte) ((rnd.nextInt(10) + 0x30));
        }
        return pin;
    }

    /**
     * Returns the permission name only when the runtime check shows it is missing, and null
     * otherwise. Before API 23, permissions are granted at install, so this always returns null
     * there.
     */
    public static String getCameraPermission(Context context) {
        String permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Use Camera
            permission = Manifest.permission.CAMERA;
            int permissionCamera = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                return permission;
            }
        }
        // Reached both when the permission is granted and on pre-M devices; callers treat null as
        // nothing to request.
        return null;
    }

    public static String getLocationPermission(Context context) {
        String permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
            int permissionLocation = ContextCompat.checkSelfPermission(context, permission);
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                return permission;
            }
        }
        return null;
    }

    /**
     * TextUtils.isEmpty is true for null, so this returns true whenever getLocationPermission
     * finds nothing left to request.
     */
    public static boolean hasLocationPermission(Context context) {
        return TextUtils.isEmpty(getLocationPermission(context));
    }

    /**
     * Maps percent from 0 to 1 onto a four-stop gradient: 0 gives the first stop and 1 gives the
     * last. Each third of the range blends two neighbouring stops through pickHex.
     */
    public static int getColor(float percent) {
        int[] colors = new int[]{0xFF01B7EA, 0xFF00C178, 0xFFE4A81C, 0xFFDB3A19};
        int from = 0;
        int to = 1;
        double delta = 0;

        // Picks the segment and rescales percent to 0–1 within it. Example: 0.5 falls in the
        // middle third, delta = (0.5 − 1/3) × 3 = 0.5, so the result lies halfway between stops 1
        // and 2.
        if (percent < 1.0 / 3) {
            from = 0;
            to = 1;
            delta = 3f * percent;
        } else if (percent < 2.0 / 3) {
            from = 1;
            to = 2;
            delta = (percent - 1.0 / 3) * 3.0;
        } else {
            from = 2;
            to = 3;
            delta = (percent - 2.0 / 3) * 3.0;
        }

        int fromHex = colors[from];
        int toHex = colors[to];

        int color = pickHex(fromHex, toHex, delta);

        return color;
    }

    /**
     * Approximate inverse of getColor(float). It finds the nearest gradient stop by summed RGB
     * distance, chooses the segment on the side of the closer neighbour, and places the colour
     * inside it by relative distance. An exact stop returns its position over 3, so stop 2 gives
     * 2/3.
     */
    public static float getColorPercent(int color) {
        int[] colors = new int[]{0xFF01B7EA, 0xFF00C178, 0xFFE4A81C, 0xFFDB3A19};
        int[] diffs = new int[colors.length];
        float percent = 0;
        int min = Integer.MAX_VALUE;
        int minPos = -1;
        for (int i = 0; i < colors.length; i++) {
            int diff = diff(color, colors[i]);
            diffs[i] = diff;
            if (diff < min) {
                min = diff;
                minPos = i;
            }
        }
        // minPos stays -1 only if no distance is below Integer.MAX_VALUE; the 0 return covers that
        // case.
        if (minPos < 0) {
            percent = 0;
        } else if (min == 0) {
            percent = 1f * minPos / 3;
        } else {
            // pick the neighbouring color that is closer, so minPos and minPos + 1 enclose the color
            if (minPos != 0) {
                if (minPos == (colors.length - 1)) {
                    minPos = minPos - 1;
                } else {
                    int fromColor = diffs[minPos - 1];
                    int toColor = diffs[minPos + 1];

                    if (fromColor < toColor) {
                        minPos = minPos - 1;
                    }
                }
            }
            // At this point minPos and minPos + 1 are both valid, because the last stop was moved
            // back one and the first stop always pairs with the second.
            float fromDiff = diff(color, colors[minPos]);
            float toDiff = diff(color, colors[minPos + 1]);
            // localDiff is how far the colour lies toward the upper stop. For example, distances
            // of 10 and 30 give 10 / 40 = 0.25 of the way along the segment.
            float localDiff = fromDiff / (fromDiff + toDiff);
            percent = 1f * (minPos + localDiff) / 3;
        }
        return percent;
    }

    /**
     * Blends two colours linearly in each RGB channel. ratio 0 gives color1 and ratio 1 gives
     * color2. The channels are truncated to int, and the result is always fully opaque.
     */
    private static int pickHex(int color1, int color2, double ratio) {
        int r = (int) ((Color.red(color1) * (1 - ratio)) + (Color.red(color2) * ratio));
        int g = (int) ((Color.green(color1) * (1 - ratio)) + (Color.green(color2) * ratio));
        int b = (int) ((Color.blue(color1) * (1 - ratio)) + (Color.blue(color2) * ratio));
        return Color.argb(255, r, g, b);
    }

    /**
     * Compares two PUK codes ignoring case; pukCode must be non-null or this throws
     * NullPointerException.
     */
    public static boolean pukEquals(String pukCode, String newPukCode) {
        return pukCode.equalsIgnoreCase(newPukCode);
    }

    public static final String INTERVAL = "interval";
    public static final String TIME_PICKER = "time_picker";
    public static final String DATE_PICKER = "date_picker";
    public static final String FREQUENCY_PICKER = "frequency_picker";
    public static final String ICON_PICKER = "icon_picker";
    public static final String COLOR_PERCENTAGE = "color_percentage";
    public static final String LANGUAGE_PICKER = "language_picker";
    public static final String NOTIFICATION_MODE_PICKER = "notification_mode_picker";
    public static final String TEMPERATURE_PICKER = "temperature_picker";
    public static final String DEVICE_MODE_PICKER = "device_mode_picker";
    public static final String PULSE_DELAY_PICKER = "pulse_delay_picker";
    public static final String INPUT_TYPE = "input_type";
    public static final String NAME_INPUT = "name_input";

    /**
     * Activity request codes; every RC_ value in this class is distinct, so onActivityResult can
     * tell the requests apart.
     */
    public static final int RC_TIME_PICKER = 122;
    public static final int RC_DATE_PICKER = 42;
    public static final int RC_CHANGE_NOTIFICATION_MODE = 24;
    public static final int RC_CHANGE_DEVICE_MODE = 14;
    public static final int RC_NAME_INPUT = 8;
    public static final String NAME_LIST = "name_list";
    public static final String DURATION = "duration";
    public static final String MAX_DURATION = "max_duration";
    public static final String ICON_ID = "icon_id";
    public static final String LANGAUGE_CODE = "language_code";

    /**
     * Valid icon ids are 1 to 9 inclusive, matching the drawable names that getIconResId resolves.
     */
    public static boolean validIconId(int iconId) {
        return iconId >= 1 && iconId <= 9;
    }

    /**
     * Accepts 0 to 100 inclusive; NaN fails both comparisons and is rejected.
     */
    public static boolean validColorPercentage(float colorPercentage) {
        return colorPercentage >= 0 && colorPercentage <= 100;
    }

    public static final String DAY_OF_WEEK = "day_of_week";
    public static final String HOUR_OF_DAY = "hour_of_day";
    public static final String MINUTE = "minute";
    public static final int RC_ICON_PICKER = 1202;
    public static final String OPEN_CLOSE_MODE = "open_close_mode";
    public static final String PUK_MODE = "puk_mode";
    public static final String NOTIFICATION_MODE_ONCE = "once";
    public static final String NOTIFICATION_MODE_ALWAYS = "always";

    /**
     * Returns the string resource id for a notification mode name, compared without case. Any
     * other value, including null, returns 0, which is not a valid resource id.
     */
    public static int getNotificationMode(String notificationMode) {
        int resId = 0;
        if (NOTIFICATION_MODE_ONCE.equalsIgnoreCase(notificationMode)) {
            resId = R.string.notification_mode_once;
        } else if (NOTIFICATION_MODE_ALWAYS.equalsIgnoreCase(notificationMode)) {
            resId = R.string.notification_mode_always;
        }

        return resId;
    }

    public static final String TEMPETURE_RAW = "tempeture_raw";
    public static final String HUMIDITY_RAW = "humidity_raw";
    public static final String COLOR = "color";
    public static final String TEMPERATURE_CODE = "temperature_code";
    public static final String SERVICE_INFO = "service_info";
    public static final String RSSI_LIST = "rssi_list";
    public static final String RSSI_DECREMENTED = "rssi_decremented";
    public static final String RSSI_INCREMENTED = "rssi_incremented";
    public static final String RSSI_AVG = "rssi_avg";
    public static final String LAST_TIMESTAMP = "last_timestamp";
    public static final String TIMESTAMP = "timestamp";
    public static final String AUTO_CONNECT = "auto_connect";

    /**
     * Returns the 1-based position (1 to 5) of the key colour nearest to color by summed RGB
     * distance. On a tie the earlier colour wins, because only a strictly smaller distance
     * replaces min.
     */
    public static int getColorIndex(int color) {
        int[] colors = new int[]{KEYCOLOR_1, KEYCOLOR_2, KEYCOLOR_3, KEYCOLOR_4, KEYCOLOR_5};
        int colorIndex = -1;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < colors.length; i++) {
            int diff = diff(color, colors[i]);
            if (diff < min) {
                min = diff;
                colorIndex = i + 1;
            }
        }
        return colorIndex;
    }

    /**
     * Manhattan distance over the red, green and blue channels, ignoring alpha; it ranges from 0
     * to 765.
     */
    private static int diff(int color1, int color2) {
        int diff = 0;
        diff += Math.abs(Color.red(color1) - Color.red(color2));
        diff += Math.abs(Color.green(color1) - Color.green(color2));
        diff += Math.abs(Color.blue(color1) - Color.blue(color2));

        return diff;
    }

    /**
     * Takes a 0-based index (0 to 4); any other value falls back to KEYCOLOR_4.
     */
    public static int getColor(int colorIndex) {
        switch (colorIndex) {
            case 0:
                return KEYCOLOR_1;
            case 1:
                return KEYCOLOR_2;
            case 2:
                return KEYCOLOR_3;
            case 3:
                return KEYCOLOR_4;
            case 4:
                return KEYCOLOR_5;
        }
        return KEYCOLOR_4;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone into epoch milliseconds. Any
     * parse failure, and any date before 1970, returns 0.
     */
    public static long getTimestamp(String timestamp) {
        long ts = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = sdf.parse(timestamp);
            ts = d.getTime();
            if (ts < 0) {
                ts = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ts = 0;
        }
        return ts;
    }

    /**
     * Sends a blocking form-encoded POST to a remote JSON API and returns the response body, or
     * null on any exception, including non-2xx responses, where getInputStream throws. Each caller
     * parameter is sent as params[name]. The request also adds a random salt, a hashedKey computed
     * by MD5 over SUBFIX plus the salt, a device type, and MD5 of uuid as the device id. It must
     * run off the main thread.
     */
    public static String requestKumulos(String method, String uuid, HashMap<String, String> params) throws
            IOException {
        InputStream is = null;
        String contentAsString = null;

        try {
            final String API_KEY = "YOUR_KUMULOS_API_KEY";
            // The URL pattern comes from the system property keychain.kumulos.url when set. Its
            // two %s slots receive API_KEY and then method, in that order.
            URL url = new URL(String.format(System.getProperty("keychain.kumulos.url", "https://api.kumulos.com/b2.2/%s/%s.json"), API_KEY, method));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.addRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            HashMap<String, String> allParams = new HashMap<>();
            final String SUBFIX = "YOUR_KUMULOS_SECRET_KEY";

            // Copying into a fresh map leaves the caller's params untouched; a null params throws
            // NullPointerException, which the catch turns into a null return.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                allParams.put(String.format("params[%s]", entry.getKey()), entry.getValue());
            }
            // The salt is the hex form of a random double's bit pattern, so it changes on every
            // request.
            String key = Long.toHexString(Double.doubleToLongBits(Math.random()));

            String dataHash = MD5(SUBFIX + key);

            allParams.put("hashedKey", dataHash);
            allParams.put("salt", key);
            allParams.put("deviceType", "6");
            allParams.put("deviceID", MD5(uuid));

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is written and the stream closed before connect() and getResponseCode(), so
            // the request is sent with the full form data.
            writer.write(getQuery(allParams));
            writer.flush();
            writer.close();
            os.close();

            // Starts the query
            conn.connect();
            // Reading the response code forces the exchange to complete; it is only logged, and
            // failure statuses surface as the exception from getInputStream.
            int response = conn.getResponseCode();
            L.log(Assets.class, "The response is: " + response);
            is = conn.getInputStream();
            contentAsString = readIt(is);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return contentAsString;
    }

    //region Version setting

    public static String versionChecking() throws IOException {
        // Fetches version information with a blocking GET and returns the raw JSON body, or null
        // on any failure, including non-2xx responses. The URL comes from the keychain.version.url
        // system property when set.
        InputStream is = null;
        String contentAsString = null;

        try {
            URL url = new URL(System.getProperty("keychain.version.url", "http://version-server.example/api/version.json"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // The User-Agent carries the build flavor, version name and version code, so the
            // server can tell the client apart.
            conn.setRequestProperty("User-Agent",
                    String.format("iBlueSmartKey/Android/%s/%s/%d", BuildConfig.FLAVOR, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
            conn.addRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            L.log(Assets.class, "The response is: " + response);
            is = conn.getInputStream();
            contentAsString = readIt(is);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return contentAsString;
    }

    //endregion

    public static String requestLocalOpen(String peripheralUuid, String pin) throws IOException {
        // Posts a fixed JSON task list to port 8081 at /inbound on a host taken from the
        // keychain.hub.host system property. The list connects to the peripheral with pin, writes
        // one value, waits 500 ms and disconnects. It returns the response body, or null on
        // failure.
        InputStream is = null;
        String contentAsString = null;

        try {
            URL url = new URL(String.format("http://%s:8081/inbound", System.getProperty("keychain.hub.host", "192.168.1.108")));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.addRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            // Only peripheralUuid and pin vary; String.format inserts them as-is into the two %s
            // slots, and everything else in the body is fixed.
            String postJson = String.format("{   \"mid\":\"1234567890\",   \"type\":{      \"request\":{         \"protocol\":\"mqtt\",         \"version\":\"1.0\",         \"replyto\":\"8452643265663/response\"      }   },   \"peripheral\":\"%s\",   \"interface\":\"ble\",   \"tasks\":   {         \"CONNECT\":            {               \"pin\":\"%s\"            },         \"WRITE\":            {                \"service\":\"69426c756520676172616765206f0000\",                \"characteristic\":\"69426c756520676172616765206f0100\",                \"value\":\"01\",                \"dependency\":\"null\"            },                 \"WAIT\":                         {                                \"delay\":500                        },         \"DISCONNECT\":\"null\"      } }", peripheralUuid,
                    pin);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postJson);
            writer.flush();
            writer.close();
            os.close();

            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            L.log(Assets.class, "The response is: " + response);
            is = conn.getInputStream();
            contentAsString = readIt(is);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return contentAsString;
    }

    public static String getNearbyDevices(String ipaddr, int port) throws IOException {
        InputStream is = null;
        String contentAsString = null;

        try {
            URL url = new URL(String.format("http://%s:%d/", ipaddr, port));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.addRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            conn.connect();

            is = conn.getInputStream();
            contentAsString = readIt(is);
        } catch (Exception e) {
            e.printStackTrace();
            contentAsString = null;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return contentAsString;
    }

    /**
     * Reads the stream as UTF-8 line by line and concatenates the lines, dropping the line breaks,
     * so multi-line JSON arrives joined on one line. It closes the stream itself.
     */
    public static String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        stream.close();
        return total.toString();
    }

    /**
     * Builds a square thumbnail from a content Uri string in two decoding passes. The first pass
     * reads only the dimensions, so getSampleSize can choose a subsampling factor before any full
     * bitmap is allocated. The second pass decodes with that factor. The result is then cropped to
     * a centred square and scaled to the shorter side.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, String photoData, int reqMinWidth, int
            reqMinHeight) throws IOException {
        Uri imageUri = Uri.parse(photoData);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream returns no bitmap and fills only outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        // The stream is reopened because the first pass consumed it; the flag must be cleared or
        // the second decode would also return no pixels.
        options.inSampleSize = getSampleSize(options, reqMinWidth, reqMinHeight);
        options.inJustDecodeBounds = false;
        is = context.getContentResolver().openInputStream(imageUri);
        Bitmap result = BitmapFactory.decodeStream(is, null, options);
        is.close();

        Matrix matrix = new Matrix();
        int square_side = Math.min(result.getWidth(), result.getHeight());

        // padding is half the difference between the sides. Example: a 401 × 300 bitmap gives a
        // difference of 101 and padding 50, so the crop keeps 301 × 300.
        int padding = (Math.abs(result.getWidth() - result.getHeight())) >> 1;

        // crop the longer side so the image becomes centered and square
        if (result.getWidth() >= result.getHeight()) {
            result = Bitmap.createBitmap(result, padding, 0, result.getWidth() - (padding << 1), result.getHeight(),
                    matrix, false);
        } else {
            result = Bitmap.createBitmap(result, 0, padding, result.getWidth(), result.getHeight() - (padding << 1),
                    matrix, false);
        }

        // This final scale to square_side removes the extra pixel that an odd side difference
        // leaves, so 301 × 300 becomes 300 × 300.
        return Bitmap.createScaledBitmap(result, square_side, square_side, false);
    }

    /**
     * Returns the largest whole factor that still keeps both decoded sides at or above the
     * requested minimums, and never less than 1. Example: a 4000 × 3000 image with a 1000 × 1000
     * minimum gives min(floor(3), floor(4)) = 3.
     */
    public static int getSampleSize(BitmapFactory.Options options, int reqMinWidth, int reqMinHeight) {
        final float height = options.outHeight;
        final float width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqMinHeight || width > reqMinWidth) {
            // Taking the smaller of the two ratios keeps the tighter dimension at or above its
            // minimum; the outer max stops a factor of 0 when one side is below its minimum.
            inSampleSize = (int) Math.max(Math.min(Math.floor(height / reqMinHeight), Math.floor(width /
                    reqMinWidth)), 1);
        }

        return inSampleSize;
    }

    /**
     * Base64-encodes the UTF-8 bytes of plainText. NO_WRAP keeps the output on one line with no
     * newline characters.
     */
    public static String baseEncode(String plainText) throws UnsupportedEncodingException {
        byte[] encodedArray = Base64.encode(plainText.getBytes(UTF_8), Base64.NO_WRAP);
        String encodedText = new String(encodedArray, UTF_8);
        return encodedText;
    }

    /**
     * Inverse of baseEncode: decodes Base64 and reads the bytes as UTF-8; input that is not valid
     * Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static String baseDecode(String base64String) throws UnsupportedEncodingException {
        byte[] decodedArray = Base64.decode(base64String.getBytes(UTF_8), Base64.NO_WRAP);
        String decodedText = new String(decodedArray, UTF_8);
        return decodedText;
    }

    /**
     * Lookup table for bytesToHex; the index is a nibble value from 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Produces two upper-case hex characters per byte, high nibble first; for example {0x0A,
     * (byte) 0xFF} gives "0AFF". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the bytes as a String only if every byte is an ASCII digit. Otherwise it returns
     * null, and an empty array returns "".
     */
    public static String getOldPinCode(byte[] pinCodeArray) throws UnsupportedEncodingException {
        for (byte b : pinCodeArray) {
            if (!isPinNumber(b)) {
                return null;
            }
        }
        return new String(pinCodeArray, UTF_8);
    }

    /**
     * Builds a form-urlencoded body of key=value pairs joined by '&', with both sides encoded as
     * UTF-8. Pair order follows HashMap iteration and is not fixed.
     */
    public static String getQuery(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // The first flag puts the '&' separator between pairs only, never at the start.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Scales the HSV value (brightness) by f, so f below 1 darkens and f of 1 keeps the colour.
     * HSVToColor returns an opaque colour, so any input alpha is lost.
     */
    public static int getDarkerColor(int color, float f) {
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);

        hsv[2] *= f;

        return Color.HSVToColor(hsv);
    }

    /**
     * Returns 23:59:59.000 of the given day in the default time zone; a timestamp of 0 or less
     * uses the current day.
     */
    public static long getBeforeMidnight(long timestamp) {
        Calendar cal = Calendar.getInstance();
        if (timestamp > 0) {
            cal.setTimeInMillis(timestamp);
        }
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Palette searched by getColorIndex and returned by getColor(int).
     */
    public static final int KEYCOLOR_1 = 0xFFDA7121;
    public static final int KEYCOLOR_2 = 0xFFFFB626;
    public static final int KEYCOLOR_3 = 0xFF48D2BE;
    public static final int KEYCOLOR_4 = 0xFF01BFF5;
    public static final int KEYCOLOR_5 = 0xFF007FEB;

    public static final int PUK_MODE_QR_SCAN = 1;
    public static final int PUK_MODE_MANUAL = 2;

    /**
     * Action names for in-process broadcasts sent through sendBroadcast below.
     */
    public static final String ACTION_FAB_PRESSED = "com.iblue.keychain.action_fab_pressed";
    public static final String ACTION_PRESS_POPUP_SHARE = "com.iblue.keychain.action_press_popup_share";
    public static final String ACTION_QR_CODE_DETECTED = "com.iblue.keychain.action_qr_code_detected";
    public static final String ACTION_RELOAD_KEYCHAIN = "com.iblue.keychain.action_reload_keychain";
    public static final String ACTION_PRESS_POPUP_OPEN = "com.iblue.keychain.action_press_popup_open";
    public static final String ACTION_PRESS_POPUP_LOCAL_OPEN = "com.iblue.keychain.action_press_popup_local_open";
    public static final String ACTION_PRESS_POPUP_SETTINGS = "com.iblue.keychain.action_press_popup_settings";
    public static final String ACTION_PRESS_POPUP_DELETE = "com.iblue.keychain.action_press_popup_delete";
    public static final String ACTION_GATEWAY_FOUND = "com.iblue.keychain.action_gateway_found";
    public static final String ACTION_CAMERA_PERMISSION_ADDED = "com.iblue.keychain.action_camera_permission_added";
    public static final String ACTION_LOCATION_PERMISSION_ADDED = "com.iblue.keychain.action_location_permission_added";
    public static final String ACTION_READ_CONTACTS_PERMISSION_ADDED = "com.iblue.keychain" +
            ".action_read_contacts_permission_added";
    public static final String ACTION_GET_LOGS = "com.iblue.keychain.action_get_logs";
    public static final String ACTION_KEY_EXPORTED = "com.iblue.keychain.action_key_exported";

    public static final int RC_BLUETOOTH_ENABLE = 3;
    public static final int RC_REQUEST_CAMERA_PERMISSION = 176;
    public static final int RC_REQUEST_READ_CONTACTS_PERMISSION = 182;
    public static final int RC_REQUEST_LOCATION_PERMISSION = 198;
    public static final int RC_CHANGE_PULSE_DELAY = 213;
    public static final int RC_HANDLE_GMS = 155;


    public static final String DEVICE_ADDRESS = "device_address";
    public static final String KEY_TYPE = "key_type";
    public static final String MEDICATION_ID = "medication_id";
    public static final String MEDCAP_ID = "medcap_id";
    public static final String OCCASION_ID = "occasion_id";
    public static final String MED_ID = "med_id";
    public static final String MINUTES = "minutes";

    public static final String PREF = "pref";

    /**
     * Access levels stored per device; deleteKeyWithDialog uploads a removal log only for
     * ACCESS_TYPE_USER.
     */
    public static final int ACCESS_TYPE_USER = 0;
    public static final int ACCESS_TYPE_ADMINISTRATOR = 1;
    public static final int ACCESS_TYPE_OWNER = 2;

    public static final String GATT_STATUS = "gatt_status";

    public static final String SERIAL_NUMBER = "serial_number";
    public static final String INDEX = "index";
    public static final String KEY_TYPE_PICKER = "key_type_picker";
    public static final String DEVICE_MODE_PULSE = "pulse";
    public static final String DEVICE_MODE_OPEN_CLOSE = "open_close";
    public static final String OPEN = "open";
    public static final String OPERATION = "operation";
    public static final String EMAIL_INPUT = "email_input";
    public static final String MY_NAME = "my_name";
    public static final String MY_EMAIL = "my_email";
    public static final String INT_VALUE = "int_value";
    public static final String LONG_VALUE = "long_value";
    public static final String ERROR_CODE = "error_code";
    public static final String SUBERROR_CODE = "suberror_code";

    public static final int RC_CHANGE_KEY_TYPE = 31;
    public static final int RC_EMAIL_INPUT = 53;
    public static final String KEY_TYPE_SINGLE_USE = "single_use";
    public static final String KEY_TYPE_TIME_PERIOD = "time_period";
    public static final String KEY_TYPE_UNLIMITED = "unlimited";

    public static final String EXPIRATION_TS = "expiration_ts";
    public static final String USER_ID = "user_id";
    public static final String KEYS_IMPORTED = "keys_imported";
    public static final String REVOKED_USER_ID = "revoked_user_id";
    public static final String RENEW_USER_IDS = "renew_user_ids";
    public static final String LANGUAGE = "language";
    public static final String PUK_CODE = "puk_code";
    public static final String REPEAT = "repeat";
    public static final String DEVICE_ID = "device_id";
    public static final String AGAIN = "again";
    public static final String SLEEP = "sleep";
    public static final String MAX_CONNECTING_DURATION = "max_connecting_duration";
    public static final String ALARM = "alarm";
    public static final String DATE = "date";
    public static final String GRANTED = "granted";

    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_THUMBNAIL = "contact_thumbnail";
    public static final String CONTACT_EMAIL = "contact_email";

    public static final String LOG_ACTION = "log_action";
    public static final String DAY_OF_WEEKS = "day_of_weeks";

    public static final String DAYS_OF_WEEK = "days_of_week";
    public static final String HOUR_OF_DAYS = "hour_of_days";

    public static final String SOURCE = "source";
    /**
     * Log action codes from 0 to 5; getActionText maps each one to its display string.
     */
    public static final int LOG_ACTION_IMPORTED = 0;
    public static final int LOG_ACTION_OPEN = 1;
    public static final int LOG_ACTION_CLOSE = 2;
    public static final int LOG_ACTION_USE = 3;
    public static final int LOG_ACTION_REMOVED = 4;
    public static final int LOG_ACTION_EXPIRED = 5;
    public static final String PATIENT_ID = "patent_id";
    public static final String FIRST_USE = "first_use";
    public static final String CODE = "code";
    public static final String CODE_LIST = "code_list";
    public static final String SHARED_KEY_ID = "shared_key_id";
    public static final String FIRST_DAY_OF_WEEK = "first_day_of_week";
    public static final String FIRST_DAY_OF_WEEK_PICKER = "first_day_of_week_picker";

    /**
     * Sends the intent through LocalBroadcastManager, so only receivers registered in this app
     * process see it.
     */
    public static void sendBroadcast(Context mContext, String action, Bundle args) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtras(args);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the localised label for a log action, or "" for an unknown code.
     */
    public static String getActionText(Context context, int logAction) {
        int actionText = 0;
        switch (logAction) {
            case LOG_ACTION_IMPORTED:
                actionText = R.string.action_Imported;
                break;
            case LOG_ACTION_OPEN:
                actionText = R.string.action_Open;
                break;
            case LOG_ACTION_CLOSE:
                actionText = R.string.action_Close;
                break;
            case LOG_ACTION_USE:
                actionText = R.string.action_Use;
                break;
            case LOG_ACTION_REMOVED:
                actionText = R.string.action_Removed;
                break;
            case LOG_ACTION_EXPIRED:
                actionText = R.string.action_Expired;
                break;
        }
        return actionText != 0 ? context.getString(actionText) : "";
    }

    /**
     * Converts milliseconds to ticks of a 32768 Hz clock, with integer truncation: 100 ms gives
     * 3276800 / 1000 = 3276. A negative result is clamped to 0.
     */
    public static int getDelay(int delayTime) {
        int delay = delayTime * 32768 / 1000;
        if (delay < 0) {
            delay = 0;
        }
        return delay;
    }

    /**
     * Inverse of getDelay in milliseconds, truncated. Example: 3276 ticks give 3276000 / 32768 =
     * 99, so a round trip can lose up to one millisecond.
     */
    public static int getDuration(int delay) {
        return delay * 1000 / 32768;
    }

    /**
     * Looks up the drawable named "icon_" plus the id at run time. getIdentifier returns 0 when no
     * such drawable exists, and icon_9 is used in that case.
     */
    public static int getIconResId(Context context, int iconId) {
        int iconResId = context.getResources().getIdentifier("icon_" + String.valueOf(iconId),
                "drawable", context.getPackageName());
        if (iconResId == 0) {
            iconResId = R.drawable.icon_9;
        }
        return iconResId;
    }

    /**
     * Shows a confirmation dialog; everything happens in the Yes handler, and Cancel does nothing.
     * activity must be able to host an AlertDialog, since the builder shows the dialog directly.
     */
    public static void deleteKeyWithDialog(final Context activity, final GateManager gateManager, final String
            deviceAddress, final Callback callback) {
        final PreferenceHelper preferenceHelper = new PreferenceHelper(activity);
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setMessage(R.string.message_delete_key)
                .setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The shared key id and serial number are read before removeAllProperties
                        // runs, because the removal log upload needs them and they would be gone
                        // afterwards.
                        int accessType = preferenceHelper.getAccessType(deviceAddress);
                        if (accessType == Assets.ACCESS_TYPE_USER) {
                            String sharedKeyId = preferenceHelper.getSharedKeyId(deviceAddress);
                            String serialNumber = preferenceHelper.getSerialNumber(deviceAddress);
                            long time = System.currentTimeMillis();
                            int logAction = Assets.LOG_ACTION_REMOVED;
                            LogUploadService.startActionLogUpload(activity, sharedKeyId, serialNumber, time, logAction);
                        }

                        // Local records go first: preferences, then the database row. The
                        // connection attempt that follows cannot block the deletion even if it
                        // fails.
                        preferenceHelper.removeAllProperties(deviceAddress);
                        DatabaseHelper databaseHelper = new DatabaseHelper(activity);
                        databaseHelper.removeDevice(deviceAddress);
                        databaseHelper.close();
                        // Disconnect only if the device is connected; any exception from
                        // GateManager is printed and swallowed, so the callback below still runs.
                        try {
                            if (gateManager.getConnectionState(deviceAddress) == BluetoothProfile.STATE_CONNECTED) {
                                gateManager.disconnect(deviceAddress);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The callback is optional and receives the address of the key that was
                        // removed.
                        if (callback != null) {
                            callback.onDeleted(deviceAddress);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_Cancel,
                        null)
                .show();
    }
}
