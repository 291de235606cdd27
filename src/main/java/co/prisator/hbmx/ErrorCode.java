/*
 * Codes an Error can carry; because NO_ERROR is among them, an Error object can also report
 * success.
 */
package co.prisator.hbmx;

public enum ErrorCode {
    NO_ERROR,
    INVALID_PARAMETER,
    INVALID_DATA_FORMAT,
    PROCESS_INTERRUPTED,
    FAILED_TO_CONNECT,
    NETWORK_ERROR,
    NOT_IMPLEMENTED,
    OUT_OF_MEMORY,
    TIMEOUT,
    ERROR_STATEMENT,
    GIF_INITIALIZATION_FAILED,
    FILE_NOT_FOUND,
    INVALID_REQUEST,
    END_OF_FILE,
    FILE_TOO_SMALL,
    TRY_AGAIN,
    UNKNOWN_ERROR,
    OPENGL_ERROR
}
