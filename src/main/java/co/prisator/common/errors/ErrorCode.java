/*
 * Enumerates result codes: success, client error, server error and unrecoverable error.
 */
package co.prisator.common.errors;

public enum ErrorCode {
    SUCCESS,
    CLIENT_ERROR,
    SERVER_ERROR,
    UNRECOVERABLE_ERROR;
}
