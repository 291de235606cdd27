/*
 * Maps each message type to its MIME type, file extension and export directory; TEXT uses "."
 * while the others use standard public directories from android.os.Environment.
 */
package co.prisator.common.utils;

import android.os.Environment;

public enum MessageType {
    TEXT("text/plain", ".txt", "."),
    VIDEO("video/mp4", ".mp4", Environment.DIRECTORY_MOVIES),
    GIF("image/gif", ".gif", Environment.DIRECTORY_PICTURES),
    AUDIO("audio/*", ".m4a", Environment.DIRECTORY_MUSIC);

    public final String _mimeType;
    public final String _fileExtension;
    public final String _exportDirectory;

    MessageType(String mimeType, String fileExtension, String exportDirectory) {
        _mimeType = mimeType;
        _fileExtension = fileExtension;
        _exportDirectory = exportDirectory;
    }
}
