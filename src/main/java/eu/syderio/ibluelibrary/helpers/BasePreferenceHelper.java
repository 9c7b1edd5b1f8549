package eu.syderio.ibluelibrary.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for Preference Layout to store, load and modify data
 */
public abstract class BasePreferenceHelper {

    private static final String TAG = BasePreferenceHelper.class.getSimpleName();

    protected SharedPreferences prefs;

    /**
     * name selects the preference file, and mode is passed straight to getSharedPreferences.
     */
    protected BasePreferenceHelper(Context context, String name, int mode) {
        Log.d(TAG, "Initializing");
        prefs = context.getSharedPreferences(name, mode);
    }

    /**
     * Store a String Value into your preference
     * @param name
     * @param value
     */
    public void putString(String name, String value) {
        store(name, value, String.class);
    }

    /**
     * Store a boolean Values into your preference
     * @param name
     * @param value
     */
    public void putBoolean(String name, boolean value) {
        store(name, value, Boolean.class);
    }

    /**
     * Store a float Values into your preference
     * @param name
     * @param value
     */
    public void putFloat(String name, float value) {
        store(name, value, Float.class);
    }

    public void putInt(String name, int value) {
        store(name, value, Integer.class);
    }

    /**
     * Store a Long int Values into your preference
     * @param name
     * @param value
     */
    public void putLong(String name, long value) {
        store(name, value, Long.class);
    }

    /**
     * Store a object into your Preference only the following types:
     * - String
     * - Boolean
     * - Integer
     * - Float
     * - Long int
     * - Set(Strings)
     * @param name
     * @param value
     * @param clazz
     * @param <E>
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected <E> void store(String name, E value, Class clazz) {
        // clazz picks the editor method, and value must match it or the cast throws
        // ClassCastException. An unsupported clazz is only logged, and the commit still runs with
        // nothing changed.
        SharedPreferences.Editor editor = prefs.edit();
        if (clazz.equals(String.class)) {
            String value_casted = (String) value;
            editor.putString(name, value_casted);
        } else if (clazz.equals(Boolean.class)) {
            Boolean value_casted = (Boolean) value;
            editor.putBoolean(name, value_casted);
        } else if (clazz.equals(Integer.class)) {
            Integer value_casted = (Integer) value;
            editor.putInt(name, value_casted);
        } else if (clazz.equals(Float.class)) {
            Float value_casted = (Float) value;
            editor.putFloat(name, value_casted);
        } else if (clazz.equals(Long.class)) {
            Long value_casted = (Long) value;
            editor.putLong(name, value_casted);
        } else if (clazz.equals(Set.class)) {
            // This method is supported only fot android API >= 11
            Set value_casted = (Set ) value;
            editor.putStringSet(name, value_casted);
        } else {
            Log.e(TAG, String.format("Cannot store '%s' type in SharedPreference", clazz.getName()));
        }
        // commit writes synchronously and its boolean result is ignored. remove uses apply
        // instead, which returns before the write finishes.
        editor.commit();
    }

    /**
     * Get a Object from the Preference
     * @param name
     * @return
     */
    public Object getObject(String name) {
        // Reads every entry to return a single one, and returns null when the key is absent.
        return prefs.getAll().get(name);
    }

    /**
     * Get a String Value from the preference
     * @param name
     * @param default_value = Default if the values does not exists
     * @return
     */
    public String getString(String name, String default_value) {
        // The typed getters throw ClassCastException when the key holds a different type. The
        // default is returned only when the key is absent.
        return prefs.getString(name, default_value);
    }

    /**
     * Get a Boolean Value from the preference
     * @param name
     * @param default_value
     * @return
     */
    public boolean getBoolean(String name, boolean default_value) {
        return prefs.getBoolean(name, default_value);
    }

    /**
     * Get a Float Value from the preference
     * @param name
     * @param default_value
     * @return
     */
    public float getFloat(String name, float default_value) {
        return prefs.getFloat(name, default_value);
    }

    /**
     * Get a integer Value from the Preference
     * @param name
     * @param default_value
     * @return
     */
    public int getInt(String name, int default_value) {
        return prefs.getInt(name, default_value);
    }

    /**
     * Get a long integer Value from the preference
     * @param name
     * @param default_value
     * @return
     */
    public long getLong(String name, long default_value) {
        return prefs.getLong(name, default_value);
    }

    /**
     * Get a Set of string Value from the Preference
     * @param name
     * @param default_value
     * @return
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Set<String> getStringSet(String name, Set<String> default_value) {
        return prefs.getStringSet(name, default_value);
    }

    /**
     * Store a String with a JSONObject
     * @param name
     * @param jsonObject
     * @throws JSONException
     */
    public void putString(String name, JSONObject jsonObject) throws JSONException {
        // The JSON key and the preference name are the same. A missing JSON key throws
        // JSONException before anything is stored.
        String value = jsonObject.getString(name);
        putString(name, value);
    }

    /**
     * Verify if a Object exists
     * @param name
     * @return
     */
    public boolean containsKey(String name) {
        return prefs.contains(name);
    }

    /**
     * Remove a Object from your preference
     * @param name
     */
    public void remove(String name) {
        prefs.edit().remove(name).apply();
    }
}
