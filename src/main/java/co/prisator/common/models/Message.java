/*
 * Stores a chat message as a row through an ORMLite DAO and keeps it in step with the server. The
 * static factories attach the DAO, insert the row and read it back, and createOrUpdate fills a
 * message from server JSON. The linked conversation, creator and video are foreign fields that the
 * getters reload on demand. put() uploads the conversation and then the message,
 * markMessageViewed() records viewing locally and remotely, and delete() flags the row and asks
 * the server to delete before the local row goes. _putLock makes the "already sent" check in
 * delete() wait for any put() in progress, and the instance monitor guards the cached links and
 * the deleted flag.
 */
package co.prisator.common.models;

import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.errors.ErrorCode;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.notifications.StatusBarNotification;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.tasks.SimpleAsyncTask;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.StringUtils;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.TransmissionRequest;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseDaoEnabled<Message, String> {
    static final Logger Log = LoggerFactory.getLogger(Message.class);

    //Column names
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EVENT = "_event";
    public static final String COLUMN_TEXT = "_text";
    /**
     * ORMLite names a foreign column after its field with "_id" appended, so _video, _creator and
     * _conversation are stored as these three column names, which the queries below depend on.
     */
    public static final String COLUMN_VIDEO_ID = "_video_id";
    public static final String COLUMN_CREATED_AT = "_createdAt";
    public static final String COLUMN_VIEWED = "_viewed";
    public static final String COLUMN_DELETED = "_deleted";
    public static final String COLUMN_PUT = "_put";
    public static final String COLUMN_CREATOR_ID = "_creator_id";
    public static final String COLUMN_CONVERSATION_ID = "_conversation_id";

    /**
     * put() holds this lock for its whole network call and delete() takes it to read _put, so a
     * delete never decides between remote and local removal while an upload is half done. put()
     * takes the instance monitor inside this lock, while delete() releases the monitor before
     * taking it, so the two locks are never taken in opposite orders.
     */
    private final Object _putLock = new Object();

    public enum Event {
        USER_JOIN,
        USER_LEAVE,
        TITLE_CHANGED,
        ICON_CHANGED
    }

    /**
     * Primary key: a new XID for locally created messages, or the server's id for messages made
     * through create(String).
     */
    @DatabaseField(id = true)
    final String _id;

    @DatabaseField
    private volatile Event _event;

    /**
     * A foreign field read from the database holds only the related id, which is why
     * getConversation reloads it through Conversation.get.
     */
    @DatabaseField(foreign = true)
    private volatile Conversation _conversation;
    /**
     * Not a database column, so it is false on every instance loaded from the database, and the
     * first getConversation call with either mode then reloads the full conversation.
     */
    private boolean _conversationCached;

    public String getID() {
        return _id;
    }

    /**
     * QUERY always reloads by id. CACHED reloads only if the object has not been loaded or set
     * since this instance was built. With no conversation both return null without a query.
     */
    public synchronized Conversation getConversation(ModelGet modelGet) {
        if ((_conversation != null) && ((modelGet == ModelGet.QUERY) || !_conversationCached)) {
            _conversation = Conversation.get(_conversation.getID());
            _conversationCached = true;
        }
        return _conversation;
    }

    public synchronized void setConversation(final Conversation conversation) {
        _conversation = conversation;
        _conversationCached = true;
    }

    /**
     * -1 stands for "no conversation"; getCount uses the same value for a missing creator.
     */
    public int getConversationID() {
        return (_conversation != null) ? (_conversation.getID()) : (-1);
    }

    @DatabaseField
    private volatile String _text;

    @DatabaseField(foreign = true)
    private volatile Video _video;
    private boolean _videoCached;

    @DatabaseField(foreign = true)
    private volatile User _creator;
    private boolean _creatorCached;

    /**
     * Follows the same reload rules as getConversation, using User.get.
     */
    public synchronized User getCreator(ModelGet modelGet) {
        if ((_creator != null) && ((modelGet == ModelGet.QUERY) || !_creatorCached)) {
            _creator = User.get(_creator.getID());
            _creatorCached = true;
        }
        return _creator;
    }

    public synchronized void setCreator(final User user) {
        _creator = user;
        _creatorCached = true;
    }

    public int getCreatorID() {
        return (_creator != null) ? (_creator.getID()) : (-1);
    }

    @DatabaseField
    private volatile long _createdAt;

    @DatabaseField
    private volatile boolean _viewed;

    @DatabaseField
    private volatile boolean _deleted;

    @DatabaseField
    private volatile boolean _put;

    public Event getEvent() {
        return _event;
    }

    public void setEvent(final Event event) {
        _event = event;
    }

    public String getText() {
        // Capitalizes only when read: the stored text, and the text sent by put(), stay as they
        // were given.
        return StringUtils.capitalizeFirstLetter(_text);
    }

    public void setText(final String text) {
        _text = text;
    }

    /**
     * Follows the same reload rules as getConversation, using Video.get.
     */
    public synchronized Video getVideo(ModelGet modelGet) {
        if ((_video != null) && ((modelGet == ModelGet.QUERY) || !_videoCached)){
            _video = Video.get(_video.getID());
            _videoCached = true;
        }
        return _video;
    }

    public synchronized void setVideo(final Video video) {
        _video = video;
        _videoCached = true;
    }

    /**
     * Null when the message has no video. getCount and the video queries treat such messages as
     * text messages.
     */
    public String getVideoID() {
        return (_video != null) ? (_video.getID()) : (null);
    }

    public long getCreatedAt() {
        return _createdAt;
    }

    public boolean isViewed() {
        return _viewed;
    }

    public void setViewed(final boolean viewed) {
        _viewed = viewed;
    }

    public boolean isPut() {
        return _put;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    /**
     * ORMLite needs a no-argument constructor to build the objects it reads from the database.
     */
    private Message() {
        _id = XIDUtils.createXID();
    }

    /**
     * The creation time is stored in whole seconds: 1,700,000,000,500 ms gives 1,700,000,000. A
     * message written on this device starts as viewed.
     */
    private Message(final Conversation conversation, final User creator, final String text) {
        _id = XIDUtils.createXID();
        _conversation = conversation;
        _creator = creator;
        _text = text;
        // Use device time, not server time
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000;
        _viewed = true;
    }

    /**
     * For a message known by its server id: _put starts true, so a plain put() will not upload it
     * again and delete() sends a remote DELETE.
     */
    private Message(final String id) {
        _id = id;
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000;
        _put = true;
    }

    /**
     * Same as the text constructor, plus the video link.
     */
    private Message(
            final Conversation conversation, final User user, final String text,
            final Video video) {
        this(conversation, user, text);
        _video = video;
    }

    /**
     * Requires a conversation. The result has the form <conversation base URL>/messages/<id>, and
     * the watched, delete, put and invite-retry requests all build on it.
     */
    public String getBaseURL() {
        return getConversation(ModelGet.CACHED).getBaseURL() + "/messages/" + _id;
    }

    /**
     * Compares against exact enum names and returns null for an unknown or null string, where
     * Event.valueOf would throw. For example, "TITLE_CHANGED" matches and "title_changed" gives
     * null.
     */
    public static Event getEventType(final String eventString) {
        for (final Event eventType : Event.values()) {
            if (eventType.name().equals(eventString)) {
                return eventType;
            }
        }
        return null;
    }

    /**
     * The video is reloaded with QUERY so that its URLs and local path are current. There is no
     * request without a video, and each missing field throws instead of producing an incomplete
     * request.
     */
    public TransmissionRequest createMP4DownloadTransmissionRequest() {
        final Video video = getVideo(ModelGet.QUERY);
        if (video == null) {
            return null;
        }

        final String videoID = video.getID();
        if (videoID == null) {
            throw new IllegalArgumentException("videoID is null");
        }

        final String mp4URL = video.getMP4VideoURL();
        if (mp4URL == null) {
            throw new IllegalArgumentException("mp4URL is null");
        }

        final String thumbURL = video.getThumbURL();
        if (thumbURL == null) {
            throw new IllegalArgumentException("thumbURL is null");
        }

        final String localPath = video.getLocalPath();
        if (localPath == null) {
            throw new IllegalArgumentException("localPath is null");
        }

        return new TransmissionRequest(videoID, mp4URL, thumbURL, localPath, _id, _createdAt);
    }

    /**
     * Same checks as the download request, but it uses the video's upload URLs.
     */
    public TransmissionRequest createMP4UploadTransmissionRequest() {
        final Video video = getVideo(ModelGet.QUERY);
        if (video == null) {
            return null;
        }

        final String videoID = video.getID();
        if (videoID == null) {
            throw new IllegalArgumentException("videoID is null");
        }

        final String mp4URL = video.getMP4VideoUploadURL();
        if (mp4URL == null) {
            throw new IllegalArgumentException("mp4UploadURL is null");
        }

        final String thumbURL = video.getThumbUploadURL();
        if (thumbURL == null) {
            throw new IllegalArgumentException("thumbUploadURL is null");
        }

        final String localPath = video.getLocalPath();
        if (localPath == null) {
            throw new IllegalArgumentException("localPath is null");
        }

        return new TransmissionRequest(videoID, mp4URL, thumbURL, localPath, _id, _createdAt);
    }

    /**
     * Saves this message as viewed right away. The rest runs in the background: older unviewed
     * messages in the conversation are marked and, when there is a video, it is flagged, and the
     * server is told it was watched when the sender is someone else.
     */
    public void markMessageViewed() {
        // This message is saved on the calling thread before the background work starts, so it
        // counts as viewed even if that work fails.
        setViewed(true);
        update();

        // Mark previous messages viewed
        final Conversation conversation = getConversation(ModelGet.QUERY);
        new SimpleAsyncTask() {

            @Override
            public void doInBackground() {
                if (conversation != null) {
                    // Each older unviewed message is saved as viewed, and a broadcast is sent
                    // carrying its video id, which is null for a text message.
                    final List<Message> unviewedMessages = conversation.getUnviewedMessagesOlderThan(
                            Message.this);
                    for (final Message message : unviewedMessages) {
                        message.setViewed(true);
                        message.update();
                        // post broadcast so user will see the received videos
                        final Intent intent = new Intent("co.prisator.common.models.VIDEO_UPDATED");
                        intent.putExtra("ID", message.getVideoID());
                        ModelLibrary.getInstance().getModelBroadcastManager()
                                .sendBroadcast(intent);
                    }

                    // Mark video watched. A message without a video has none to mark.
                    final Video video = Message.this.getVideo(ModelGet.QUERY);
                    // Returning here also skips the local viewed time, which only messages with a
                    // video have.
                    if (video == null) {
                        return;
                    }
                    // The server is told only when the video was not yet viewed, the conversation
                    // is not the test bot, and the sender is known and is not the current user. In
                    // every other case the code goes on to record the local viewed time.
                    if (!video.isViewed() && !conversation.isTestBot()) {
                        video.setViewed(true);
                        final CommonApplication application = CommonApplication.getInstance();
                        final User sender = Message.this.getCreator(ModelGet.CACHED);
                        if ((sender != null) && !sender.isCurrentUser()) {
                            final String serverConversationID = conversation
                                    .getServerConversationID();
                            if (serverConversationID != null) {
                                final String url =
                                        conversation.getBaseURL() + "/messages/" + Message.this.getID() +
                                        "/watched";
                                final Map<String, Object> params = new HashMap<String, Object>();
                                // The watched notice is a POST with no parameters passed to
                                // Request.create, after which the sync service is started.
                                Request.create(
                                        url, RESTRequest.Method.POST, null,
                                        params);
                                application.runSyncService(false);
                            } else {
                                Log.warn(
                                        "Failed to mark watched",
                                        new Throwable("null conversation server ID"));
                                // Without a server conversation id the local viewed time is not
                                // recorded either.
                                return;
                            }
                        }
                    }
                    // Wall-clock milliseconds, unlike _createdAt, which is in seconds.
                    video.setLocalViewedAt(System.currentTimeMillis());
                    video.update();
                }
            }

            @Override
            public void onPostExecute() {
                CommonApplication.getInstance().updateAllRemoteBadges();
                StatusBarNotification.updateAggregateNewVideoNotification(
                        CommonApplication.getInstance().getApplicationContext(), null);
            }
        }.execute();
    }

    /**
     * Every JSON key is optional, and a missing key leaves its field unchanged. Viewed can become
     * true in three ways: the creator is the current user, the markIfUserNew preference rule
     * applies, or the current user is in "viewers". Nothing here sets it back to false. A
     * JSONException, such as a "video" object without "video_id", is logged and rethrown as a
     * RuntimeException.
     */
    public synchronized void update(
            final Conversation conversation, final JSONObject json,
            final boolean markIfUserNew) {
        try {
            setConversation(conversation);
            if (json.has("creator")) {
                final JSONObject creatorJson = json.getJSONObject("creator");
                if (creatorJson.has("phone")) {
                    // The creator is looked up or created by phone number, so a creator object
                    // without "phone" leaves the creator unchanged.
                    final User creator = User.createOrUpdateByPhone(
                            creatorJson.getString(
                                    "phone"), creatorJson);
                    setCreator(creator);
                    // Messages created by the current user are already viewed.
                    if ((creator != null) && creator.isCurrentUser()) {
                        setViewed(true);
                    }
                }
            }
            if (json.has("created_at")) {
                // A server time replaces the device time set at construction.
                _createdAt = json.getLong("created_at");
            }
            if (json.has("event")) {
                final String eventString = json.getString("event");
                final Event eventType = getEventType(eventString);
                if (eventType != null) {
                    setEvent(eventType);
                } else {
                    Log.error("Message update with unrecognized event type " + eventString,
                            new Throwable());
                }
            }
            if (json.has("text")) {
                setText(json.getString("text"));
            }
            if (json.has("video")) {
                final JSONObject videoJSON = json.getJSONObject("video");
                setVideo(Video.createOrUpdate(videoJSON.getString("video_id"), videoJSON));
            }

            // When requested, mark viewed for existing users or users who were not invited.
            final Preferences prefs = Preferences.getInstance();
            // This applies only when markIfUserNew is true. Example: EXISTING_USER false and
            // USER_INVITED true leaves the message unviewed. EXISTING_USER true, or USER_INVITED
            // false, marks it viewed.
            if (markIfUserNew &&
                ((prefs.getBoolean("EXISTING_USER") || !prefs.getBoolean("USER_INVITED")))) {
                setViewed(true);
            }

            // Mark viewed if the current user is among the viewers.
            if (!isViewed() && json.has("viewers")) {
                final User currentUser = User.currentUser();
                if (currentUser != null) {
                    final String myServerID = currentUser.getServerUserID();
                    // Only the keys of the "viewers" object are read, and each key is matched
                    // against the current user's server id. names() returns null for an empty
                    // object, so the loop is skipped.
                    final JSONArray viewers = json.getJSONObject("viewers").names();
                    if (viewers != null) {
                        for (int i = 0; i < viewers.length(); ++i) {
                            final String viewer = viewers.getString(i);
                            if (viewer.equals(myServerID)) {
                                setViewed(true);
                                break;
                            }
                        }
                    }
                }
            }

            // Goes through update(false), so a message already flagged deleted gets its fields
            // changed in memory but not written to the database.
            update();
        } catch (JSONException ex) {
            Log.error("Failed to update message", ex);
            throw new RuntimeException(ex);
        }
    }

    public void update(final Conversation conversation, final JSONObject json) {
        update(conversation, json, false);
    }

    @Override
    public int update() {
        return update(false);
    }

    /**
     * Runs update() later on the DAO manager's queue instead of on the calling thread.
     */
    public void updateAsynchronous() {
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                update();
            }
        };

        CommonDaoManager.getInstance().queue(task);
    }

    @Override
    public int delete() {
        synchronized(this) {
            Log.info("message " + getID() + " delete() called, put sent: " + _put);
            _deleted = true;
            update(true);

            // Delete the video
            final Video video = getVideo(ModelGet.QUERY);
            if (video != null) {
                video.delete();
            }
        }


        synchronized(_putLock) {
            if (_put) {
                // Delete the remote message object
                final Map<String, Object> params = new HashMap<String, Object>();

                // Besides the URL, method and empty params, the call passes this message's id, its
                // class name and the name of deleteCallback as strings, so renaming that method
                // would also mean changing the string here.
                Request.create(
                        getBaseURL(), RESTRequest.Method.DELETE, null, params, _id, "Message",
                        "deleteCallback");
                CommonApplication.getInstance().runSyncService(false);

                return 1;
            } else {
                return deleteFromLocalDB();
            }
        }
    }

    /**
     * Removes the local row whatever status code or body the server returned.
     */
    public void deleteCallback(final Integer code, final String result) {
        deleteFromLocalDB();
    }

    /**
     * Deletes the row directly through ORMLite, skipping the remote step in delete(). It returns
     * the number of rows removed, or 0 after a logged SQLException.
     */
    public int deleteFromLocalDB() {
        int result = 0;
        try {
            result = super.delete();
        } catch (SQLException ex) {
            Log.error("Failed to delete message", ex);
        }
        return result;
    }

    /**
     * A non-forced put whose listener stores any server-supplied invite SMS text and broadcasts
     * this message's id.
     */
    public ErrorCode put() {
        return put(false, new OnMessagePutResultListener() {
            @Override
            public void onMessageResult(Bundle result) {
                checkForClientSms(result);
                final Intent sendIntent = new Intent("MESSAGE_POSTED_TO_SERVER");
                sendIntent.putExtra("ID", _id);
                ModelLibrary.getInstance().getModelBroadcastManager()
                        .sendBroadcast(sendIntent);
            }
        });
    }

    /**
     * Returns CLIENT_ERROR for a deleted message, a missing conversation or no response. It
     * returns SERVER_ERROR for a non-200 code or unparsable video JSON. It returns SUCCESS for the
     * test bot, for a message already put and not forced, or after a 200 response. _putLock stays
     * held through the blocking request, so delete() and other puts on this message wait for it.
     */
    public ErrorCode put(boolean forcePut, final OnMessagePutResultListener listener) {

        synchronized (_putLock) {

            synchronized(this) {
                if (_deleted) {
                    Log.debug("message " + _id + " put failure due to deleted message");
                    return ErrorCode.CLIENT_ERROR;
                }
            }

            // Don't duplicate put if this message was already sent once.
            if (forcePut || !_put) {

                final Conversation conversation = getConversation(ModelGet.QUERY);
                if (conversation == null) {
                    Log.debug("message " + _id + " put failure due to null conversation");
                    return ErrorCode.CLIENT_ERROR;
                }

                // Test bot messages are never put online
                if (conversation.isTestBot()) {
                    return ErrorCode.SUCCESS;
                }

                // The conversation is posted first so that the server has it before the message is
                // sent under its URL. A failure passes the conversation's error code through
                // unchanged.
                final ErrorCode conversationResultCode = conversation.post();
                if (conversationResultCode != ErrorCode.SUCCESS) {
                    Log.debug(
                            "message " + _id + " put failure due to conversation post failure");
                    return conversationResultCode;
                }

                // Upload message metadata to server
                final SignedRESTRequest request = new SignedRESTRequest(
                        getBaseURL(), RESTRequest.Method.PUT
                );
                if (_text != null) {
                    request.addParam("text", _text);
                }
                final Video video = getVideo(ModelGet.QUERY);
                if (video != null) {
                    final String videoID = video.getID();
                    request.addParam("video_id", videoID);
                }
                // Asks the server to include "client_sms" entries in the response, which
                // checkForClientSms reads.
                request.addParam("client_sms", true);
                final Bundle result = request.executeSynchronous();
                if (result == null) {
                    Log.debug("message " + _id + " put failed");
                    return ErrorCode.CLIENT_ERROR;
                } else {
                    final int code = result.getInt("CODE");
                    if (code != 200) {
                        Log.debug("message " + _id + " put response code: ", code);
                        return ErrorCode.SERVER_ERROR;
                    } else {
                        // Update the local video
                        if (video != null) {
                            try {
                                final String resultString = result.getString("RESULT");
                                final JSONObject videoResultJSON = new JSONObject(resultString);
                                // With a video, the response body is parsed as video JSON and
                                // applied to the local video.
                                video.update(videoResultJSON);
                            } catch (JSONException ex) {
                                Log.error("video " + _id + " post failed to parse results", ex);
                                return ErrorCode.SERVER_ERROR;
                            }
                        }

                        // Set only after a fully successful response, so each earlier failure
                        // leaves _put false and a later put() tries again.
                        _put = true;
                        update();

                        if (listener != null) {
                            // Called while _putLock is still held.
                            listener.onMessageResult(result);
                        }
                        Log.info("Message put " + _id);
                        return ErrorCode.SUCCESS;
                    }
                }
            }

            // The message was already sent and forcePut is false, so nothing is uploaded.
            return ErrorCode.SUCCESS;
        }
    }

    /**
     * Takes only the instance monitor for the deleted check, not _putLock. With a null id no
     * "retry" parameter is sent. The results map to error codes as in put().
     */
    public ErrorCode resendInvite(final String inviteeServerID) {

        synchronized(this) {
            if (_deleted) {
                return ErrorCode.CLIENT_ERROR;
            }
        }

        // Ask the server to retry the invite
        final SignedRESTRequest request = new SignedRESTRequest(
                getBaseURL() + "/invite-retry", RESTRequest.Method.PUT
        );
        if (inviteeServerID != null) {
            final JSONArray retryArray = new JSONArray();
            retryArray.put(inviteeServerID);
            request.addParam("retry", retryArray);
        }
        final Bundle result = request.executeSynchronous();
        if (result == null) {
            Log.debug("message " + _id + " invite retry failed");
            return ErrorCode.CLIENT_ERROR;
        } else {
            final int code = result.getInt("CODE");
            if (code != 200) {
                Log.debug("message " + _id + " invite retry response code: ", code);
                return ErrorCode.SERVER_ERROR;
            }

            return ErrorCode.SUCCESS;
        }
    }

    /**
     * Reads the last "client_sms" entry: with two entries, the second entry's "message" is kept.
     * On a JSONException the error is logged and the conversation is left unchanged. The text is
     * stored only if the conversation has no invite message yet, so an existing one is never
     * replaced.
     */
    final void checkForClientSms(Bundle result) {
        // Get the client sms
        final String resultString = result.getString("RESULT");
        String clientSMSString = null;
        try {
            final JSONObject resultJSON = new JSONObject(resultString);
            if (resultJSON.has("client_sms")) {
                final JSONArray smsList = resultJSON.getJSONArray("client_sms");
                for (int i = 0; i < smsList.length(); i++) {
                    final JSONObject message = smsList.getJSONObject(i);
                    clientSMSString = message.getString("message");
                }
            }
        } catch (JSONException e) {
            Log.error("Failed to parse result of message post", e);
        }

        // Set the sms text
        final Conversation conversation = getConversation(ModelGet.QUERY);
        if ((conversation != null) && (clientSMSString != null)) {
            if (conversation.getInviteMessage() == null) {
                conversation.setInviteMessage(clientSMSString);
                conversation.update();
            }
        }
    }

    /**
     * updateDeleted lets delete() write the deleted flag itself. Every other update skips deleted
     * messages and returns 0.
     */
    private synchronized int update(boolean updateDeleted) {
        int result = 0;
        if (updateDeleted || !_deleted) {
            try {
                result = super.update();
            } catch (SQLException ex) {
                Log.error("Failed to update message", ex);
            }
        }
        return result;
    }

    /**
     * Returns null both when no row has this id and after a logged SQLException.
     */
    public static Message get(String id) {
        Message message = null;
        try {
            message = CommonDaoManager.getInstance().getMessageDao().queryForId(id);
        } catch (SQLException ex) {
            Log.error("Failed to get Message", ex);
        }
        return message;
    }

    /**
     * Returns only the first match. Several messages can share a video, and getAllByVideoID
     * returns them all.
     */
    public static Message getByVideoID(String videoID) {
        Message existingMessage = null;
        try {
            final QueryBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();

            final Where whereClause = clauseBuilder.where();
            whereClause.eq(Message.COLUMN_VIDEO_ID, videoID);
            existingMessage = clauseBuilder.queryForFirst();
        } catch (SQLException ex) {
            Log.error("Failed to get message by video", ex);
        }
        return existingMessage;
    }

    /**
     * Static and synchronized, so two callers of this method cannot both create a row for the same
     * id.
     */
    public static synchronized Message getOrCreate(String id) {
        Message message = get(id);
        if (message == null) {
            message = create(id);
        }
        return message;
    }

    /**
     * Newest first. A count of 0 or less means no limit. On an SQLException it returns an empty
     * list.
     */
    public static List<Message> getAllVideoMessages(long count) {
        List<Message> allMessages = new ArrayList<Message>();
        try {
            final QueryBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where whereClause = clauseBuilder.where();
            whereClause.isNotNull(Message.COLUMN_VIDEO_ID);
            clauseBuilder.orderBy(Message.COLUMN_CREATED_AT, false);
            if (count > 0) {
                clauseBuilder.limit(count);
            }
            allMessages = clauseBuilder.query();
        } catch (SQLException ex) {
            Log.error("Failed to get video messages", ex);
        }
        return allMessages;
    }

    public static List<Message> getAllVideoMessages() {
        return getAllVideoMessages(0);
    }

    /**
     * Returns an empty list when nothing matches or the query fails.
     */
    public static List<Message> getAllByVideoID(String videoID) {
        List<Message> allMessages = new ArrayList<Message>();
        try {
            final QueryBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();

            final Where whereClause = clauseBuilder.where();
            whereClause.eq(Message.COLUMN_VIDEO_ID, videoID);
            allMessages = clauseBuilder.query();
        } catch (SQLException ex) {
            Log.error("Failed to get video messages", ex);
        }
        return allMessages;
    }

    public enum ViewedStatus {
        ALL,
        VIEWED,
        NOT_VIEWED
    }

    public enum MessageKind {
        ALL,
        VIDEO,
        TEXT
    }

    /**
     * With onlySentMessages true it counts the current user's messages, and it returns 0 without
     * querying when there is no current user. With false it counts messages from anyone else. Kind
     * and viewed status add further conditions, and the test-bot conversation is left out when its
     * stored id is positive. Example: (false, VIDEO, NOT_VIEWED) counts unwatched videos sent by
     * others.
     */
    public static long getCount(
            boolean onlySentMessages, MessageKind messageKind,
            ViewedStatus viewed) {
        long count = 0;
        final User current = User.currentUser();
        if (!onlySentMessages || (current != null)) {
            try {
                final QueryBuilder<Message, String> clauseBuilder =
                        CommonDaoManager.getInstance().getMessageDao().queryBuilder();

                final Where whereClause = clauseBuilder.where();
                if (onlySentMessages) {
                    whereClause.eq(Message.COLUMN_CREATOR_ID, current.getID());
                } else {
                    if (current != null) {
                        whereClause.ne(Message.COLUMN_CREATOR_ID, current.getID());
                    } else {
                        // With no current user every creator id other than -1 qualifies. In SQL,
                        // "<> -1" is never true for a NULL creator column, so messages without a
                        // creator are not counted.
                        whereClause.ne(Message.COLUMN_CREATOR_ID, -1);
                    }
                }

                if (messageKind != MessageKind.ALL) {
                    whereClause.and();
                    if (messageKind == MessageKind.VIDEO) {
                        whereClause.isNotNull(Message.COLUMN_VIDEO_ID);
                    } else { // TEXT
                        whereClause.isNull(Message.COLUMN_VIDEO_ID);
                    }
                }

                if (viewed != ViewedStatus.ALL) {
                    whereClause.and();
                    if (viewed == ViewedStatus.VIEWED) { // VIEWED
                        whereClause.eq(Message.COLUMN_VIEWED, true);
                    } else {
                        whereClause.eq(Message.COLUMN_VIEWED, false);
                    }
                }

                final int testBotID = Preferences.getInstance()
                        .getInteger("TEST_BOT_CONVERSATION_ID", -1);
                if (testBotID > 0) {
                    whereClause.and();
                    whereClause.ne(Message.COLUMN_CONVERSATION_ID, testBotID);
                }

                count = clauseBuilder.countOf();
            } catch (SQLException ex) {
                Log.error("Failed to get video messages", ex);
            }
        }
        return count;
    }

    /**
     * Counts every message row, with no filter.
     */
    public static long getCount() {
        long count = 0;
        try {
            final QueryBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            count = clauseBuilder.countOf();
        } catch (SQLException ex) {
            Log.error("Failed to get count of conversations", ex);
        }

        return count;
    }

    /**
     * Returns the message read back from the database, or null if inserting or reading fails.
     */
    public static Message create(
            final Conversation conversation, final User creator, String text) {
        final Message message = new Message(conversation, creator, text);
        return create(message);
    }

    /**
     * Also sets the conversation's modified time, in milliseconds, and saves it through
     * updateAsynchronous.
     */
    public static Message create(
            final Conversation conversation, final User creator, String text,
            final Video video) {
        final Message message = new Message(conversation, creator, text, video);
        final Message created = create(message);
        if (conversation != null) {
            conversation.setModifiedAt(System.currentTimeMillis());
            conversation.updateAsynchronous();
        }
        return created;
    }

    /**
     * A new id gets a row made through create(String), which starts with _put true, and the JSON
     * is then applied and saved.
     */
    public static Message createOrUpdate(
            final String messageID, final Conversation conversation,
            final JSONObject json,
            final boolean markIfUserNew) {
        final Message message = getOrCreate(messageID);
        message.update(conversation, json, markIfUserNew);
        return message;
    }

    public static Message createOrUpdate(
            final String messageID, final Conversation conversation,
            final JSONObject json) {
        return createOrUpdate(messageID, conversation, json, false);
    }

    /**
     * Counts unviewed video messages in all conversations, with no creator or test-bot filter.
     */
    public static long getUnreadMessageCount() {
        long numberOfNewMessages = 0;
        try {
            final QueryBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();

            final Where whereClause = clauseBuilder.where();
            whereClause.eq(Message.COLUMN_VIEWED, false).and()
                    .isNotNull(Message.COLUMN_VIDEO_ID);

            numberOfNewMessages = clauseBuilder.countOf();
        } catch (SQLException ex) {
            Log.warn("Failed to query the total number of new messages");
        }
        return numberOfNewMessages;
    }


    /**
     * Oldest first, and only unviewed video messages that have a creator. It returns null, not an
     * empty list, after an SQLException.
     */
    public static List<Message> getUnreadMessages() {
        List<Message> messages = null;
        try {
            final QueryBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            clauseBuilder.orderBy(Message.COLUMN_CREATED_AT, true);
            final Where whereClause = clauseBuilder.where();
            whereClause.eq(Message.COLUMN_VIEWED, false).and()
                    .isNotNull(Message.COLUMN_VIDEO_ID).and()
                    .isNotNull(Message.COLUMN_CREATOR_ID);
            messages = clauseBuilder.query();
        } catch (SQLException ex) {
            Log.warn("Failed to query the new messages");
        }
        return messages;
    }

    /**
     * A bulk SQL delete that does not call delete(), so no remote DELETE is sent and no video is
     * deleted one by one. Videos left without a message are then cleared.
     */
    public static void clearMessages(final Conversation conversation) {
        try {
            DeleteBuilder<Message, String> clauseBuilder =
                    CommonDaoManager.getInstance().getMessageDao().deleteBuilder();

            final Where whereClause = clauseBuilder.where();
            whereClause.eq(Message.COLUMN_CONVERSATION_ID, conversation.getID());
            clauseBuilder.delete();
            Video.clearOrphanedVideos();
        } catch (SQLException ex) {
            Log.error("Failed to remove messages from a conversation", ex);
        }
    }

    private static Message create(String id) {
        final Message message = new Message(id);
        return create(message);
    }

    /**
     * The DAO must be attached before create() because BaseDaoEnabled writes through it. The
     * caller gets a fresh copy read from the database, not the object passed in.
     */
    private static Message create(Message message) {
        Message createdMessage = null;
        try {
            message.setDao(CommonDaoManager.getInstance().getMessageDao());
            message.create();
            createdMessage = get(message.getID());
        } catch (SQLException e) {
            Log.error("Failed to create message", e);
        }
        return createdMessage;
    }

    /**
     * Two messages are equal when their ids match, whatever their other fields hold, and hashCode
     * uses the id to match.
     */
    @Override
    public boolean equals(final Object object) {
        if (object instanceof Message) {
            final Message message = (Message) object;
            return message.getID().equals(this.getID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    /**
     * put() calls this after a 200 response, while _putLock is still held.
     */
    public interface OnMessagePutResultListener {
        public void onMessageResult(Bundle result);
    }
}
