/*
 * Drives the recording screen through the export menu and checks what each share item produces.
 * shareFromMenu records a video, picks the robot voice, opens export and taps the item. It then
 * checks that the converter applied the robot effect to the exported file, and a watermark the
 * size of the raw watermark resource to the watermarked file. It also checks that the gallery
 * insert carries that file's path. Each test then checks the intent that was started or the toast
 * that was shown.
 */
package co.prisator.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.OtherApps;
import co.prisator.fliplip.R;
import co.prisator.stubs.AppDevice;
import co.prisator.stubs.hbmx.StandInVideoConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareToFacebookMenuTest {

    /** Records, picks the robot voice and chooses the share menu's item. */
    private static File shareFromMenu(AppDevice device, String item) {
        String key = HomeScreen.record(device).getSelectedVideo().getKey();
        device.tap("acivity_home_fliplip_voice_panel_robot", 50);
        device.tap("fragment_record_and_send_export", 50);
        device.tap(item, 50);
        device.settle(10000);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this the decoder scales to the screen density, and outWidth/outHeight would
        // differ from the resource's pixel size.
        options.inScaled = false;
        // Decoded only to learn the watermark's width and height for the expected "watermark WxH
        // path" entry.
        BitmapFactory.decodeResource(device.app.getResources(), R.raw.fl_watermark, options);
        File watermarked = new File(movies, key + "_watermarked.mp4");
        List<String> applied = StandInVideoConverter.APPLIED;
        assertTrue(applied.contains("audioEffect ROBOT " + new File(movies, key + "_exported.mp4").getAbsolutePath()));
        assertTrue(applied.contains("watermark " + options.outWidth + "x" + options.outHeight + " "
                + watermarked.getAbsolutePath()));
        assertTrue(watermarked.length() > 0);
        // The first insert must be the watermarked video, going into external video media.
        ShadowContentResolver.InsertStatement insert = shadowOf(device.app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(watermarked.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        return watermarked;
    }

    @Test
    public void shareToInstagramSendsTheWatermarkedExportToIt() {
        OtherApps.installSharingApp("com.instagram.android");
        AppDevice device = new AppDevice();
        File file = shareFromMenu(device, "view_export_instagram");

        // The share is the last activity started, and it must carry the watermarked file as a file
        // Uri.
        Intent share = device.started.get(device.started.size() - 1).intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToAMissingFacebookOpensItsStorePage() {
        // Only Instagram takes video shares and activity checks are on, so with no Facebook app
        // installed the item opens Facebook's store page.
        OtherApps.installSharingApp("com.instagram.android");
        AppDevice device = new AppDevice();
        shareFromMenu(device, "view_export_fb");

        Intent store = device.started.get(device.started.size() - 1).intent;
        assertEquals("market://details?id=com.facebook.katana", store.getDataString());
    }

    @Test
    public void saveToGallerySavesTheWatermarkedExportAndSaysSo() {
        AppDevice device = new AppDevice();
        shareFromMenu(device, "view_export_download");

        assertEquals("Video saved to the gallery", device.newToast());
    }
}
