package co.prisator.common.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import co.prisator.common.SampleAccount;
import co.prisator.common.models.Video;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransmissionManagerTest {

    @Test
    public void pushedVideoIsDownloadedIntoItsPathAndMarkedDownloaded() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            account.push("nm");

            assertTrue(account.device.runUntil(() -> Video.get(SampleAccount.VID) != null
                    && Video.get(SampleAccount.VID).getVideoDownloadState() == Video.VideoDownloadState.COMPLETE, 30000));
            assertArrayEquals(SampleAccount.VIDEO, Files.readAllBytes(Paths.get(Video.get(SampleAccount.VID).getLocalPath())));
        }
    }
}
