// Stand-in for the old Pushwoosh SDK's network settings (not served here): keeps the SSL switch the app sets; nothing is sent.
package com.arellomobile.android.push.utils;

public class NetworkUtils {

    public static boolean useSSL;
}
