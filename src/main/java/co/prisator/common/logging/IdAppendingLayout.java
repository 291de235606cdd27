/*
 * Logback pattern layout that tags each formatted line with the stored server user id, the current
 * session id and the device id.
 */
package co.prisator.common.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import co.prisator.common.ModelLibrary;
import co.prisator.common.utils.Preferences;

public class IdAppendingLayout extends PatternLayout {
    public IdAppendingLayout() {
        // defaultConverterMap is a static map in logback's PatternLayout, so %d and %date resolve
        // to USDateConverter in any pattern layout that parses its pattern after this constructor
        // runs.
        defaultConverterMap.put("d", USDateConverter.class.getName());
        defaultConverterMap.put("date", USDateConverter.class.getName());
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        String logEntry = super.doLayout(event);
        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        Preferences prefs = Preferences.getInstance();
        String sessionId = modelLibrary.getSessionID();
        StringBuilder builder = new StringBuilder();
        // A missing preference value is appended as the text null, and the newline follows the
        // ids.
        builder.append(logEntry).append(" uid=").append(prefs.getString("SERVER_USER_ID")).append(" sid=").append(sessionId).append(" did=").append(prefs.getString("DEVICE_ID")).append("\n");

        return builder.toString();
    }
}
