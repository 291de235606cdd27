/*
 * Logback appender that forwards each formatted log line to Crashlytics as a breadcrumb and, for
 * ERROR-level events, also records a non-fatal exception. It must be given a PatternLayoutEncoder
 * with a layout before start(); without one the appender never starts and drops every event.
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.crashlytics.android.Crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashlyticsAppender extends AppenderBase<ILoggingEvent> {
    private static final Logger Log = LoggerFactory.getLogger(CrashlyticsAppender.class);

    private PatternLayoutEncoder encoder;

    @Override
    public void start() {
        // Refusing to start here keeps isStarted() false, which makes append() return early for
        // every event.
        if (this.encoder == null || this.encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }

        super.start();
    }

    @Override
    protected void append(ILoggingEvent event) {
        if (!isStarted()) {
            return;
        }

        String msg = encoder.getLayout().doLayout(event);
        Crashlytics.log(msg);
        // ERROR is the only Logback level at or above ERROR, so only errors become non-fatal
        // reports; lower levels go out only as log text.
        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            // Assumes the event's throwable proxy is a ThrowableProxy; when the event carries no
            // exception, a new Exception built from the formatted message is reported instead, so
            // each error still yields a stack trace.
            ThrowableProxy tp = (ThrowableProxy) event.getThrowableProxy();
            if (tp != null && tp.getThrowable() != null) {
                Crashlytics.logException(tp.getThrowable());
            }
            else {
                Crashlytics.logException(new Exception(event.getFormattedMessage()));
            }
            Log.info("Logging non-fatal event to Crashlytics");
        }
    }

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }
}
