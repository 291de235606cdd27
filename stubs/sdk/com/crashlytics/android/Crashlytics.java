// Stand-in for the Crashlytics SDK (not served here): records what it is given and sends nothing.
package com.crashlytics.android;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final int MAX_RECORDS = 64;

    /** The user's name, id and e-mail and the custom keys, by key. */
    private static final Map<String, Object> keys = new HashMap<String, Object>();
    /** The latest log lines and non-fatal exceptions, oldest first. */
    private static final Deque<Object> records = new ArrayDeque<Object>();

    private static Crashlytics instance;
    private CrashlyticsListener listener;

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    public void setListener(CrashlyticsListener listener) {
        this.listener = listener;
    }

    public static void setUserName(String userName) {
        put("userName", userName);
    }

    public static void setUserIdentifier(String userIdentifier) {
        put("userIdentifier", userIdentifier);
    }

    public static void setUserEmail(String userEmail) {
        put("userEmail", userEmail);
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setBool(String key, boolean value) {
        put(key, value);
    }

    public static void setInt(String key, int value) {
        put(key, value);
    }

    public static void log(String message) {
        record(message);
    }

    public static void logException(Throwable throwable) {
        record(throwable);
    }

    private static synchronized void put(String key, Object value) {
        keys.put(key, value);
    }

    private static synchronized void record(Object entry) {
        if (records.size() == MAX_RECORDS) {
            records.removeFirst();
        }
        records.addLast(entry);
    }
}
