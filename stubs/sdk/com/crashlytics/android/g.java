// Stand-in for the Crashlytics SDK (not served here): records what it is given and sends nothing.
package com.crashlytics.android;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class g {

    private static final int MAX_RECORDS = 64;

    /** The user's name, id and e-mail and the custom keys, by key. */
    private static final Map<String, Object> keys = new HashMap<String, Object>();
    /** The latest log lines and non-fatal exceptions, oldest first. */
    private static final Deque<Object> records = new ArrayDeque<Object>();

    private static g instance;
    private v listener;

    public g() {
        instance = this;
    }

    public static g f() {
        return instance;
    }

    public void a(v listener) {
        this.listener = listener;
    }

    public static void c(String userName) {
        put("userName", userName);
    }

    public static void b(String userIdentifier) {
        put("userIdentifier", userIdentifier);
    }

    public static void d(String userEmail) {
        put("userEmail", userEmail);
    }

    public static void a(String key, String value) {
        put(key, value);
    }

    public static void a(String key, boolean value) {
        put(key, value);
    }

    public static void a(String key, int value) {
        put(key, value);
    }

    public static void a(String message) {
        record(message);
    }

    public static void a(Throwable throwable) {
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
