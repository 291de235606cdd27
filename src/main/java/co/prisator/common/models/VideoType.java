/*
 * Persists one encoding of a video (such as mp4) as an ORMLite row linked to its Video, holding
 * playback and upload flags and the upload URL. Rows are found by id or by the video and type
 * pair. getOrCreate holds the class lock across lookup and insert. update(JSONObject) copies
 * server fields onto the row and saves it. put() reports upload completion to the video's base URL
 * through a signed PUT and, on a 200 response, marks the row put and saves it. Database failures
 * are logged and become null or zero results rather than exceptions.
 */
package co.prisator.common.models;

import android.os.Bundle;

import co.prisator.common.errors.ErrorCode;
import co.prisator.common.logging.Analytics;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.ormlite.CommonDaoManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoType extends BaseDaoEnabled<VideoType, Integer>
{
	private static final Logger Log = LoggerFactory.getLogger(VideoType.class);
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "_type";
	public static final String COLUMN_READY_TO_PLAY = "_ready_to_play";
	public static final String COLUMN_UPLOAD_COMPLETE = "_upload_complete";
	/**
	 * Matches the column ORMLite derives for the foreign _video field by appending _id to the
	 * field name.
	 */
	public static final String COLUMN_VIDEO_ID = "_video_id";
	public static final String COLUMN_VIDEO_UPLOAD_URL = "_videoUploadURL";
	public static final String COLUMN_PUT = "_put";
	
	/**
	 * Assigned by the database when the row is inserted; an unsaved instance holds 0.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	/**
	 * Backreference to video.
	 */
	@DatabaseField(foreign = true)
	private volatile Video _video;
	
	/**
	 * Video type flag (e.g. "mp4")
	 */
	@DatabaseField
	private final String _type;
	
	@DatabaseField
	private volatile boolean _ready_to_play;
	
	@DatabaseField
	private volatile boolean _upload_complete;
	
	@DatabaseField
	private volatile String _videoUploadURL;
	
	/**
	 * Once true, put() returns SUCCESS without a request; createOrUpdate creates rows with it
	 * already set.
	 */
	@DatabaseField
	private volatile boolean _put;
	
	// One puter at a time
	private final Object _putLock = new Object();
	
	/**
	 * Not persisted; records that getVideo has already reloaded _video once, so later non-QUERY
	 * reads skip the database.
	 */
	private boolean _videoCached;
	
	/**
	 * ONLY for use by ORMLite
	 */
	private VideoType()
	{	
		// ORMLite fills the persisted fields after this constructor runs, replacing these nulls on
		// load.
		_video = null;
		_type = null;
	}
	
	/**
	 * When put is false, _put keeps its default of false.
	 */
	private VideoType(Video video, String type, boolean put)
	{
		_video = video;
		_type = type;
		if (put)
		{
			_put = true;
		}
	}
	
	public int getID()
	{
		return _id;
	}
	
	/**
	 * A foreign field loaded by ORMLite without auto-refresh carries only the id, so this replaces
	 * it with a full Video from Video.get. QUERY reloads on every call; other access methods
	 * reload only the first time. Returns null when no video is linked.
	 */
	public synchronized Video getVideo(ModelGet accessMethod)
	{
		if (_video != null && (accessMethod == ModelGet.QUERY || !_videoCached))
		{
			_video = Video.get(_video.getID());
			_videoCached = true;
		}
		return _video;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public boolean isReadyToPlay()
	{
		return _ready_to_play;
	}
	
	public void setReadyToPlay(boolean readyToPlay)
	{
		_ready_to_play = readyToPlay;
	}
	
	public boolean isUploadComplete()
	{
		return _upload_complete;
	}
	
	public void setUploadComplete(boolean uploadComplete)
	{
		_upload_complete = uploadComplete;
	}
	
	public String getVideoUploadURL()
	{
		return _videoUploadURL;
	}
	
	public void setVideoUploadURL(String videoUploadURL)
	{
		_videoUploadURL = videoUploadURL;
	}
	
	public boolean isPut()
	{
		return _put;
	}
	
	/**
	 * Applies only keys present in values and leaves other fields as they are, then saves with
	 * update(). For example {"ready_to_play": true} changes only the play flag. A key holding the
	 * wrong type raises JSONException, which is rethrown unchecked.
	 */
	public synchronized void update(JSONObject values)
	{
		try
		{
			if (values.has("ready_to_play"))
			{
				setReadyToPlay(values.getBoolean("ready_to_play"));
			}
			if (values.has("upload_complete"))
			{
				setUploadComplete(values.getBoolean("upload_complete"));
			}
			if (values.has("video_upload_url"))
			{
				setVideoUploadURL(values.getString("video_upload_url"));
			}
			update();
		}
		catch (JSONException e)
		{
			Log.error("Failed to update video type", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * SQLException is logged and 0 is returned, so a failed save looks like zero rows updated.
	 */
	@Override
	public int update()
	{
		int result = 0;
		try
		{
			result = super.update();
		}
		catch (SQLException e)
		{
			Log.error("Failed to update video type", e);
		}
		return result;
	}
		
	public void updateAsynchronous()
	{
		Runnable updater = new Runnable() {
			@Override
			public void run() {
				update();
			}
		};
		
		// The runnable reads the fields when it runs on the queue, so changes made after this call
		// but before it runs are saved too.
		CommonDaoManager.getInstance().queue(updater);
	}
	
	/**
	 * Sends {"video_types": {<type>: {"upload_complete": true}}} to the video's base URL. _putLock
	 * keeps two callers from both sending. A null Bundle (no response after retries, or a failed
	 * auth) gives CLIENT_ERROR. Any code other than 200 gives SERVER_ERROR and leaves _put false,
	 * so a later call tries again.
	 */
	public ErrorCode put()
	{
		synchronized(_putLock)
		{
			// Local ref to avoid volatile;
			boolean currentPut = _put;
			
			if (currentPut)
			{
				return ErrorCode.SUCCESS;
			}
			
			JSONObject videoTypes = new JSONObject();
			
			try
			{
				JSONObject properties = new JSONObject();
				properties.put("upload_complete", true);
				
				videoTypes.put(_type, properties);
			}
			catch (JSONException e)
			{
				Log.error("Failed creating video type object", e);
			}
			
			// QUERY forces a fresh load, so getBaseURL reads the current database row.
			Video video = getVideo(ModelGet.QUERY);

			SignedRESTRequest request = new SignedRESTRequest(video.getBaseURL(), RESTRequest.Method.PUT);
			
			request.addParam("video_types", videoTypes);
			
			Bundle result = request.executeSynchronous();
			
			if (result == null)
			{
				Log.debug("video " + video.getID() + " put failed");
				return ErrorCode.CLIENT_ERROR;
			}
			else
			{
				int code = result.getInt("CODE");
				
				if (code != 200)
				{
					Log.debug("video " + video.getID() + " put response code: ", code);
					return ErrorCode.SERVER_ERROR;
				}
				else
				{
					// Can race with already-done check if we set _put later!
					_upload_complete = true;
					_put = true;
					update();
					
					// Analytics are skipped only when the video's message belongs to a test-bot
					// conversation; a missing message or missing conversation still records the
					// upload.
					Message message = Message.getByVideoID(video.getID());
					
					if (message != null)
					{
						Conversation conversation = message.getConversation(ModelGet.CACHED);
						
						if (conversation == null || !conversation.isTestBot())
						{
							Analytics.getInstance().uploadDone(video);
						}
					}
					else
					{
						Analytics.getInstance().uploadDone(video);
					}
					
					return ErrorCode.SUCCESS;
				}
			}
		}
	}
	
	private String getExtension()
	{
		if (_type.equals("mp4"))
		{
			return ".mp4";
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	static public VideoType get(int videoTypeID)
	{
		VideoType result = null;
		try
		{		
			result = CommonDaoManager.getInstance().getVideoTypeDao().queryForId(videoTypeID);
		}
		catch (SQLException e)
		{
			Log.error("Failed to get video type", e);
		}
		return result;
	}
	
	/**
	 * Matches both the foreign video id and the type string and returns the first match or null;
	 * video must be non-null because its id is read while building the query.
	 */
	static public VideoType get(Video video, String type)
	{
		VideoType result = null;
		try
		{
			QueryBuilder<VideoType, Integer> videoTypeQueryBuilder = 
					CommonDaoManager.getInstance().getVideoTypeDao().queryBuilder();
			Where<VideoType, Integer> where = videoTypeQueryBuilder.where();
			where.and(
					where.eq(COLUMN_VIDEO_ID, video.getID()),
					where.eq(COLUMN_TYPE, type)
			);
			result = videoTypeQueryBuilder.queryForFirst();
		}
		catch (SQLException e)
		{
			Log.error("Failed to get video type", e);
		}
		return result;
	}
	
	/**
	 * Both overloads lock the class, so two callers cannot both miss and insert the same pair; the
	 * put flag applies only when a new row is made.
	 */
	static public synchronized VideoType getOrCreate(Video video, String type, boolean put)
	{
		// Synchronized to prevent dupes from being created
		VideoType result = get(video, type);
		if (result == null)
		{
			result = create(video, type, put);
		}
		return result;
	}
	
	static public synchronized VideoType getOrCreate(Video video, String type)
	{
		return getOrCreate(video, type, false);
	}
	
	static public VideoType create(Video video, String type, boolean put)
	{
		return create(new VideoType(video, type, put));
	}
	
	static public VideoType create(Video video, String type)
	{
		return create(new VideoType(video, type, false));
	}
	
	/**
	 * A row first seen through server data is created with put set, so it is treated as already
	 * reported before the values are written.
	 */
	static public VideoType createOrUpdate(Video video, String type, JSONObject values)
	{
		VideoType videoType = getOrCreate(video, type, true);
		videoType.update(values);
		return videoType;
	}
	
	/**
	 * The DAO must be attached before create() on a BaseDaoEnabled object. The row is re-read by
	 * its generated id, so the caller gets the stored copy; on SQLException the result is null.
	 */
	private static VideoType create(VideoType videoType)
	{
		VideoType result = null;
		try
		{
			videoType.setDao(CommonDaoManager.getInstance().getVideoTypeDao());
			videoType.create();
			result = get(videoType.getID());
		}
		catch (SQLException e)
		{
			Log.error("Failed to create video type", e);
		}
		
		return result;
	}
}
