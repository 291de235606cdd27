/*
 * Logback appender that sends each formatted log event to Crashlytics and reports ERROR-level
 * events as non-fatal exceptions. setEncoder must be called before start, since start refuses to
 * run without an encoder layout and append drops events until the appender is started.
 */
package co.prisator.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.crashlytics.android.Crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This appender passes each logging message along to Crashlytics
 * and reports errors as non-fatal events.
 */
public class CrashlyticsAppender extends AppenderBase<ILoggingEvent> {

    private static final Logger Log = LoggerFactory.getLogger(CrashlyticsAppender.class);

    private PatternLayoutEncoder encoder;

    @Override
    public void start() {
        if (encoder == null || encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
        } else {
            super.start();
        }
    }

    @Override
    protected void append(final ILoggingEvent event) {
        if (!isStarted()) {
            return;
        }

        // Only the encoder's layout is used, to format the line that goes into the Crashlytics
        // log.
        Crashlytics.log(encoder.getLayout().doLayout(event));

        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            // The event's own throwable is reported when present, otherwise an Exception holding
            // the formatted message, so each started ERROR event yields one report.
            ThrowableProxy exception = (ThrowableProxy)event.getThrowableProxy();

            if (exception != null && exception.getThrowable() != null) {
                Crashlytics.logException(exception.getThrowable());
            } else {
                Crashlytics.logException(new Exception(event.getFormattedMessage()));
            }

            // This INFO message is below ERROR, so if it passes back through this appender it is
            // only logged, not reported as another exception.
            Log.info("Logging non-fatal event to Crashlytics");
        }
    }

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }
}
