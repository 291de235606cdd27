/*
 * Logentries Logback appender that holds back all events until a Logentries token can be read from
 * the initialized model library. Once found, the token is stored and passed to the base appender,
 * and events go through from then on.
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import co.prisator.marcopolo.backend.ModelLibrary;

public class LogentriesAppender extends com.logentries.logback.LogentriesAppender {
    /**
     * Static, so once one appender instance finds the token, every instance treats it as known; it
     * is never read again.
     */
    private static String _token;

    @Override
    protected void append(ILoggingEvent eventObject) {
        // Looks up settings only while no token is held and the library reports it is initialized;
        // events arriving before that are dropped, not queued.
        if (_token == null && ModelLibrary.isInitialized()) {
            ModelLibrary.LibrarySettings librarySettings = ModelLibrary.getInstance().getLibrarySettings();
            if (librarySettings != null) {
                _token = librarySettings.logentriesToken;
                setToken(_token);
            }
        }

        // Don't try to log anything before we have the token.
        if (_token != null) {
            super.append(eventObject);
        }
    }
}
