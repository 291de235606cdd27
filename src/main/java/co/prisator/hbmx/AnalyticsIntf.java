/*
 * Callbacks the app supplies to receive tracking events, each with a type, an id and string
 * key-value pairs.
 */
package co.prisator.hbmx;

import java.util.HashMap;

public abstract class AnalyticsIntf {
    public abstract void trackMessageWithID(String strType, String strId, HashMap<String, String> keyValues);

    public abstract void trackOutboundMessageWithID(String strType, String strId, HashMap<String, String> keyValues);
}
