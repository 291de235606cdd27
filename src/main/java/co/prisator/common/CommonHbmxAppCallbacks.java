/*
 * Callbacks that the native video layer calls to send its log lines to SLF4J loggers and to save
 * finished thumbnails as JPEG files at each video's thumb path.
 */
package co.prisator.common;

import android.graphics.Bitmap;

import co.prisator.common.models.Video;
import co.prisator.common.utils.ImageUtils;
import co.prisator.hbmx.AppCallbackIntf;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.VideoSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonHbmxAppCallbacks extends AppCallbackIntf {

    /**
     * Builds the logger name from this class's package plus the prefix up to its first dot. For
     * example, "video.encoder" becomes "co.prisator.common.video".
     */
    @Override
    public void logPrint(LogLevel level, String prefix, int num, String file, String message) {
        // Uses the runtime class, so a subclass in another package logs under that package
        // instead.
        int nameStart = getClass().getName().lastIndexOf(".");

        int prefixEnd = prefix.indexOf(".");
        String appendedPrefix;
        if (prefixEnd >= 0) {
            appendedPrefix = prefix.substring(0, prefixEnd);
        } else {
            appendedPrefix = prefix;
        }

        Logger margoLog = LoggerFactory.getLogger(getClass().getName().substring(0, nameStart + 1) + appendedPrefix);

        // ERROR, WARN, INFO and DBG map to the matching logger method; any other level is logged
        // at trace.
        switch (level) {
            case ERROR: margoLog.error(message); break;
            case WARN: margoLog.warn(message); break;
            case INFO: margoLog.info(message); break;
            case DBG: margoLog.debug(message); break;
            default: margoLog.trace(message);
        }
    }

    @Override
    public void thumbCreated(String videoGuid, byte[] rgba, VideoSettings settings) {
        Video video = Video.get(videoGuid);
        // Unknown GUIDs are ignored; otherwise the RGBA bytes are turned into a bitmap using the
        // settings and written at full JPEG quality (100).
        if (video != null) {
            Bitmap bitmap = ImageUtils.createBitmapFromARGB(rgba, settings);
            ImageUtils.saveBitmapAsJPEG(bitmap, video.getThumbPath(), 100);
        }
    }

    @Override
    public void animatedThumbCreated(String videoGuid, String animGifPathForVideo) {
    }
}
