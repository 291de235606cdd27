/*
 * Downloads the videos of two conversations, then moves the sample video's _localCreatedAt fifteen
 * days back with an OrmLite update. It starts CleanupService and expects only that video's file to
 * be deleted and its state reset to READY, while the newer video's file stays.
 */
package co.prisator.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import co.prisator.common.SampleAccount;
import co.prisator.common.models.Video;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.stubs.AppDevice;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanupServiceTest {

    /**
     * True only when the row exists and its download is complete; a missing row counts as not
     * downloaded.
     */
    static boolean downloaded(String videoID) {
        Video video = Video.get(videoID);
        return video != null && video.getVideoDownloadState() == Video.VideoDownloadState.COMPLETE;
    }

    @Test
    public void cleanupDeletesDownloadedVideosOlderThanFourteenDaysAndKeepsNewerOnes() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            account.addSecondConversation(1);
            AppDevice device = account.device;
            account.push("nm");
            account.pushSecondConversation();
            assertTrue(device.runUntil(() -> downloaded(SampleAccount.VID) && downloaded(SampleAccount.VID2), 30000));
            // The sample video came fifteen days ago.
            Dao<Video, String> videos = CommonDaoManager.getInstance().getVideoDao();
            UpdateBuilder<Video, String> update = videos.updateBuilder();
            // Fifteen days is past the fourteen-day limit in the test's name, so the sample video
            // falls on the old side.
            update.updateColumnValue("_localCreatedAt", System.currentTimeMillis() - Duration.ofDays(15).toMillis())
                    .where().idEq(SampleAccount.VID);
            update.update();
            // clearObjectCache drops cached Video objects, so Video.get reads the updated
            // timestamp and not a stale copy.
            videos.clearObjectCache();
            // Both paths are read before the service runs, because the checks after it need them.
            File old = new File(Video.get(SampleAccount.VID).getLocalPath());
            File recent = new File(Video.get(SampleAccount.VID2).getLocalPath());

            device.app.startService(new Intent().setClassName(device.app, CleanupService.class.getName()));
            assertTrue(device.runUntil(() -> !old.exists(), 10000));
            // The row is kept; only its download state goes back to READY.
            assertEquals(Video.VideoDownloadState.READY, Video.get(SampleAccount.VID).getVideoDownloadState());
            assertTrue(recent.exists());
        }
    }
}
