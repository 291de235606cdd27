/*
 * Immutable error value carrying a code, a message, the source file and line where it arose, and a
 * map of extra details.
 */
package co.prisator.hbmx;

import java.util.HashMap;

public final class Error {

    public Error(
            ErrorCode code,
            String message,
            String file,
            int line,
            HashMap<String, String> info) {
        this.mCode = code;
        this.mMessage = message;
        this.mFile = file;
        this.mLine = line;
        this.mInfo = info;
    }

    public final ErrorCode getCode() { return mCode; }

    public final String getMessage() { return mMessage; }

    public final String getFile() { return mFile; }

    public final int getLine() { return mLine; }

    /**
     * Returns the map passed to the constructor, not a copy, so changes made through it are seen
     * by every holder of this Error.
     */
    public final HashMap<String, String> getInfo() { return mInfo; }

    final ErrorCode mCode;

    final String mMessage;

    final String mFile;

    final int mLine;

    final HashMap<String, String> mInfo;

}
