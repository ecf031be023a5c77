/*
 * Wraps the app's default shared preferences, or a supplied instance, with typed helpers. The
 * typed getters return null when a key is absent, except getBoolean, which returns false. The put
 * helpers remove the key when given null (or, for strings, an empty string), and every write
 * commits at once.
 */
package co.uk.synedex.android.phonetrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesAccessor {

    /**
     * Package-private, so classes in this package can reach the underlying preferences directly.
     */
    SharedPreferences _preferences;

    public PreferencesAccessor(
            Context context) {
        super();
        _preferences = null;
        _preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferencesAccessor(
            SharedPreferences preferences) {
        super();
        _preferences = preferences;
    }

    public SharedPreferences preferences() {
        return _preferences;
    }

    public SharedPreferences.Editor getEditor() {
        return _preferences.edit();
    }

    public boolean hasKey(String key) {
        return _preferences.contains(key);
    }

    /**
     * A missing key reads as false rather than null.
     */
    public boolean getBoolean(String key) {
        return _preferences.contains(key) && _preferences.getBoolean(key, false);
    }

    public Integer getInt(String key) {
        // Reads an integer stored as a string, such as values pulled from
        // preference lists.
        // Integer (as opposed to int) used to allow for returned null if no
        // value has been set for key.
        return _preferences.contains(key) ?
            Integer.parseInt(_preferences.getString(key, "0")) : null;
    }

    public Integer getInteger(String key) {
        // Reads an integer stored as an int.
        return _preferences.contains(key) ?
            _preferences.getInt(key, 0) : null;
    }

    public Long getLong(String key) {
        return _preferences.contains(key) ?
            _preferences.getLong(key, 0) : null;
    }

    public String getString(String key){
        return _preferences.contains(key) ?
            _preferences.getString(key, "") : null;
    }

    /**
     * Like getInt, this parses a value stored as a string, and a non-numeric string makes
     * parseFloat throw.
     */
    public Float getFloat(String key) {
        return _preferences.contains(key) ?
            Float.parseFloat(_preferences.getString(key, "0.0")) : null;
    }

    /**
     * Commits synchronously, so the removal is saved before the method returns.
     */
    public void remove(String key) {
        SharedPreferences.Editor e = getEditor();
        e.remove(key);
        e.commit();
    }

    public void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor e = getEditor();
        if (value!=null) {
            e.putBoolean(key, value);
        } else {
            e.remove(key);
        }
        e.commit();
    }

    public void putInteger(String key, Integer value) {
        SharedPreferences.Editor e = getEditor();
        if (value!=null) {
            e.putInt(key, value);
        } else {
            e.remove(key);
        }
        e.commit();
    }

    /**
     * An empty string removes the key, so a later getString returns null rather than "".
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor e = getEditor();
        if (value!=null && value.length()>0) {
            e.putString(key, value);
        } else {
            e.remove(key);
        }
        e.commit();
    }

    public void putLong(String key, Long value) {
        SharedPreferences.Editor e = getEditor();
        if (value!=null) {
            e.putLong(key, value);
        } else {
            e.remove(key);
        }
        e.commit();
    }

    /**
     * Defaults to "mile" when unset. When an abbreviation is asked for, "kilometre", "mile" and
     * "nautical mile" map to "km", "mi" and "nmi"; any other unit gives null.
     */
    public String getDistanceUnits(boolean abbreviation) {
        final String dflt = "mile";
        String unit = _preferences.getString("distanceUnits", dflt);
        if (!abbreviation) return unit;
        if (unit.matches("kilometre")) {
            return "km";
        }
        if (unit.matches("mile")) {
            return "mi";
        }
        if (unit.matches("nautical mile")) {
            return "nmi";
        }
        return null;
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference, as
     * PositionLog does in a field.
     */
    void registerOnChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        _preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    void unregisterOnChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        _preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
