package co.prisator.common.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

import java.util.List;
import java.util.TimeZone;

/**
 * The %d and %date converter that IdAppendingLayout installs. Dates are written in a US locale,
 * whatever the device's locale. Options: the date pattern (ISO8601 when absent), then a time zone.
 */
public class USDateConverter extends ClassicConverter {

    private USCachingDateFormatter _formatter;

    @Override
    public void start() {
        String pattern = getFirstOption();
        if (pattern == null || pattern.equals(CoreConstants.ISO8601_STR)) {
            pattern = CoreConstants.ISO8601_PATTERN;
        }
        _formatter = new USCachingDateFormatter(pattern);
        List<String> options = getOptionList();
        if (options != null && options.size() > 1) {
            _formatter.setTimeZone(TimeZone.getTimeZone(options.get(1)));
        }
        super.start();
    }

    @Override
    public String convert(ILoggingEvent event) {
        return _formatter.format(event.getTimeStamp());
    }
}
