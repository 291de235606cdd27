package co.prisator.hbmx;

/**
 * Levels of the messages handed to AppCallbackIntf.logPrint.
 */
public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DBG
}
