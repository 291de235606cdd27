/*
 * Frees storage by deleting local video files that are no longer needed. A video qualifies when
 * its upload and download are both complete and it is not playing from a file. Its .mp4 is deleted
 * once fourteen days have passed since it was last played or created. Its download state is then
 * reset to READY and saved, so the video can be fetched again.
 */
package co.prisator.common.services;

import android.app.IntentService;
import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.models.Video;
import co.prisator.common.utils.FileUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(CleanupService.class);

    public CleanupService() {
        super("co.prisator.common.services.CleanupService");
    }

    protected void onHandleIntent(Intent intent) {
        Log.info("Running cleanup service");
        File filesDir = CommonApplication.getEnvironment().getFilesDir();
        for (Video video : Video.getAll()) {
            if (!video.isPlayingFromFile() && video.getVideoUploadState() == Video.VideoUploadState.COMPLETE && video.getVideoDownloadState() == Video.VideoDownloadState.COMPLETE) {
                // The later of the play start and creation times is used, so an old video that was
                // played recently is kept.
                long max = Math.max(video.getUserPlayStartAt(), video.getLocalCreatedAt());
                // 1209600000 ms is 14 days, so a video created 20 days ago but played 3 days ago
                // is kept.
                if (System.currentTimeMillis() - max > 1209600000) {
                    String filenameFromKey = FileUtils.getFilenameFromKey(video.getKey() + ".mp4");
                    File file = new File(filesDir, filenameFromKey);
                    long length = file.length();
                    // Integer division truncates the size to tenths of a MB: 2,345,678 bytes gives
                    // 23, logged as 2.3 MB.
                    Log.info("Cleaning up: " + filenameFromKey + " size: " + (((double) (length / 100000)) / 10.0d) + " MB");
                    file.delete();
                    video.setVideoDownloadState(Video.VideoDownloadState.READY);
                    video.update();
                }
            }
        }
    }
}
