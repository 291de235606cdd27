/*
 * Image helpers: video thumbnails, conversion between Bitmap and pixel byte arrays, JPEG saving,
 * and three LRU caches for user photos, conversation photos and animated GIFs. The static
 * initializer sizes every cache from the display size in inches and fixes six avatar colors.
 * createThumbnail tries MediaMetadataRetriever first and falls back to ThumbnailUtils before
 * writing a JPEG to the video's thumb path.
 */
package co.prisator.common.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.LruCache;

import co.prisator.common.CommonApplication;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Video;
import co.prisator.hbmx.ColorFormat;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.VideoSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.droidsonroids.gif.GifDrawable;

public class ImageUtils {
    private static final Logger Log = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * Capacity of each cache; LruCache without a sizeOf override counts entries, so this is a
     * number of images. A display of 2 by 4 inches gives (2 + 1) * (4 + 2) = 18 entries.
     */
    private static final int MAX_PHOTOS_ON_SCREEN;
    private static LruCache<String, Bitmap> _userPhotoCache;
    private static LruCache<String, Bitmap> _conversationPhotoCache;
    private static LruCache<String, GifDrawable> _animatedGifCache;

    private static final int[] AVATAR_COLORS;

    static {
        Point size = CommonApplication.getInstance().getDisplaySizeInches();
        MAX_PHOTOS_ON_SCREEN = ((size.x + 1) * (size.y + 2));

        Log.info("Setting image caches to " + MAX_PHOTOS_ON_SCREEN);
        _userPhotoCache = new LruCache<String, Bitmap>(MAX_PHOTOS_ON_SCREEN);
        _conversationPhotoCache = new LruCache<String, Bitmap>(MAX_PHOTOS_ON_SCREEN);
        // Only GIFs evicted to make room are stopped; those dropped by remove or replaced by put
        // arrive with evicted false and keep running.
        _animatedGifCache = new LruCache<String, GifDrawable>(MAX_PHOTOS_ON_SCREEN) {
            @Override
            protected final void entryRemoved(boolean evicted, String key, GifDrawable oldValue, GifDrawable newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                if (evicted) {
                    oldValue.stop();
                }
            }
        };


        // Six fixed colors, in the order named by their comments.
        AVATAR_COLORS = new int[]{
                Color.parseColor("#f24841"), //red
                Color.parseColor("#febc2b"), //orange
                Color.parseColor("#f2e03f"), //yellow
                Color.parseColor("#b0d619"), //green
                Color.parseColor("#38c0e7"), //blue
                Color.parseColor("#b76ddc") //purple
        };
    }

    /**
     * A conversation photo can be cached under two keys, the plain id and the id followed by
     * "-circle"; both are dropped.
     */
    public static void clearCachedPhoto(Conversation conversation) {
        _conversationPhotoCache.remove("" + conversation.getID());
        _conversationPhotoCache.remove(conversation.getID() + "-circle");
    }

    /**
     * Returns false when neither source yields a frame; an IOException comes only from writing the
     * JPEG file.
     */
    public static boolean createThumbnail(Video video) throws IOException {
        Bitmap thumb = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.getLocalPath());
            // Any failure here, including a Throwable from native code, is logged and leaves thumb
            // null so the ThumbnailUtils fallback runs.
            thumb = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        } catch (Throwable throwable) {
            Log.warn("Failed to generate thumbnail using MediaMetadataRetriever", throwable);
        } finally {
            // Released in finally so the retriever is freed whether or not a frame was obtained.
            if (retriever != null) {
                retriever.release();
            }
        }

        if (thumb == null) {
            thumb = ThumbnailUtils.createVideoThumbnail(video.getLocalPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        }

        boolean success = true;
        if (thumb == null) {
            String errorString = "cannot generate thumbnail for: " + video.getLocalPath();
            Log.error(errorString, new Throwable(errorString));
            success = false;
        } else {
            FileOutputStream output = new FileOutputStream(video.getThumbPath());
            // Written at full quality to the thumb path, replacing any earlier thumbnail.
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
            output.close();
        }

        return success;
    }

    public static Image toImage(Bitmap bitmap) {
        // rowBytes times height is the byte count copyPixelsToBuffer writes, row padding included;
        // a 100-pixel-wide ARGB_8888 row is 400 bytes.
        int size = bitmap.getRowBytes() * bitmap.getHeight();
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] byteArray = new byte[size];
        // copyPixelsToBuffer advanced the buffer's position; rewinding to 0 lets get read from the
        // first pixel.
        byteBuffer.rewind();
        try {
            byteBuffer.get(byteArray, 0, byteArray.length);
        } catch (BufferUnderflowException e) {
            Log.warn("Failed to get bytes from bitmap", e);
        }
        return new Image(byteArray, bitmap.getWidth(), bitmap.getHeight(), ColorFormat.ARGB32BIT);
    }

    public static Bitmap createBitmapFromARGB(byte[] data, VideoSettings videoSettings) {

        // Rotate each 4-byte pixel in place: the first byte moves to the end.
        for (int i = 0; i < data.length; i += 4) {
            // Bytes A, R, G, B become R, G, B, A, the in-memory byte order copyPixelsFromBuffer
            // uses for ARGB_8888. The caller's array is changed, and its length must be a multiple
            // of 4.
            byte a = data[i];
            byte r = data[i + 1];
            byte g = data[i + 2];
            byte b = data[i + 3];
            data[i] = r;
            data[i + 1] = g;
            data[i + 2] = b;
            data[i + 3] = a;
        }

        // Width and height come from videoSettings, so data must hold at least width * height * 4
        // bytes for the copy below.
        Bitmap bitmap = Bitmap.createBitmap(videoSettings.getWidth(), videoSettings.getHeight(), Bitmap.Config.ARGB_8888);

        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        return bitmap;
    }

    /**
     * An IOException is logged and not passed on to the caller.
     */
    public static void saveBitmapAsJPEG(Bitmap bitmap, String path, int quality) {
        try {
            FileOutputStream output = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            output.flush();
            output.close();
        } catch (IOException e) {
            Log.error("Error saving thumb", e);
        }

    }
}
