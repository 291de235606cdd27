/*
 * Logentries appender whose layout is a plain PatternLayout built from the suffix pattern.
 */
package co.prisator.common.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

/**
 * LogentriesAppender that builds its layout from the suffix pattern.
 */
public class LogentriesAppender extends com.logentries.logback.LogentriesAppender {

    @Override
    public Layout<ILoggingEvent> buildLayout() {
        PatternLayout appenderLayout = new PatternLayout();
        appenderLayout.setPattern(getSuffixPattern());
        appenderLayout.setContext(getContext());
        // The layout gets the appender's context and is started before it is returned, so it is
        // ready to format events.
        appenderLayout.start();

        return appenderLayout;
    }
}
