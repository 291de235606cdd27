package co.prisator.common.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Formats timestamps with a US locale, reusing the last result when the same timestamp is formatted again.

public class USCachingDateFormatter {

    long lastTimestamp = -1;
    String cachedStr = null;
    final SimpleDateFormat sdf;

    public USCachingDateFormatter(String format) {
        sdf = new SimpleDateFormat(format, Locale.US);
    }

    public final String format(long timestamp) {
        // SimpleDateFormat is not thread-safe, and lastTimestamp and cachedStr must change
        // together, so both stay under one lock.
        synchronized(this) {
            if (timestamp != lastTimestamp) {
                lastTimestamp = timestamp;
                cachedStr = sdf.format(new Date(timestamp));
            }
            return cachedStr;
        }
    }

    // The cached string was formatted in the old zone, so it is dropped.
    public synchronized void setTimeZone( TimeZone tz ) {
        sdf.setTimeZone( tz );
        lastTimestamp = -1;
    }
}
