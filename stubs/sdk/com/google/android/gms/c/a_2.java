// Stand-in for Google Play services' GoogleCloudMessaging (not served here): a single instance that sends nothing.
package com.google.android.gms.c;

import android.content.Context;

public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 a(Context context) {
        return instance;
    }
}
