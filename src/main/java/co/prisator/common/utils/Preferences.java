/*
 * Wraps one private SharedPreferences file named "preferences" behind a process-wide instance.
 * init must create that instance before getInstance is used, and until then getInstance returns
 * null. Each setter edits and applies one key. Each getter falls back to a fixed default (null,
 * false or 0) when the key is absent. Objects go through Java serialization and Base64 with
 * NO_WRAP, so setObject and getObject must keep using the same flags.
 */
package co.prisator.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's key-value store, kept in SharedPreferences so values survive a restart. Objects are
 * stored as Base64 text of their Java serialization.
 */
public class Preferences {
    private static final Logger Log = LoggerFactory.getLogger(Preferences.class);

    /**
     * volatile so that an instance set by init on one thread is seen by getInstance on other
     * threads; a second init replaces the first instance.
     */
    private static volatile Preferences _instance;

    private final SharedPreferences _prefs;

    private Preferences(Context context) {
        _prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so an activity passed in is
        // not held for the life of the process.
        _instance = new Preferences(context.getApplicationContext());
    }

    public static Preferences getInstance() {
        return _instance;
    }

    public boolean contains(String key) {
        return _prefs.contains(key);
    }

    public void remove(String key) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read right after a write sees the new value.
        _prefs.edit().remove(key).apply();
    }

    public String getString(String key) {
        return _prefs.getString(key, null);
    }

    public void setString(String key, String value) {
        _prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return _prefs.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        _prefs.edit().putBoolean(key, value).apply();
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int defaultValue) {
        return _prefs.getInt(key, defaultValue);
    }

    public void setInteger(String key, int value) {
        _prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return _prefs.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        _prefs.edit().putLong(key, value).apply();
    }

    public float getFloat(String key) {
        return _prefs.getFloat(key, 0f);
    }

    public void setFloat(String key, float value) {
        _prefs.edit().putFloat(key, value).apply();
    }

    /**
     * A stored value that can't be read back, e.g. after its class changed, is logged and gives
     * null.
     */
    public Object getObject(String key) {
        return getObject(key, true);
    }

    /**
     * With catchErrors false, a stored value that can't be read back throws to the caller instead.
     */
    public Object getObject(String key, boolean catchErrors) {
        // Objects are read back from the string that setObject stored, and an absent key gives
        // null whatever catchErrors is.
        String encoded = _prefs.getString(key, null);
        if (encoded == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Bad Base64, a class that can no longer be loaded and a changed serialized form all
            // end up here.
            if (!catchErrors) {
                throw new IllegalStateException("Can't read preference " + key, e);
            }
            Log.warn("Can't read preference " + key, e);
            return null;
        }
    }

    /**
     * The value must be Serializable.
     */
    public void setObject(String key, Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
        } catch (IOException e) {
            // A value that isn't Serializable makes writeObject throw NotSerializableException,
            // which is an IOException, so it surfaces here as IllegalArgumentException and nothing
            // is stored.
            throw new IllegalArgumentException("Can't store preference " + key, e);
        }
        setString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }
}
