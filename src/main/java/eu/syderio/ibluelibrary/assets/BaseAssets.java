/*
 * The (args, savedState, key, default) getters route through pick, and their single-bundle forms
 * pass null as the saved state. getFloat, getStringArray and getArrayListArrayListInteger call
 * pick with only one bundle. The JSON and Intent helpers are null-safe in the same way. The
 * remaining helpers are independent one-liners: view setup over varargs, null-tolerant cancel and
 * dismiss, MD5 hex and small checks.
 */
package eu.syderio.ibluelibrary.assets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Static helpers shared by the screens: null-safe bundle getters, view helpers, MD5 and a few
 * small checks. In the (args, savedState, key, default) getters the arguments win over the saved
 * state; a missing bundle or a key that holds null gives the default.
 */
public class BaseAssets {

    /**
     * Writes at debug level through android.util.Log.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The bundle that holds a value under key: the arguments first, then the saved state, else null.
     */
    private static Bundle pick(Bundle args, Bundle savedState, String key) {
        // A key that is present but mapped to null counts as missing here, so the saved state
        // still gets its chance.
        if (args != null && args.get(key) != null) {
            return args;
        }
        // Example: args has no "x" and savedState holds "x"=5, so savedState is returned; when
        // neither holds it, the result is null and the caller returns its default.
        return savedState != null && savedState.get(key) != null ? savedState : null;
    }

    /**
     * The same as the two-bundle form with no saved state to fall back on.
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        return getString(bundle, null, key, defaultValue);
    }

    public static String getString(Bundle args, Bundle savedState, String key, String defaultValue) {
        Bundle bundle = pick(args, savedState, key);
        // Bundle's getString with a default also yields the default when the stored value is not a
        // String, so a wrong type ends like a missing key.
        return bundle != null ? bundle.getString(key, defaultValue) : defaultValue;
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        return getInt(bundle, null, key, defaultValue);
    }

    public static int getInt(Bundle args, Bundle savedState, String key, int defaultValue) {
        Bundle bundle = pick(args, savedState, key);
        return bundle != null ? bundle.getInt(key, defaultValue) : defaultValue;
    }

    public static long getLong(Bundle bundle, String key, long defaultValue) {
        return getLong(bundle, null, key, defaultValue);
    }

    public static long getLong(Bundle args, Bundle savedState, String key, long defaultValue) {
        Bundle bundle = pick(args, savedState, key);
        return bundle != null ? bundle.getLong(key, defaultValue) : defaultValue;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        return getBoolean(bundle, null, key, defaultValue);
    }

    public static boolean getBoolean(Bundle args, Bundle savedState, String key, boolean defaultValue) {
        Bundle bundle = pick(args, savedState, key);
        return bundle != null ? bundle.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * Only the one bundle is consulted; there is no saved-state form.
     */
    public static float getFloat(Bundle bundle, String key, float defaultValue) {
        Bundle from = pick(bundle, null, key);
        return from != null ? from.getFloat(key, defaultValue) : defaultValue;
    }

    public static long[] getLongArray(Bundle args, Bundle savedState, String key, long[] defaultValue) {
        Bundle bundle = pick(args, savedState, key);
        // Unlike the scalar getters, a stored value of another type gives null here rather than
        // defaultValue, as getLongArray has no default form.
        return bundle != null ? bundle.getLongArray(key) : defaultValue;
    }

    public static String[] getStringArray(Bundle bundle, String key, String[] defaultValue) {
        Bundle from = pick(bundle, null, key);
        // As with getLongArray, a value of another type yields null, not defaultValue.
        return from != null ? from.getStringArray(key) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<ArrayList<Integer>> getArrayListArrayListInteger(Bundle bundle, String key,
                                                                           ArrayList<ArrayList<Integer>> defaultValue) {
        Bundle from = pick(bundle, null, key);
        return from != null ? (ArrayList<ArrayList<Integer>>) from.getSerializable(key) : defaultValue;
    }

    public static int getInt(JSONObject object, String key, int defaultValue) {
        // optInt also gives the default when the key is missing or its value cannot be read as an
        // int.
        return object != null ? object.optInt(key, defaultValue) : defaultValue;
    }

    public static Bundle getExtra(Intent intent) {
        // A null intent gives null rather than an empty bundle, which the bundle getters above
        // turn into their defaults.
        return intent != null ? intent.getExtras() : null;
    }

    public static <T extends View> T findViewById(View view, int id) {
        // The result type is inferred from the caller's assignment, so a mismatched target type
        // fails with ClassCastException at the call site.
        return view.findViewById(id);
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    public static void setOnEditorActionListener(TextView.OnEditorActionListener listener, TextView... views) {
        for (TextView view : views) {
            view.setOnEditorActionListener(listener);
        }
    }

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // MD5 always gives 16 bytes, hence a 32-character result.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // b & 0xFF maps the signed byte into 0..255, so byte -1 prints as "ff"; %02x keeps the
            // leading zero, so 10 prints as "0a".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static void cancelTask(AsyncTask task) {
        if (task != null) {
            // cancel(true) may also interrupt the thread running doInBackground; a null task is
            // ignored.
            task.cancel(true);
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @SafeVarargs
    public static <T> boolean contains(T value, T... values) {
        // Compares with equals through the list, so a null value matches a null element.
        return Arrays.asList(values).contains(value);
    }

    public static boolean intToBool(int value) {
        // Any non-zero value, negative ones too, is true.
        return value != 0;
    }

    public static boolean isNewerOrEqualThan(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isEmpty(Collection collection) {
        // Null counts as empty.
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static int getPixel(Context context, int dp) {
        // Converts dp to pixels with the display density, rounded to the nearest pixel: 16 dp at
        // density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
