/*
 * Captures every logging event that reaches the logback root logger, from construction until
 * close, so that tests can ask whether a line of a given level and text was logged.
 */
package co.prisator.common;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/** What the app logs through slf4j while this is open. */
public final class AppLog extends AppenderBase<ILoggingEvent> implements Closeable {
    private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    /**
     * Copy-on-write, so has can iterate while the app's threads keep appending.
     */
    private final List<ILoggingEvent> events = new CopyOnWriteArrayList<ILoggingEvent>();

    public AppLog() {
        setContext(root.getLoggerContext());
        // The appender is started before it is attached, since logback drops events sent to an
        // appender that is not started.
        start();
        root.addAppender(this);
    }

    @Override
    protected void append(ILoggingEvent event) {
        events.add(event);
    }

    /** Whether a line of the level, holding the text, was logged. */
    public boolean has(Level level, String text) {
        for (ILoggingEvent event : events) {
            // The level must match exactly, and the text must be a substring of the message with
            // its arguments filled in.
            if (event.getLevel().equals(level) && event.getFormattedMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Events gathered so far stay readable through has after close.
        root.detachAppender(this);
    }
}
