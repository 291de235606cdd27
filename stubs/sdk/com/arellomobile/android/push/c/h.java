// Stand-in for a settings holder of the old Pushwoosh SDK (not served here): keeps the flag the app sets.
package com.arellomobile.android.push.c;

public class h {

    public static boolean a;
}
