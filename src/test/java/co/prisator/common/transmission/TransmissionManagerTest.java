/*
 * Drives a sample account through a push and checks the video download it causes. The first test
 * compares the downloaded file's bytes with the sample video. The second deletes the sample video
 * file under the account's data directory, then compares the process's open download files before
 * and after the push. Both tests poll the device until the video's download state is COMPLETE.
 */
package co.prisator.common.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.prisator.common.SampleAccount;
import co.prisator.common.models.Video;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransmissionManagerTest {

    @Test
    public void pushedVideoIsDownloadedIntoItsPathAndMarkedDownloaded() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            account.push("nm");

            // Video.get is checked for null first because the video only exists once the push has
            // been processed; runUntil returns false if the condition is not met within the 30000
            // limit.
            assertTrue(account.device.runUntil(() -> Video.get(SampleAccount.VID) != null
                    && Video.get(SampleAccount.VID).getVideoDownloadState() == Video.VideoDownloadState.COMPLETE, 30000));
            assertArrayEquals(SampleAccount.VIDEO, Files.readAllBytes(Paths.get(Video.get(SampleAccount.VID).getLocalPath())));
        }
    }

    @Test
    public void downloadThatTheServerAnswersWithNotFoundLeavesNoFileOpen() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            Files.delete(new File(account.data, "videos/" + SampleAccount.VID + ".mp4").toPath());
            // Taken before the push so that files already open are not counted against the
            // download.
            List<String> openBefore = openDownloadFiles();
            account.push("nm");

            assertTrue(account.device.runUntil(() -> Video.get(SampleAccount.VID) != null
                    && Video.get(SampleAccount.VID).getVideoDownloadState() == Video.VideoDownloadState.COMPLETE, 30000));
            List<String> opened = openDownloadFiles();
            // Only files first opened after the push remain, and an empty list passes.
            opened.removeAll(openBefore);
            assertEquals(Collections.emptyList(), opened);
        }
    }

    /** The download temp files that this process holds open. */
    private static List<String> openDownloadFiles() throws IOException {
        List<String> files = new ArrayList<String>();
        // Each entry in /proc/self/fd is a symbolic link from one of this process's open
        // descriptors to its target, so this only works on Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor can close between the listing and the read of its link, including
                // the stream's own, so that IOException just skips the entry.
                try {
                    String target = Files.readSymbolicLink(fd).toString();
                    if (target.contains("hbcore")) {
                        files.add(target);
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return files;
    }
}
