/*
 * Logback pattern layout that routes %d and %date through a US-locale date converter and ends each
 * formatted line with the current user id, session id and device id. The ids are read fresh on
 * every call, from the model library and from stored preferences.
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.Preferences;

public class IdAppendingLayout extends PatternLayout {
    public IdAppendingLayout() {
        super();
        // Overriding both keys in the default converter map makes every date pattern in this
        // layout use USDateConverter in place of Logback's standard one.
        defaultConverterMap.put("d", USDateConverter.class.getName());
        defaultConverterMap.put("date", USDateConverter.class.getName());
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        String message = super.doLayout(event);

        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        Preferences preferences = Preferences.getInstance();

        String sessionId = modelLibrary.getSessionID();
        String userId = preferences.getString("SERVER_USER_ID");
        String deviceId = preferences.getString("DEVICE_ID");

        // Missing ids print as the text "null". The trailing newline is added here, so the pattern
        // itself should not end with one.
        return message + " - uid=" + userId + " sid=" + sessionId + " did=" + deviceId + "\n";
    }
}
