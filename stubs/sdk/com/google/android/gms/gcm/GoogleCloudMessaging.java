// Stand-in for Google Play services' GoogleCloudMessaging (not served here): a single instance that sends nothing.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }
}
