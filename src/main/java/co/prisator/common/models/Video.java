/*
 * Stores one video's local and server state as an ORMLite row and runs its lifecycle: creating it
 * from a file, stream, recorder or server id, posting it to the API, tracking upload and download
 * states, and deleting or exporting its files. The static factories insert a constructed object
 * and return the copy re-read from the database, so callers change fields and then save through
 * update(), which skips rows flagged deleted. Per-format data lives in VideoType records, cached
 * per instance and created or refreshed from server JSON in update(JSONObject). Threads coordinate
 * through separate monitors: this for the delete flag and saves, a post lock that runs posts one
 * at a time, and upload and download locks whose setters wake the matching wait methods. URL
 * overrides kept in Preferences and keyed by id replace the API routes for content registered with
 * createLocalFromUrl.
 */
package co.prisator.common.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.errors.ErrorCode;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.ImageUtils;
import co.prisator.common.utils.MessengerUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.XIDUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Convert2Diamond")
public class Video extends BaseDaoEnabled<Video, String> {
    /**
     * Filename prefix that migrateAVKFiles strips in non-release builds; the next constant serves
     * release builds.
     */
    private final static String AVK_DEV_FILE_PREFIX = "dev-user@videos.example+";
    private final static String AVK_PROD_FILE_PREFIX = "prod-user@videos.example+";
    /**
     * Upload URLs from post() count as fresh for 1000 × 60 × 30 = 1,800,000 ms, that is 30
     * minutes; once older, post() sends its request again.
     */
    private static final long UPLOAD_URL_EXPIRATION_TIME = 1000l * 60l * 30l;
    private static final Logger Log = LoggerFactory.getLogger(Video.class);

    public static final String MP4_TYPE = "mp4";

    /**
     * Primary key: the XID text of the video's UUID, or the server id for videos built from one.
     */
    @DatabaseField(id = true)
    private final String _id;

    /**
     * UUID string from which the local file names are built and by which getByKey finds the row.
     */
    @DatabaseField
    private volatile String _key;

    /**
     * Path of the video file; left null for server-created videos until getLocalPath derives it
     * from the key.
     */
    @DatabaseField
    private volatile String _localPath;

    @DatabaseField
    private volatile ThumbUploadState _thumbUploadState;

    @DatabaseField
    private volatile VideoPrepState _videoPrepState;

    @DatabaseField
    private volatile VideoUploadState _videoUploadState;

    @DatabaseField
    private volatile VideoDownloadState _videoDownloadState;

    /**
     * Set once at construction; getReadyForUpload orders by it, oldest first.
     */
    @DatabaseField
    private final long _localCreatedAt;

    @DatabaseField
    private volatile long _localViewedAt;

    @DatabaseField
    private volatile long _serverNotificationAt;

    @DatabaseField
    private volatile long _videoBufferedAt;

    @DatabaseField
    private volatile long _userPlayStartAt;

    @DatabaseField
    private volatile boolean _headerUploaded;

    @DatabaseField
    private volatile boolean _deleted;

    @DatabaseField
    private volatile long _duration;

    @DatabaseField
    private volatile boolean _viewed;

    @DatabaseField
    private volatile boolean _posted;

    @DatabaseField
    private volatile boolean _fromRecorder;

    @DatabaseField
    private volatile boolean _transcodeNeeded;

    @DatabaseField
    private volatile boolean _readyForUpload;

    @DatabaseField
    private volatile boolean _readyForThumbDownload;

    @DatabaseField
    private volatile boolean _readyForVideoDownload;

    /**
     * Not database fields: these two flags live only in memory and start false on every object
     * loaded from the database.
     */
    private volatile boolean _writeInProgress;
    private volatile boolean _playingFromFile;

    @DatabaseField
    private volatile boolean _frontCamera;

    /**
     * Upload URL from the last server response; paired with _uploadURLCreatedAt, which post()
     * compares with UPLOAD_URL_EXPIRATION_TIME.
     */
    @DatabaseField
    private volatile String _thumbUploadURL;

    @DatabaseField
    private volatile long _uploadURLCreatedAt;

    /**
     * Stored as one serialized column rather than as rows of a table.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private final LinkedList<String> _uploadBlockIDs = new LinkedList<String>();

    @DatabaseField
    private volatile long _bytesUploaded;

    @DatabaseField
    private volatile Orientation _orientation;

    /**
     * Monitor used only by waitForFileWrite and notifyFileWrite.
     */
    private final Object _fileLock = new Object();
    /**
     * Held for the whole of post() so two post() calls on one instance never overlap.
     */
    private final Object _postLock = new Object();
    /**
     * Monitors for the upload and download states: the setters notify them on COMPLETE and the
     * wait methods block on them.
     */
    private final Object _videoUploadCompleteLock = new Object();
    private final Object _videoDownloadCompleteLock = new Object();
    /**
     * Per-instance cache of VideoType records by type name, filled by the main constructor and
     * getVideoType; it is not stored, so a reloaded Video starts with it empty.
     */
    private final ConcurrentHashMap<String, VideoType> _videoTypes = new ConcurrentHashMap<String, VideoType>();

    /**
     * These names equal the field names because ORMLite names a column after its field by default;
     * the queries below depend on that.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "_key";
    public static final String COLUMN_LOCAL_PATH = "_localPath";
    public static final String COLUMN_VIDEO_UPLOAD_STATE = "_videoUploadState";
    public static final String COLUMN_VIDEO_DOWNLOAD_STATE = "_videoDownloadState";
    public static final String COLUMN_LOCAL_CREATED_AT = "_localCreatedAt";
    public static final String COLUMN_LOCAL_VIEWED_AT = "_localViewedAt";
    public static final String COLUMN_SERVER_NOTIFICATION_AT = "_serverNotificationAt";
    public static final String COLUMN_VIDEO_BUFFERED_AT = "_videoBufferedAt";
    public static final String COLUMN_PLAY_START_AT = "_userPlayStartAt";
    public static final String COLUMN_VIEWED = "_viewed";
    public static final String COLUMN_ORIENTATION = "_orientation";
    public static final String COLUMN_DURATION = "_duration";
    public static final String COLUMN_POSTED = "_posted";
    public static final String COLUMN_FROM_RECORDER = "_fromRecorder";
    public static final String COLUMN_DELETED = "_deleted";
    public static final String COLUMN_FRONT_CAMERA = "_frontCamera";
    public static final String COLUMN_THUMB_UPLOAD_URL = "_thumbUploadURL";
    public static final String COLUMN_TRANSCODE_NEEDED = "_transcodeNeeded";
    public static final String COLUMN_READY_FOR_UPLOAD = "_readyForUpload";

    /**
     * Receives the running count after each file that exportOrphanedVideos exports.
     */
    public interface VideoExportProgressCallback {
        void videoExported(int count);
    }

    public enum ThumbUploadState {READY, UPLOAD, COMPLETE, UNRECOVERABLE}

    public enum VideoPrepState {READY, COMPLETE}

    /**
     * resetUploads turns UPLOADING rows back into READY; getReadyForUpload returns only READY
     * rows.
     */
    public enum VideoUploadState {READY, READY_TO_CONTINUE, COMPLETE, UNRECOVERABLE, UPLOADING}

    public enum VideoDownloadState {READY, COMPLETE}

    public enum ThumbDownloadState {READY, CREATE_THUMB, COMPLETE}

    public enum Orientation {UNKNOWN, LANDSCAPE, PORTRAIT, BOTH}

    /**
     * No-arg constructor that ORMLite uses when loading rows; the column values it reads then
     * replace these field values.
     */
    private Video() {
        _id = null;
        _localCreatedAt = System.currentTimeMillis();
    }

    /**
     * Video with no source file: marked as recorder output, with no transcode and a path generated
     * from the key.
     */
    private Video(final boolean uploadComplete) {
        this(null, true, false, uploadComplete);
    }

    private Video(final String sourcePath,
                  final boolean transcodeNeeded,
                  final boolean uploadComplete) {
        this(sourcePath, false, transcodeNeeded, uploadComplete);
    }

    /**
     * Copies the stream into the generated file in 1024-byte chunks, then closes both streams and
     * builds a thumbnail; on an IOException the error is only logged and the object still goes on
     * to create().
     */
    private Video(final InputStream inputStream,
                  final boolean uploadComplete) {
        this(null, false, false, uploadComplete);
        try {
            final OutputStream outputStream = new FileOutputStream(_localPath);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.flush();
            outputStream.close();

            ImageUtils.createThumbnail(this);
        } catch (IOException e) {
            Log.error("Failed to copy from stream", e);
        }
    }

    /**
     * Main constructor for local videos: download is COMPLETE since the file is on the device, and
     * upload starts at COMPLETE or READY according to uploadComplete.
     */
    private Video(final String sourcePath,
                  final boolean fromRecorder,
                  final boolean transcodeNeeded,
                  final boolean uploadComplete) {
        _localPath = sourcePath;
        _fromRecorder = fromRecorder;
        _transcodeNeeded = transcodeNeeded;
        _localCreatedAt = System.currentTimeMillis();

        if (uploadComplete) {
            _videoUploadState = VideoUploadState.COMPLETE;
        } else {
            _videoUploadState = VideoUploadState.READY;
        }
        _videoDownloadState = VideoDownloadState.COMPLETE;
        _orientation = Orientation.UNKNOWN;

        // Id and key come from one random UUID, the id as its XID text and the key as its usual
        // string, the pairing the id-only constructor rebuilds with XIDUtils.fromXID.
        final UUID uuid = UUID.randomUUID();
        _id = XIDUtils.toXID(uuid);
        _key = uuid.toString();

        // Create file name
        if (_localPath == null) {
            _localPath = CommonApplication.getEnvironment().getFilesDir() + File.separator + _key + ".mp4";
        }

        // The mp4 format record is made together with the video; post() later looks it up through
        // getVideoType.
        _videoTypes.put(MP4_TYPE, VideoType.create(this, MP4_TYPE));
    }

    /**
     * Builds a video known only by its server id: thumb, prep and upload are COMPLETE and posted
     * is true, download is READY, and the path stays null for getLocalPath to derive.
     */
    private Video(final String id) {
        _id = id;
        _key = XIDUtils.fromXID(_id).toString();
        _localPath = null;
        _localCreatedAt = System.currentTimeMillis();
        _thumbUploadState = ThumbUploadState.COMPLETE;
        _videoPrepState = VideoPrepState.COMPLETE;
        _videoUploadState = VideoUploadState.COMPLETE;
        _videoDownloadState = VideoDownloadState.READY;
        _orientation = Orientation.UNKNOWN;

        _posted = true;
    }

    /* Directly from model object */

    public String getID() {
        return _id;
    }

    public String getKey() {
        return _key;
    }

    public void setKey(final String key) {
        _key = key;
    }

    /**
     * Fills in and keeps <files dir>/<key>.mp4 when no path is set; the derived path is not saved
     * until update() runs.
     */
    public String getLocalPath() {
        if (_localPath == null) {
            _localPath = CommonApplication.getEnvironment().getFilesDir() + File.separator + _key + ".mp4";
        }
        return _localPath;
    }

    public void setLocalPath(final String path) {
        _localPath = path;
    }

    public VideoUploadState getVideoUploadState() {
        return _videoUploadState;
    }

    /**
     * Setting the state and waking waiters under one lock means waitForVideoUploadComplete cannot
     * miss the change; values other than COMPLETE wake nobody. Nothing is saved here, so callers
     * follow with update().
     */
    public void setVideoUploadState(final VideoUploadState videoUploadState) {
        synchronized (_videoUploadCompleteLock) {
            _videoUploadState = videoUploadState;
            if (videoUploadState == VideoUploadState.COMPLETE) {
                _videoUploadCompleteLock.notifyAll();
            }
        }
    }

    public VideoDownloadState getVideoDownloadState() {
        return _videoDownloadState;
    }

    /**
     * Same pattern as the upload setter, waking waitForVideoDownloadComplete on COMPLETE.
     */
    public void setVideoDownloadState(final VideoDownloadState videoDownloadState) {
        synchronized (_videoDownloadCompleteLock) {
            _videoDownloadState = videoDownloadState;
            if (videoDownloadState == VideoDownloadState.COMPLETE) {
                _videoDownloadCompleteLock.notifyAll();
            }
        }
    }

    public long getDurationMs() {
        return _duration;
    }

    public void setDurationMs(final long durationMs) {
        _duration = durationMs;
    }

    public long getLocalCreatedAt() {
        return _localCreatedAt;
    }

    public long getLocalViewedAt() {
        return _localViewedAt;
    }

    public void setLocalViewedAt(final long localViewedAt) {
        _localViewedAt = localViewedAt;
    }

    public long getServerNotificationAt() {
        return _serverNotificationAt;
    }

    public void setServerNotificationAt(final long serverNotificationAt) {
        _serverNotificationAt = serverNotificationAt;
    }

    public long getVideoBufferedAt() {
        return _videoBufferedAt;
    }

    public void setVideoBufferedAt(final long videoBufferedAt) {
        _videoBufferedAt = videoBufferedAt;
    }

    public long getUserPlayStartAt() {
        return _userPlayStartAt;
    }

    public void setUserPlayStartAt(long userPlayStartAt) {
        _userPlayStartAt = userPlayStartAt;
    }

    public boolean isWriteInProgress() {
        return _writeInProgress;
    }

    public void setWriteInProgress(final boolean writeInProgress) {
        _writeInProgress = writeInProgress;
    }

    public boolean isPlayingFromFile() {
        return _playingFromFile;
    }

    public void setPlayingFromFile(final boolean playingFromFile) {
        _playingFromFile = playingFromFile;
    }

    public boolean isTranscodeNeeded() {
        return _transcodeNeeded;
    }

    public boolean isReadyForUpload() {
        return _readyForUpload;
    }

    public void setReadyForUpload(final boolean readyForUpload) {
        _readyForUpload = readyForUpload;
    }

    public boolean isViewed() {
        return _viewed;
    }

    public boolean isPosted() {
        return _posted;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public void setViewed(final boolean viewed) {
        _viewed = viewed;
    }

    public boolean isFromRecorder() {
        return _fromRecorder;
    }

    public boolean isFrontCamera() {
        return _frontCamera;
    }

    public void setFrontCamera(final boolean frontCamera) {
        _frontCamera = frontCamera;
    }

    public String getThumbUploadURL() {
        return _thumbUploadURL;
    }

    public void setThumbUploadURL(final String thumbUploadURL) {
        _thumbUploadURL = thumbUploadURL;
    }

    public Orientation getOrientation() {
        return _orientation;
    }

    public void setOrientation(final Orientation orientation) {
        _orientation = orientation;
    }

    /* Related objects */

    public synchronized VideoType getVideoType(final String type) {
        // Returns the cached VideoType or loads it with VideoType.get and caches it; a null result
        // is not cached, so the lookup is tried again on the next call. The method lock stops two
        // callers from loading the same type at once.
        VideoType videoType;

        if (_videoTypes.containsKey(type)) {
            videoType = _videoTypes.get(type);
        } else {
            videoType = VideoType.get(this, type);
            if (videoType != null) {
                _videoTypes.put(type, videoType);
            }
        }

        return videoType;
    }

    /* Computed */

    public String getBaseURL() {
        // Base of the mp4 and thumbnail URLs and the target of post(): the API URL, then
        // "videos/", then the id.
        return CommonApplication.getEnvironment().getApiUrl() + "videos/" + getID();
    }

    public String getMP4VideoUploadURL() {
        final VideoType videoType = getVideoType(MP4_TYPE);
        return videoType != null ? videoType.getVideoUploadURL() : null;
    }

    public String getMP4VideoURL() {
        // An override URL stored for this id by addVideoUrlOverride wins; otherwise the API route
        // is returned with the stored token as a query parameter.
        final HashMap<String, String> videoOverrideUrls = (HashMap<String, String>) Preferences.getInstance().getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        if (videoOverrideUrls == null) {
            // No override
        } else {
            final String videoOverrideUrl = videoOverrideUrls.get(getID());
            if (videoOverrideUrl != null) {
                return videoOverrideUrl;
            }
        }

        final String token = Preferences.getInstance().getString("API_TOKEN");

        return getBaseURL() + "/mp4/video?api_token=" + token;
    }

    public String getThumbURL() {
        // Thumb overrides are file URIs, since addVideoUrlOverride converts the path with
        // Uri.fromFile.
        final HashMap<String, String> thumbPathOverrides = (HashMap<String, String>) Preferences.getInstance().getObject("THUMB_PATH_OVERRIDES");
        if (thumbPathOverrides == null) {
            // No override
        } else {
            final String thumbPathOverride = thumbPathOverrides.get(getID());
            if (thumbPathOverride != null) {
                return thumbPathOverride;
            }
        }

        final String token = Preferences.getInstance().getString("API_TOKEN");

        return getBaseURL() + "/thumbnail?api_token=" + token + "&reproxy=1";
    }

    public String getThumbPath() {
        final String filename = FileUtils.getFilenameFromKey(getKey() + ".jpg");
        return CommonApplication.getEnvironment().getFilesDir() + File.separator + filename;
    }

    /**
     * True exactly when getMP4VideoURL would return an override instead of the API route.
     */
    public boolean isContentStatic() {
        final HashMap<String, String> videoOverrideUrls = (HashMap<String, String>) Preferences.getInstance().getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        if (videoOverrideUrls == null) {
            // No override
        } else {
            final String videoOverrideUrl = videoOverrideUrls.get(getID());
            if (videoOverrideUrl != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * True exactly when getThumbURL would return a stored file URI instead of the API route.
     */
    public boolean isThumbContentStatic() {
        final HashMap<String, String> thumbPathOverrides = (HashMap<String, String>) Preferences.getInstance().getObject("THUMB_PATH_OVERRIDES");
        if (thumbPathOverrides == null) {
            // No override
        } else {
            final String thumbPathOverride = thumbPathOverrides.get(getID());
            if (thumbPathOverride != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a server response: a new thumbnail upload URL is stored with the current time so
     * post() can judge its age, the row is saved, and each entry under video_types is created or
     * refreshed as a VideoType. JSON errors are logged and rethrown unchecked.
     */
    public synchronized void update(final JSONObject objectJSON) {
        try {
            if (objectJSON.has("thumbnail_upload_url")) {
                setThumbUploadURL(objectJSON.getString("thumbnail_upload_url"));
                _uploadURLCreatedAt = System.currentTimeMillis();
            }
            // Saved before the video types are handled, so the new URL and its timestamp are
            // stored even if a type entry fails to parse.
            update();

            if (objectJSON.has("video_types")) {
                final JSONObject videoTypesJSON = objectJSON.getJSONObject("video_types");
                final JSONArray videoTypesKeys = videoTypesJSON.names();

                for (int i = 0; i < videoTypesKeys.length(); i++) {
                    final String type = videoTypesKeys.getString(i);
                    VideoType.createOrUpdate(this, type, videoTypesJSON.getJSONObject(type));
                }
            }
        } catch (JSONException e) {
            Log.error("Failed to update video", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces ORMLite's update: SQL errors are logged and give 0, and rows flagged deleted are
     * not written.
     */
    @Override
    public int update() {
        return update(false);
    }

    /**
     * Saves later on the CommonDaoManager queue; the row written holds the object's state when the
     * task runs, not when it was queued.
     */
    public void updateAsynchronous() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };
        CommonDaoManager.getInstance().queue(runnable);
    }

    /**
     * Acts only on videos that no live Message references; otherwise, or if that check fails,
     * nothing changes and 0 is returned.
     */
    @Override
    public int delete() {
        if (!isOrphaned(this)) {
            return 0;
        }

        int rows = 0;

        synchronized (this) {
            Log.info("video " + getID() + " delete() called, post sent: " + _posted);

            // The deleted flag is force-saved because plain update() skips deleted rows; once
            // saved, getAll and getReadyForUpload leave the video out.
            _deleted = true;
            update(true);
        }

        // Delete files
        final File dir = ModelLibrary.getInstance().getContext().getFilesDir();

        final String mp4Filename = FileUtils.getFilenameFromKey(_key + ".mp4");
        final File mp4File = new File(dir, mp4Filename);
        if (mp4File.exists()) {
            mp4File.delete();
        }

        final String gifFilename = FileUtils.getFilenameFromKey(_key + ".gif");
        final File gifFile = new File(dir, gifFilename);
        if (gifFile.exists()) {
            gifFile.delete();
        }

        final String thumbFilename = FileUtils.getFilenameFromKey(_key + ".jpg");
        final File thumbFile = new File(dir, thumbFilename);
        if (thumbFile.exists()) {
            thumbFile.delete();
        }

        // Only rows removed from the database are counted, not deleted files.
        rows += deleteFromLocalDB();
        return rows;
    }

    /**
     * Removes the row without the orphan check, the file cleanup or the deleted flag; SQL errors
     * are logged and give 0.
     */
    public int deleteFromLocalDB() {
        int rows = 0;
        try {
            rows = super.delete();
        } catch (SQLException e) {
            Log.error("Failed to delete video", e);
        }
        return rows;
    }

    /**
     * Waits up to waitMs for notifyFileWrite, or without limit for 0 as Object.wait does. No
     * condition is checked, so returning does not prove a write happened, and a notify sent before
     * the wait starts is not remembered.
     */
    public void waitForFileWrite(final long waitMs) {
        synchronized (_fileLock) {
            try {
                _fileLock.wait(waitMs);
            } catch (InterruptedException e) {
                Log.error("Interrupted waiting for file wait", e);
            }
        }
    }

    public void notifyFileWrite() {
        synchronized (_fileLock) {
            _fileLock.notifyAll();
        }
    }

    /**
     * Blocks until the upload state is COMPLETE; interrupts are logged and the wait resumes, so
     * the call returns only once the state is COMPLETE.
     */
    public void waitForVideoUploadComplete() {
        synchronized (_videoUploadCompleteLock) {
            while (_videoUploadState != VideoUploadState.COMPLETE) {
                try {
                    _videoUploadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_videoUploadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    /**
     * Same loop for downloads, ending only when setVideoDownloadState sets COMPLETE.
     */
    public void waitForVideoDownloadComplete() {
        synchronized (_videoDownloadCompleteLock) {
            while (_videoDownloadState != VideoDownloadState.COMPLETE) {
                try {
                    _videoDownloadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_videoDownloadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    /**
     * Registers the video with the server and stores the returned upload URL and video types; a
     * deleted video gives CLIENT_ERROR without a request.
     */
    public ErrorCode post() {
        synchronized (_postLock) {
            synchronized (this) {
                if (_deleted) {
                    return ErrorCode.CLIENT_ERROR;
                }
            }

            // Skips the request if the video is posted and the URL is fresh: stamped 10 minutes
            // ago, 600,000 ≤ 1,800,000 ms and SUCCESS returns at once; after 40 minutes the post
            // is repeated for a new URL.
            if (_posted && (System.currentTimeMillis() - _uploadURLCreatedAt) <= UPLOAD_URL_EXPIRATION_TIME) {
                return ErrorCode.SUCCESS;
            }

            // The mp4 type is marked ready to play and saved before the request goes out.
            final VideoType mp4VideoType = getVideoType(MP4_TYPE);
            mp4VideoType.setReadyToPlay(true);
            mp4VideoType.update();

            final SignedRESTRequest req = new SignedRESTRequest(getBaseURL(), RESTRequest.Method.POST);
            req.addParam("upload_service", "azure");
            // from_album is sent only for videos the recorder did not make.
            if (!_fromRecorder) {
                req.addParam("from_album", true);
            }
            final JSONArray videoTypesJSON = new JSONArray();
            videoTypesJSON.put("mp4");
            req.addParam("video_types", videoTypesJSON);

            final Bundle response = req.executeSynchronous();
            // No response maps to CLIENT_ERROR and any code other than 201 to SERVER_ERROR; in
            // both cases _posted stays as it was.
            if (response == null) {
                Log.debug("video " + _id + " post failed");
                return ErrorCode.CLIENT_ERROR;
            }
            final int responseCode = response.getInt("CODE");
            if (responseCode != 201) {
                Log.debug("video " + _id + " post response code: ", responseCode);
                return ErrorCode.SERVER_ERROR;
            }

            try {
                final JSONObject resultJSON = new JSONObject(response.getString("RESULT"));
                // update(JSONObject) stores the upload URL, its timestamp and the video types from
                // the result.
                update(resultJSON);
            } catch (JSONException e) {
                Log.error("video " + _id + " post failed to parse results", e);
                return ErrorCode.SERVER_ERROR;
            }

            // Set only after the response was applied, so a failed post is tried again on the next
            // call.
            _posted = true;
            update();
            Log.info("Video posted " + _id);

            return ErrorCode.SUCCESS;
        }
    }

    /**
     * Uploads one format through its VideoType; a deleted video gives CLIENT_ERROR and an unknown
     * type UNRECOVERABLE_ERROR.
     */
    public ErrorCode put(final String type) {
        synchronized (this) {
            if (_deleted) {
                return ErrorCode.CLIENT_ERROR;
            }
        }

        final VideoType videoType = getVideoType(type);
        return videoType != null ? videoType.put() : ErrorCode.UNRECOVERABLE_ERROR;
    }

    /* Helpers */

    private synchronized int update(final boolean forceUpdate) {
        // forceUpdate lets delete() save the deleted flag; without it, deleted rows are left
        // untouched. SQL errors are logged and 0 rows returned.
        int rows = 0;
        if (forceUpdate || !_deleted) {
            try {
                rows = super.update();
            } catch (SQLException e) {
                Log.error("Failed to update video", e);
            }
        }

        return rows;
    }

    /* Factory */

    public static Video get(final String id) {
        // ORMLite returns null when no row has this id; SQL errors also give null.
        try {
            return CommonDaoManager.getInstance().getVideoDao().queryForId(id);
        } catch (SQLException e) {
            Log.error("Failed to get video", e);
        }
        return null;
    }

    public static Video getByKey(final String key) {
        // Returns the first row with this key, or null if there is none or the query fails.
        try {
            final QueryBuilder<Video, String> qb = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            final Where<Video, String> where = qb.where();
            where.eq(COLUMN_KEY, key);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get video by key", e);
        }
        return null;
    }

    public static Video getByLocalPath(final String localPath) {
        // Returns the first row with this exact path string, or null if none matches or the query
        // fails.
        try {
            final QueryBuilder<Video, String> qb = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            final Where<Video, String> where = qb.where();
            where.eq(COLUMN_LOCAL_PATH, localPath);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get video by local path", e);
        }
        return null;
    }

    public synchronized static Video getOrCreate(final String id) {
        // The class lock keeps two concurrent getOrCreate calls for one id from both inserting; a
        // null from create() is passed on.
        Video video = get(id);
        if (video == null) {
            video = create(id);
        }
        return video;
    }

    public static List<Video> getAll() {
        // Rows flagged deleted are left out; an SQL error gives an empty list.
        try {
            final QueryBuilder<Video, String> qb = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            final Where<Video, String> where = qb.where();
            where.eq(COLUMN_DELETED, false);
            return qb.query();
        } catch (SQLException e) {
            Log.error("Failed to get all vidoes", e);
        }
        return new ArrayList<Video>();
    }

    public static List<Video> getReadyForUpload() {
        // Only READY counts here, not READY_TO_CONTINUE, and only for rows flagged ready for
        // upload and not deleted, oldest local creation first.
        try {
            final QueryBuilder<Video, String> qb = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            final Where<Video, String> where = qb.where();
            where.and(
                    where.eq(COLUMN_VIDEO_UPLOAD_STATE, VideoUploadState.READY),
                    where.eq(COLUMN_READY_FOR_UPLOAD, true),
                    where.eq(COLUMN_DELETED, false));
            qb.orderBy(COLUMN_LOCAL_CREATED_AT, true);
            return qb.query();
        } catch (SQLException e) {
            Log.error("Failed to get LRV vidoes", e);
        }
        return new ArrayList<Video>();
    }

    public static long getCount() {
        // Counts every row, deleted ones included; 0 on SQL error.
        long count = 0;
        try {
            final QueryBuilder<Video, String> qb = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            count = qb.countOf();
        } catch (SQLException e) {
            Log.error("Failed to get count of videos", e);
        }
        return count;
    }

    public static Video create(final String sourcePath,
                               final boolean transcodeNeeded,
                               final boolean uploadComplete) {
        return create(new Video(sourcePath, transcodeNeeded, uploadComplete));
    }

    /**
     * The overloads without uploadComplete pass false, so the video starts READY to upload.
     */
    public static Video create(final String sourcePath,
                               final boolean transcodeNeeded) {
        return create(new Video(sourcePath, transcodeNeeded, false));
    }

    public static Video create(final InputStream inputStream,
                               final boolean uploadComplete) {
        return create(new Video(inputStream, uploadComplete));
    }

    public static Video create(final InputStream inputStream) {
        return create(new Video(inputStream, false));
    }

    /**
     * Creates a recorder video with a generated path but no file written yet.
     */
    public static Video createEmpty(final boolean uploadComplete) {
        return create(new Video(uploadComplete));
    }

    public static Video createEmpty() {
        return create(new Video(false));
    }

    public static Video createLocalFromUrl(final String videoUrl,
                                           final String thumbUrl) {
        // Registers remote content as a local, playable video: a new XID gets a row through the
        // id-only constructor, the mp4 type is created as uploaded and ready to play, and the
        // given URLs become overrides for the URL getters. A null URL leaves its override
        // unwritten.
        final String id = XIDUtils.createXID();
        final Video video = getOrCreate(id);
        video.update();
        final VideoType videoType = VideoType.create(video, MP4_TYPE);
        videoType.setUploadComplete(true);
        videoType.setReadyToPlay(true);
        videoType.update();

        Video.addVideoUrlOverride(id, videoUrl, thumbUrl);

        return video;
    }

    public static Video createOrUpdate(final String id,
                                       final JSONObject objectJSON) {
        // Entry point for server data: fetches or inserts the row for this id, then applies the
        // JSON to it.
        final Video video = getOrCreate(id);
        video.update(objectJSON);
        return video;
    }

    /**
     * Turns every UPLOADING row back into READY and saves it, so getReadyForUpload returns it
     * again if it is also flagged ready for upload and not deleted.
     */
    public static void resetUploads() {
        try {
            final QueryBuilder<Video, String> qb = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            final Where<Video, String> where = qb.where();
            where.eq(COLUMN_VIDEO_UPLOAD_STATE, VideoUploadState.UPLOADING);

            for (Video v : qb.query()) {
                v.setVideoUploadState(VideoUploadState.READY);
                v.update();
            }
        } catch (SQLException e) {
            Log.error("Failed to reset uploads", e);
        }
    }

    /**
     * The class lock makes each read-modify-write of the preference maps whole, so concurrent
     * calls keep each other's entries. A null argument leaves its map unchanged; the thumb path is
     * stored as a file URI.
     */
    public synchronized static void addVideoUrlOverride(final String id, final String videoUrl, final String thumbPath) {
        if (videoUrl != null) {
            HashMap<String, String> videoOverrideUrls = (HashMap<String, String>) Preferences.getInstance().getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
            if (videoOverrideUrls == null) {
                videoOverrideUrls = new HashMap<String, String>();
            }

            videoOverrideUrls.put(id, videoUrl);
            Preferences.getInstance().setObject("VIDEO_DOWNLOAD_URL_OVERRIDES", videoOverrideUrls);
        }

        if (thumbPath != null) {
            HashMap<String, String> thumbPathOverrides = (HashMap<String, String>) Preferences.getInstance().getObject("THUMB_PATH_OVERRIDES");
            if (thumbPathOverrides == null) {
                thumbPathOverrides = new HashMap<String, String>();
            }

            thumbPathOverrides.put(id, Uri.fromFile(new File(thumbPath)).toString());
            Preferences.getInstance().setObject("THUMB_PATH_OVERRIDES", thumbPathOverrides);
        }
    }

    /**
     * Renames each file in the app files dir whose name starts with the build's prefix to the name
     * without it, so <prefix>abc.mp4 becomes abc.mp4; a failed rename leaves the file as it was.
     */
    public synchronized static void migrateAVKFiles() {
        final String filePrefix;
        if (CommonApplication.getEnvironment().isReleaseBuild()) {
            filePrefix = AVK_PROD_FILE_PREFIX;
        } else {
            filePrefix = AVK_DEV_FILE_PREFIX;
        }

        final FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                return name.startsWith(filePrefix);
            }
        };
        final File dir = CommonApplication.getInstance().getFilesDir();

        for (final File file : dir.listFiles(filenameFilter)) {
            final String newFilename = file.getName().substring(filePrefix.length());
            final File newFile = new File(dir, newFilename);
            file.renameTo(newFile);
            Log.trace("Migrated AVK file: " + file.getName() + " to: " + newFile.getName());
        }
    }

    /**
     * Calls delete() on each non-deleted video; delete() itself keeps any video a live Message
     * still references.
     */
    public static void clearOrphanedVideos() {
        final List<Video> videos = getAll();
        for (final Video v : videos) {
            v.delete();
        }
    }

    /**
     * Moves video files that no live row uses to the public Movies directory and returns how many
     * were exported.
     */
    public synchronized static int exportOrphanedVideos(final VideoExportProgressCallback callback, final String[] excludedFilenames) {
        // Runs first so prefixed files have plain names before they are matched against row keys.
        migrateAVKFiles();

        // Find orphaned files
        final HashSet<String> usedFilenames = new HashSet<String>();
        // Names come from non-deleted rows only, so an mp4 left on disk by a deleted row counts as
        // orphaned.
        final List<Video> videos = getAll();
        for (Video video : videos) {
            usedFilenames.add(FileUtils.getFilenameFromKey(video.getKey() + ".mp4"));
        }
        final FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
                // Only .mp4 files are exported; a jpg thumbnail is removed later next to its
                // exported video.
                return name.endsWith(".mp4") && !usedFilenames.contains(name);
            }
        };

        final File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        //noinspection ResultOfMethodCallIgnored
        exportDir.mkdirs();
        final File dir = CommonApplication.getInstance().getFilesDir();
        final File[] files = dir.listFiles(filenameFilter);
        System.err.println("found: " + files.length);

        int count = 0;
        // Files named in excludedFilenames are left in place and not counted.
        final HashSet<String> excludedSet = new HashSet<String>();
        for (String filename : excludedFilenames) {
            excludedSet.add(filename);
        }

        for (File file : files) {
            if (excludedSet.contains(file.getName())) {
                continue;
            }

            // Figure out a new name
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss_SSS", Locale.getDefault());
            // The stamp comes from the file's last-modified time; kk prints hours 01 to 24, so a
            // file saved at 00:05 gets hour 24.
            final String prefix = dateFormat.format(new Date(file.lastModified()));
            String filename = prefix + ".mp4";

            File exportedFile = new File(exportDir, filename);
            // A taken name gets ~1, ~2 and so on until a free one is found, so <stamp>.mp4 is
            // followed by <stamp>~1.mp4.
            int doppelgangers = 0;
            while (exportedFile.exists()) {
                filename = prefix + "~" + (++doppelgangers) + ".mp4";
                exportedFile = new File(exportDir, filename);
            }

            if (FileUtils.copyFile(file, exportedFile)) {
                // notify system android media library that there's a new file
                final ContentValues values = new ContentValues();
                // Inserting the path into MediaStore makes the gallery list the exported file.
                values.put(MediaStore.Video.Media.DATA, exportedFile.getAbsolutePath());
                CommonApplication.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                MessengerUtils.updateMediaLibrary(CommonApplication.getInstance(), exportedFile);

                // Cleanup thumbnail
                final String thumbFilestem = file.getName().substring(0, file.getName().length() - 4);
                final File thumbFile = new File(dir, thumbFilestem + ".jpg");
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }

                // The source is deleted only after a successful copy; a failed copy leaves it in
                // place and uncounted for a later run.
                file.delete();

                // Always counted; reported only when there is a callback to report to
                count++;
                if (callback != null) {
                    callback.videoExported(count);
                }

                Log.info("Exported: " + file + " to: " + exportedFile);
            }
        }

        return count;
    }

    /**
     * A video is orphaned when no Message with deleted false refers to its id. On SQL error it
     * counts as referenced, so delete() keeps it.
     */
    private static boolean isOrphaned(Video video) {
        try {
            final QueryBuilder<Message, String> qb = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            final Where<Message, String> where = qb.where();
            where.and(
                    where.eq("_video_id", video.getID()),
                    where.eq("_deleted", false));
            return qb.countOf() == 0;
        } catch (SQLException e) {
            Log.error("Failed to get message count for video", e);
        }
        return false;
    }

    private static Video create(final String id) {
        return create(new Video(id));
    }

    /**
     * Attaches the DAO, inserts the row and returns a copy re-read by id rather than the object
     * passed in, so the returned instance starts with an empty VideoType cache and false in-memory
     * flags. Returns null on SQL error.
     */
    private static Video create(final Video video) {
        try {
            video.setDao(CommonDaoManager.getInstance().getVideoDao());
            video.create();
            return get(video.getID());
        } catch (SQLException e) {
            Log.error("Failed to create video", e);
        }
        return null;
    }
}
