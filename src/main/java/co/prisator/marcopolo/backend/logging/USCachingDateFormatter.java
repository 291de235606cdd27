/*
 * Formats millisecond timestamps with a fixed pattern in the US locale, reusing the last result
 * when the same timestamp is asked for again. Calls to format() are synchronized, since
 * SimpleDateFormat is not thread-safe and the cache holds two fields that must change together.
 */
package co.prisator.marcopolo.backend.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class USCachingDateFormatter {
    /**
     * -1 marks the cache as empty, so the first call always formats.
     */
    long lastTimestamp = -1;
    String cachedStr = null;

    final SimpleDateFormat sdf;

    public USCachingDateFormatter(String pattern) {
        sdf = new SimpleDateFormat(pattern, Locale.US);
    }

    final public String format(long timestamp) {
        synchronized (this) {
            // Only an exact repeat of the last timestamp reuses the string: 1000 then 1000 formats
            // once, 1000 then 1001 formats twice.
            if (timestamp != lastTimestamp) {
                lastTimestamp = timestamp;
                cachedStr = sdf.format(new Date(timestamp));
            }
            return cachedStr;
        }
    }

    public void setTimeZone(TimeZone tz) {
        sdf.setTimeZone(tz);
    }
}
