/*
 * Converts a video into a shareable file and hands it to a share target, the gallery or Facebook
 * Messenger. Each export method picks gallery and watermark options and then calls
 * convertFileWithCompletion. That method shows a progress dialog and runs an ApplyAudioEffectTask.
 * In the background it applies the audio effect, adds an optional watermark and optionally
 * registers the file with MediaStore, then passes the final file to a callback. _messageType is
 * shared state: some export methods change it, and it decides the export directory, the file
 * extension and the MediaStore table.
 */
package co.prisator.common.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;
import co.prisator.common.R;
import co.prisator.common.models.Video;
import co.prisator.common.tasks.ApplyAudioEffectTask;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.ImageUtils;
import co.prisator.common.utils.MessageType;
import co.prisator.common.utils.MessengerUtils;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.VideoConverterIntf;

import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all aspects of exporting a video to a share platform.
 */
public class VideoExporter {
    static final Logger Log = LoggerFactory.getLogger(VideoExporter.class);
    /**
     * Static, so one watermark drawable serves every exporter. It must be set through
     * setWatermarkResource before any export that watermarks.
     */
    private static int _watermarkResource;
    String _message;
    Context _context;
    MessageType _messageType;
    private ExportableVideo _video;

    /**
     * The watermark position (-1, -1) is passed unchanged to the converter as its offsets.
     */
    private Pair<Integer, Integer> _defaultWatermarkLocation;

    public VideoExporter(Context context, ExportableVideo video) {
        _context = context;
        _video = video;
        _messageType = video.getMessageType();

        _defaultWatermarkLocation = new Pair<Integer, Integer>(-1, -1);
    }

    public static void setWatermarkResource(int watermarkResource) {
        _watermarkResource = watermarkResource;
    }

    public void exportToMessengerPackage(final String messengerPackage, boolean saveToGallery,
                                         final Runnable insertVideoRunnable) {
        // GIFs are sent to messenger packages as video. This changes the exporter's own type, so
        // later steps and later calls use the video directory and extension.
        if (_messageType == MessageType.GIF) {
            _messageType = MessageType.VIDEO;
        }

        Pair<Integer, Integer> watermarkPosition = _defaultWatermarkLocation;

        VideoQualityProfile videoQualityProfile = CommonApplication.getEnvironment().getVideoQualityProfile();
        // For example, a 640x480 profile is not square. With a package containing "instagram", the
        // watermark offsets become (-30, -30) instead of the default.
        boolean outputIsSquare = videoQualityProfile.getVideoHeight() == videoQualityProfile.getVideoWidth();
        if ((messengerPackage.contains("instagram")) && (!outputIsSquare)) {
            watermarkPosition = new Pair<Integer, Integer>(-30,-30);
        }

        convertFileWithCompletion(saveToGallery, watermarkPosition, new ConversionCallback() {
            @Override
            public void onConverted(File file) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage(messengerPackage);
                    shareIntent.putExtra("sms_body", _message);
                    // The intent always declares the VIDEO MIME type, even when _messageType is
                    // AUDIO.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    shareIntent.setType(MessageType.VIDEO._mimeType);
                    _context.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Log.warn("Failed to start messenger", e);
                    MessengerUtils.openPlayStore(_context, messengerPackage);
                }

                // This runs whether or not the share activity started.
                if (insertVideoRunnable != null) {
                    insertVideoRunnable.run();
                }
            }
        });
    }

    public void exportToFacebookMessenger(final Activity activity, final boolean reply,
                                          final Runnable insertVideoRunnable) {
        // There is no gallery insert, and the null location skips watermarking. _messageType is
        // left as it is, so GIFs keep their own MIME type here.
        convertFileWithCompletion(false, null, new ConversionCallback() {
            @Override
            public void onConverted(File file) {
                ShareToMessengerParamsBuilder builder =
                        ShareToMessengerParams.newBuilder(Uri.fromFile(file), _messageType._mimeType);

                // The activity's intent is swapped for the stored reply intent just for the finish
                // call, then restored. Code that later reads activity.getIntent() still sees the
                // original.
                if (reply) {
                    Intent messengerIntent = activity.getIntent();
                    activity.setIntent(FbmReplyManager.getInstance().getFbmReplyIntent());

                    com.facebook.messenger.MessengerUtils.finishShareToMessenger(activity, builder.build());

                    activity.setIntent(messengerIntent);
                } else {
                    com.facebook.messenger.MessengerUtils.shareToMessenger(activity, 1, builder.build());
                }


                if (insertVideoRunnable != null) {
                    insertVideoRunnable.run();
                }
            }
        });
    }

    public void exportToGallery(final Runnable insertVideoRunnable) {
        // Audio-only exports are saved to the gallery as video. This also switches the directory
        // and extension used for the file.
        if (_messageType == MessageType.AUDIO) {
            _messageType = MessageType.VIDEO;
        }

        convertFileWithCompletion(true, _defaultWatermarkLocation, new ConversionCallback() {
            @Override
            public void onConverted(File file) {
                Toast.makeText(_context, _context.getString(R.string.exported_video), Toast.LENGTH_SHORT).show();

                if (insertVideoRunnable != null) {
                    insertVideoRunnable.run();
                }
            }
        });
    }

    /**
     * addToGallery inserts the result into MediaStore. A null watermarkLocation skips
     * watermarking. The callback receives the file in getPublicDirectory() under the last name
     * produced by the chain.
     */
    private void convertFileWithCompletion(final boolean addToGallery,
                                           final Pair<Integer, Integer> watermarkLocation,
                                           final ConversionCallback callback) {

        final ProgressDialog progressDialog = new ProgressDialog(_context);
        progressDialog.setMessage(_context.getString(R.string.common_working));
        progressDialog.show();

        final Video video = _video.getVideo();
        // Computed once, before the task runs, from the type as it stands at call time.
        final boolean audioOnly = _messageType == MessageType.AUDIO;

        // For example, key "k" gives the task output name built from "k_exported" plus the type's
        // file extension.
        final String filenameWithSuffix = getFilenameWithSuffix(video, "_exported");
        final ApplyAudioEffectTask task =
            new ApplyAudioEffectTask(video, filenameWithSuffix, _video.getAudioEffect(), audioOnly) {

                private String _filename;

                @Override
                public void doInBackground() {
                    // GIFs skip the audio effect step and continue from the unsuffixed file for
                    // the key.
                    if (_messageType == MessageType.GIF) {
                        _filename = getFilenameWithSuffix(video,"");
                    } else {
                        super.doInBackground();
                        _filename = filenameWithSuffix;
                    }

                    // Watermarking reads the current file and writes a "_watermarked" file, which
                    // then becomes the file that is exported.
                    if (watermarkLocation != null) {
                        String watermarkedFilename = getFilenameWithSuffix(video, "_watermarked");
                        VideoExporter.this.addWatermark(_filename, watermarkedFilename, watermarkLocation);

                        _filename = watermarkedFilename;
                    }

                    // The MediaStore table follows the current type. An AUDIO path is stored with
                    // getPath rather than getAbsolutePath.
                    if (addToGallery) {
                        File publicFile = new File(getPublicDirectory(), _filename);
                        ContentValues values = new ContentValues();

                        if (_messageType == MessageType.GIF) {
                            values.put(MediaStore.Images.ImageColumns.DATA, publicFile.getAbsolutePath());
                            _context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else if (_messageType == MessageType.VIDEO) {
                            values.put(MediaStore.MediaColumns.DATA, publicFile.getAbsolutePath());
                            _context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        } else if (_messageType == MessageType.AUDIO) {
                            values.put(MediaStore.Audio.Media.DATA, publicFile.getPath());
                            _context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        }

                        MessengerUtils.updateMediaLibrary(_context, publicFile);
                    }
                }

                @Override
                public void onPostExecute() {
                    // onPostExecute dismisses the progress dialog before the callback starts any
                    // share activity.
                    progressDialog.dismiss();

                    if (callback != null) {
                        callback.onConverted(new File(getPublicDirectory(), _filename));
                    }
                }
            };

        task.execute();
    }

    /**
     * Both files are resolved in the public directory of the current type. The drawable is decoded
     * with inScaled off, so it keeps its pixel size instead of being scaled to the screen density.
     * Half its width and height go to the converter along with the location offsets.
     */
    final void addWatermark(String inputFilename, String outputFilename,
                            Pair<Integer, Integer> watermarkLocation) {

        File inputFile = new File(getPublicDirectory(), inputFilename);
        File outputFile = new File(getPublicDirectory(), outputFilename);

        VideoConverterIntf converter = Hbmx.videoConverter(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap watermarkImage = BitmapFactory.decodeResource(_context.getResources(),
                _watermarkResource, options);

        converter.addWatermarkToVideo(
            ImageUtils.toImage(watermarkImage),
            watermarkImage.getWidth()/2, watermarkImage.getHeight()/2,
            watermarkLocation.first, watermarkLocation.second);
    }

    /**
     * This depends on _messageType, so the type must not change between conversion and the
     * callback, or the file would be looked up in another directory.
     */
    final File getPublicDirectory() {
        return Environment.getExternalStoragePublicDirectory(_messageType._exportDirectory);
    }

    /**
     * The name is the video key, then the suffix, then the current type's extension, mapped to a
     * filename by FileUtils.
     */
    final String getFilenameWithSuffix(Video video, String suffix) {
        return FileUtils.getFilenameFromKey(video.getKey() + suffix + _messageType._fileExtension);
    }

    /**
     * Called on completion with the file in the public export directory.
     */
    interface ConversionCallback {
        void onConverted(File file);
    }
}
