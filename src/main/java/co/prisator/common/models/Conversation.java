/*
 * Keeps chat conversations in a local ORMLite table and merges server state into them. syncAll
 * pages through the server's sync endpoint and hands each conversation object to
 * createOrUpdateByServerConversationID, which calls update(JSONObject, boolean, boolean). That
 * update merges members, messages, icon and timestamps, persists the row and broadcasts an intent.
 * Conversations created locally stay unposted until post() sends their member list and stores the
 * server's reply. delete() marks the row deleted, then clears members and messages and sends the
 * leave request in a background task. Shared state is guarded by volatile fields, this object's
 * monitor, _postLock (always taken before the monitor) and two wait/notify locks for icon transfer
 * states.
 */
package co.prisator.common.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.R;
import co.prisator.common.StartupAlertManager;
import co.prisator.common.errors.ErrorCode;
import co.prisator.common.logging.Analytics;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.tasks.BackgroundTask;
import co.prisator.common.tasks.IconDownloadTask;
import co.prisator.common.tasks.IconUploadTask;
import co.prisator.common.transmission.TransmissionManager;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.ImageUtils;
import co.prisator.common.utils.NetworkUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.ReceiveScenario;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits create, update and delete from BaseDaoEnabled; these work only after a DAO has been
 * attached, which the static create helper does through setDao before inserting.
 */
public class Conversation extends BaseDaoEnabled<Conversation, Integer> {
  private static final Logger Log = LoggerFactory.getLogger(Conversation.class);

  /**
   * Query code uses these names as column names, so each must equal its field's name, which
   * ORMLite uses when a field declares no column name; renaming a field without updating its
   * constant breaks those queries.
   */
  public static final String COLUMN_ICON_UPLOAD_STATE = "_iconUploadState";
  public static final String COLUMN_ICON_DOWNLOAD_STATE = "_iconDownloadState";
  public static final String COLUMN_HIDDEN = "_hidden";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_SERVER_CONVERSATION_ID = "_serverConversationID";
  public static final String COLUMN_INVITE_MESSAGE = "_inviteMessage";
  public static final String COLUMN_MODIFIED_AT = "_modifiedAt";
  public static final String COLUMN_CREATED_AT = "_createdAt";
  public static final String COLUMN_POSTED = "_posted";
  public static final String COLUMN_DELETED = "_deleted";
  public static final String COLUMN_UNREAD = "_unread";
  /**
   * Appended to the icon ID before FileUtils.getFilenameFromKey turns it into a file name in the
   * files directory.
   */
  private static final String ICON_EXTENSION = ".gif";

  /**
   * Held across the whole of post() and around the leave request in delete(), so a POST and a
   * leave request for one conversation never overlap; always acquired before this object's
   * monitor.
   */
  private final Object _postLock = new Object();
  /**
   * Monitor that waitForIconUploadComplete waits on and that setIconUploadState notifies when the
   * state becomes COMPLETE.
   */
  private final Object _iconUploadCompleteLock = new Object();
  /**
   * Monitor for the download side, used in the same way by waitForIconDownloadComplete and
   * setIconDownloadState.
   */
  private final Object _iconDownloadCompleteLock = new Object();

  // Column definitions
  @DatabaseField(generatedId = true)
  private int _id;
  /**
   * Server image ID of the conversation icon; null means no icon, which the reset methods turn
   * into the NO_ICON states.
   */
  @DatabaseField
  private volatile String _iconID;
  @DatabaseField
  private volatile IconUploadState _iconUploadState;
  @DatabaseField
  private volatile IconDownloadState _iconDownloadState;
  @DatabaseField
  private volatile String _title;
  @DatabaseField
  private volatile String _inviteMessage;
  @DatabaseField
  private volatile String _serverConversationID;
  @DatabaseField
  private volatile long _createdAt;
  @DatabaseField
  private volatile long _modifiedAt;
  /**
   * Set by update() when another user's new message arrives; cleared only through setUnread.
   */
  @DatabaseField
  private volatile boolean _unread;
  /**
   * Package-private, unlike the other columns; decides the naming style in buildUserNames, whether
   * delete() clears members, and whether messages for a deleted conversation are dropped.
   */
  @DatabaseField
  volatile boolean _group;
  /**
   * True while any member is unregistered; update() recomputes it from each incoming member list,
   * and both constructors start it as true.
   */
  @DatabaseField
  private volatile boolean _hidden;
  /**
   * True once the server knows this conversation; post() skips the request while it is true unless
   * forced, and delete() sends the leave request only when it is true.
   */
  @DatabaseField
  private volatile boolean _posted;
  /**
   * Soft-delete flag; the no-argument update() skips writing deleted rows, and the list queries
   * filter them out unless asked otherwise.
   */
  @DatabaseField
  private volatile boolean _deleted;

  /**
   * Created lazily on the first queue call and reused for later ones; not persisted.
   */
  private volatile IconUploadTask _iconUploadTask;
  private volatile IconDownloadTask _iconDownloadTask;

  /**
   * Member list loaded from ConversationUser on first use and guarded by this object's monitor;
   * every membership change sets it back to null so the next getUsers reloads it.
   */
  private List<User> _usersCache;

  /**
   * NO_ICON when there is no icon ID, READY while a transfer is pending, COMPLETE once done; the
   * wait methods return on COMPLETE or NO_ICON.
   */
  public static enum IconUploadState {
    NO_ICON,
    READY,
    COMPLETE
  }

  public static enum IconDownloadState {
    NO_ICON,
    READY,
    COMPLETE
  }

  public int getID() {
    return _id;
  }

  public String getServerConversationID() {
    return _serverConversationID;
  }

  public void setServerConversationID(final String serverConversationID) {
    _serverConversationID = serverConversationID;
  }

  public String getIconID() {
    return _iconID;
  }

  /**
   * Deletes the cached icon file of the old ID only when the ID actually changes; this has to
   * happen before the assignment because getIconPath() reads _iconID. Setting the same ID keeps
   * the file, and changing to null deletes it.
   */
  public void setIconID(final String iconID) {
    if (_iconID != null && !_iconID.equals(iconID)) {
      File file = new File(getIconPath());
      if (file.exists()) {
        file.delete();
      }
    }
    _iconID = iconID;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(final String title) {
    _title = title;
  }

  public String getInviteMessage() {
    return _inviteMessage;
  }

  public void setInviteMessage(final String inviteMessage) {
    _inviteMessage = inviteMessage;
  }

  public IconUploadState getIconUploadState() {
    return _iconUploadState;
  }

  /**
   * Only a change to COMPLETE wakes threads blocked in waitForIconUploadComplete; other states are
   * stored without notifying.
   */
  public void setIconUploadState(final IconUploadState iconUploadState) {
    synchronized (_iconUploadCompleteLock) {
      _iconUploadState = iconUploadState;
      if (_iconUploadState == IconUploadState.COMPLETE) {
        _iconUploadCompleteLock.notifyAll();
      }
    }
  }

  public IconDownloadState getIconDownloadState() {
    return _iconDownloadState;
  }

  /**
   * Download counterpart of setIconUploadState; only COMPLETE wakes waiters in
   * waitForIconDownloadComplete.
   */
  public void setIconDownloadState(final IconDownloadState iconDownloadState) {
    synchronized (_iconDownloadCompleteLock) {
      _iconDownloadState = iconDownloadState;
      if (_iconDownloadState == IconDownloadState.COMPLETE) {
        _iconDownloadCompleteLock.notifyAll();
      }
    }
  }

  public long getCreatedAt() {
    return _createdAt;
  }

  public long getModifiedAt() {
    return _modifiedAt;
  }

  public void setModifiedAt(final long modifiedAt) {
    _modifiedAt = modifiedAt;
  }

  public boolean isUnread() {
    return _unread;
  }

  public void setUnread(final boolean unread) {
    _unread = unread;
  }

  public boolean isGroup() {
    return _group;
  }

  public boolean isPosted() {
    return _posted;
  }

  public boolean isDeleted() {
    return _deleted;
  }

  public void setDeleted(final boolean deleted) {
    _deleted = deleted;
  }

  public boolean isHidden() {
    return _hidden;
  }

  public void setHidden(final boolean hidden) {
    _hidden = hidden;
  }

  /**
   * REST path of this conversation on the server; delete() appends "/me" to it for the leave
   * request and postIconID posts to it directly.
   */
  public String getBaseURL() {
    return CommonApplication.getEnvironment().getApiUrl() + "conversations/" + getServerConversationID();
  }

  /**
   * Image URL on the API host for the current icon ID, with the stored API token appended as the
   * api_token query parameter.
   */
  public String getIconURL() {
    String token = Preferences.getInstance().getString("API_TOKEN");
    return CommonApplication.getEnvironment().getApiUrl() + "images/" + _iconID + "?api_token=" + token;
  }

  public String getIconPath() {
    return getIconPath(_iconID);
  }

  /**
   * Static so a path can be worked out for any icon ID; the instance overload passes _iconID, so a
   * null ID yields a path built from "null".
   */
  public static String getIconPath(String iconID) {
    return
      CommonApplication.getEnvironment().getFilesDir()
      + File.separator
      + FileUtils.getFilenameFromKey(iconID + ICON_EXTENSION);
  }

  /**
   * Chooses READY when an icon ID exists, otherwise NO_ICON, and sets it through
   * setIconUploadState so the same lock is used.
   */
  public synchronized void resetIconUpload() {
    if (_iconID != null) {
      setIconUploadState(IconUploadState.READY);
    } else {
      setIconUploadState(IconUploadState.NO_ICON);
    }
  }

  public synchronized void resetIconDownload() {
    if (_iconID != null) {
      setIconDownloadState(IconDownloadState.READY);
    } else {
      setIconDownloadState(IconDownloadState.NO_ICON);
    }
  }

  /**
   * Synchronized so two callers cannot each create an IconUploadTask; nothing is queued unless
   * IconUploadTask.isQueueable accepts this conversation, and the same task object is queued again
   * on later calls.
   */
  public synchronized void queueIconUploadTask() {
    if (IconUploadTask.isQueueable(this)) {
      if (_iconUploadTask == null) {
        _iconUploadTask = new IconUploadTask(this);
      }
      _iconUploadTask.queue();
    }
  }

  /**
   * Same pattern as queueIconUploadTask, using IconDownloadTask.
   */
  public synchronized void queueIconDownloadTask() {
    if (IconDownloadTask.isQueueable(this)) {
      if (_iconDownloadTask == null) {
        _iconDownloadTask = new IconDownloadTask(this);
      }
      _iconDownloadTask.queue();
    }
  }

  /**
   * Defaults to every message type, oldest first, with no limit.
   */
  public List<Message> getMessages() { return getMessages(false, true); }

  public List<Message> getMessages(final int limit) { return getMessages(false, true, limit); }

  public List<Message> getMessages(
    final boolean restrictToVideo,
    final boolean ascending /* order by createdAt */) {
    // A limit of -1 means no limit, because the query applies a limit only when it is positive.
    return getMessages(restrictToVideo, ascending, -1);
  }

  /**
   * Always limited to this conversation's rows that are not deleted; restrictToVideo also requires
   * a video reference. A query failure is logged and an empty list returned, so callers never get
   * null.
   */
  public List<Message> getMessages(
    final boolean restrictToVideo,
    final boolean ascending /* order by createdAt */,
    final long limit) {

    List<Message> messages = null;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false));

      if (restrictToVideo) {
        where.and().isNotNull("_video_id");
      }

      queryBuilder.orderBy("_createdAt", ascending);

      if (limit > 0) {
        queryBuilder.limit(limit);
      }

      messages = queryBuilder.query();
    } catch (SQLException e) {
      Log.error("Unable to get messanges referencing conversation", e);
    }
    if (messages == null) {
      messages = new LinkedList<Message>();
    }
    return messages;
  }

  /**
   * Event messages of this conversation not yet viewed, oldest first; an empty list on failure.
   */
  public List<Message> getUnreadEvents() {
    List<Message> messages = null;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false),
        where.isNotNull("_event"),
        where.eq("_viewed", false));

      queryBuilder.orderBy("_createdAt", true);
      messages = queryBuilder.query();
    } catch (SQLException e) {
      Log.error("Unable to get event messanges referencing conversation", e);
    }
    if (messages == null) {
      messages = new LinkedList<Message>();
    }
    return messages;
  }

  /**
   * Looks across all conversations for the newest unviewed, non-deleted video message by ordering
   * createdAt descending and taking the first row; null when none exists or the query fails.
   */
  public static Message getMostRecentOfAllUnreadMessages() {
    Message message = null;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_deleted", false),
        where.isNotNull("_video_id"),
        where.eq("_viewed", false));

      queryBuilder.orderBy("_createdAt", false);
      message = (Message) queryBuilder.queryForFirst();
    } catch (SQLException e) {
      Log.error("Unable to get event messanges referencing conversation", e);
    }
    return message;
  }

  /**
   * Oldest unviewed video message in this conversation, found by ascending createdAt and taking
   * the first row; null if none or on failure.
   */
  public Message getOldestUnreadMessage() {
    Message message = null;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false),
        where.isNotNull("_video_id"),
        where.eq("_viewed", false));

      queryBuilder.orderBy("_createdAt", true);
      message = (Message) queryBuilder.queryForFirst();
    } catch (SQLException e) {
      Log.error("Unable to get event messages referencing conversation", e);
    }
    return message;
  }

  /**
   * Fetches this conversation's unviewed video messages oldest first and walks them in memory,
   * returning the first whose video is present but not fully downloaded. Messages whose video
   * cannot be loaded are passed over, and null comes back when every video is complete.
   */
  public Message getOldestUnreadMessageNeedingDownload() {
    Message message = null;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false),
        where.isNotNull("_video_id"),
        where.eq("_viewed", false),
        where.eq("_viewed", false));

      queryBuilder.orderBy("_createdAt", true);
      List<Message> messages = queryBuilder.query();
      Iterator<Message> iterator = messages.iterator();
      while (iterator.hasNext()) {
        Message next = iterator.next();
        // The video is loaded through ModelGet.QUERY before its download state is checked.
        Video video = next.getVideo(ModelGet.QUERY);
        if (video != null && video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE) {
          message = next;
          break;
        }
      }
    } catch (SQLException e) {
      Log.error("Unable to get event messages referencing conversation", e);
    }
    return message;
  }

  /**
   * Matches createdAt strictly earlier than the given message, so the message itself and any with
   * an equal timestamp are excluded; the result has no ordering, and olderThanMessage must be
   * non-null.
   */
  public List<Message> getUnviewedMessagesOlderThan(Message olderThanMessage) {
    List<Message> messages = null;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false),
        where.isNotNull("_video_id"),
        where.eq("_viewed", false),
        where.lt("_createdAt", olderThanMessage.getCreatedAt()));

      messages = queryBuilder.query();
    } catch (SQLException e) {
      Log.error("Unable to get event messages referencing conversation", e);
    }
    if (messages == null) {
      messages = new LinkedList<Message>();
    }
    return messages;
  }

  /**
   * With allCreators false, the count leaves out messages whose creator is the current user; that
   * path needs a current user to exist. Returns 0 when the query fails.
   */
  public long getMessagesCount(boolean allCreators) {
    long count = 0;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false));

      if (!allCreators) {
        int currentUserID = User.currentUser().getID();
        where.and().or(
          where.ne("_creator_id", currentUserID),
          where.isNull("_creator_id"));
      }

      count = queryBuilder.countOf();
    } catch (SQLException e) {
      Log.error("Unable to get messanges referencing conversation", e);
    }
    return count;
  }

  public long getMessagesCount() {
    return getMessagesCount(true);
  }

  /**
   * True when at least one non-deleted message in this conversation has the current user as
   * creator; false when there is none or the count fails.
   */
  public boolean hasMessagesFromMe() {
    int currentUserID = User.currentUser().getID();
    try {
      QueryBuilder queryBuilder =
        CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq("_conversation_id", _id),
        where.eq("_deleted", false),
        where.eq("_creator_id", currentUserID));
      long countOfMessagesFromMe = queryBuilder.countOf();
      if (countOfMessagesFromMe > 0) {
        return true;
      }
    } catch (SQLException e) {
      Log.error("Unable to count messages from me for conversation " + _id, e);
    }
    return false;
  }

  /**
   * Returns the cached list itself, not a copy, so callers must not modify it; the first call
   * after a membership change reloads it from ConversationUser.
   */
  public synchronized List<User> getUsers() {
    if (_usersCache == null) {
      _usersCache = ConversationUser.getUsers(this);
    }
    return _usersCache;
  }

  private synchronized void clearUsersCache() {
    _usersCache = null;
  }

  /**
   * Builds a new list so appending the current user never changes the shared cache; when no
   * current user exists the result equals getUsers.
   */
  public List<User> getUsersIncludingCurrent() {
    List<User> users = new ArrayList<User>();
    users.addAll(getUsers());
    if (User.currentUser() != null) {
      users.add(User.currentUser());
    }
    return users;
  }

  /**
   * Counts video messages, not deleted, that have not yet been viewed.
   */
  public long getUnreadMessageCount() {
    // Failures give 0 and are logged only as a warning, without the exception.
    long count = 0;
    try {
      QueryBuilder queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
      Where where = queryBuilder.where();
      where.eq("_conversation_id", _id).and()
        .eq("_viewed", false).and()
        .eq("_deleted", false).and()
        .isNotNull("_video_id");
      count = queryBuilder.countOf();
    } catch (SQLException e) {
      Log.warn("Failed to query the total number of new messages");
    }
    return count;
  }

  /**
   * Picks a name in this order: a special name from resolveSpecialName; then a title with the
   * member count plus one, e.g. "Trip" with 3 members gives "Trip (4)"; then, for groups, up to
   * two short names with the remainder counted, e.g. 5 members give "A, B (+3)"; otherwise the
   * full name of the single partner.
   */
  public String buildUserNames(Context context) {
    List<User> users = getUsers();

    String name = resolveSpecialName(context, users);
    if (name == null) {
      if (getTitle() != null) {
        name = getTitle() + " (" + (users.size() + 1) + ")";
      } else {
        if (isGroup() || users.size() <= 0) {
          StringBuilder nameBuilder = new StringBuilder();
          Iterator<User> userIterator = users.iterator();
          if (userIterator.hasNext()) {
            nameBuilder.append(userIterator.next().getShortName());
          }
          if (userIterator.hasNext()) {
            nameBuilder.append(", ");
            nameBuilder.append(userIterator.next().getShortName());
          }
          if (userIterator.hasNext()) {
            nameBuilder.append(" (+");
            nameBuilder.append(users.size() - 2);
            nameBuilder.append(")");
          }

          name = nameBuilder.toString();
        } else {
          // Not a group and at least one user means 1-to-1
          User oneOnOnePartner = users.get(0);
          name = oneOnOnePartner.getFullName();
        }
      }
    }
    return name;
  }

  /**
   * Returns null unless this is the test-bot conversation or has no members; with a null context a
   * fixed fallback text replaces the string resource.
   */
  private String resolveSpecialName(Context context, List<User> users) {
    String name = null;
    if (isTestBot()) {
      if (context == null) {
        Log.warn("Unable to resolve special name with null context");
        name = "** test bot";
      } else {
        name = context.getString(R.string.adapter_conversations_list_test_bot_name);
      }
    } else if (users.size() == 0) {
      if (context == null) {
        Log.warn("Unable to resolve special name with null context");
        name = "** just you";
      } else {
        name = context.getString(R.string.adapter_conversations_list_just_you_name);
      }
    }
    return name;
  }

  /**
   * Produces "Short (phone) " for each member, trailing space included; an empty string when there
   * are no members.
   */
  public String buildFullUserString() {
    StringBuffer fullUserString = new StringBuffer();
    for (User user : getUsers()) {
      fullUserString.append(user.getShortName());
      fullUserString.append(" (");
      fullUserString.append(user.getPhone());
      fullUserString.append(") ");
    }
    return fullUserString.toString();
  }

  /**
   * Test-bot status needs a server ID and a local _id equal to the stored TEST_BOT_CONVERSATION_ID
   * preference, which reads as -1 when that preference is unset.
   */
  public boolean isTestBot() {
    return
      _serverConversationID != null &&
        _id == Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1);
  }

  /**
   * Returns false for the test bot or an empty member list, and true as soon as one member is
   * unregistered.
   */
  public boolean anyRecipientsUnregistered() {
    if (isTestBot() || getUsers().size() == 0) {
      return false;
    }
    for (User user : getUsers()) {
      if (!user.isRegistered()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Keeps getUsers order and returns a new list, empty when everyone is registered.
   */
  public List<User> unregisteredRecipients() {
    List<User> unregisteredRecipients = new LinkedList<User>();
    for (User user : getUsers()) {
      if (!user.isRegistered()) {
        unregisteredRecipients.add(user);
      }
    }
    return unregisteredRecipients;
  }

  /**
   * Merges a server object into this row, holding the monitor throughout, in this order: server
   * ID, icon, title, group flag, member diff, messages, timestamps, then persisting and
   * broadcasting. Only keys present in source are applied. messageAlreadyPushed stops the SYNC
   * analytics call for messages already reported through another path.
   */
  public synchronized void update(
    final JSONObject source,
    // true during the initial sync; limits notifications, unread marking and badge updates
    final boolean updateIsFromSync,
    final boolean messageAlreadyPushed) {
    ModelLibrary library = ModelLibrary.getInstance();
    try {
      if (source.has("conversation_id")) {
        _serverConversationID = source.getString("conversation_id");
      }

      if (source.has("icon_id")) {
        // setIconID runs first so the old icon file is deleted and resetIconDownload sees the new
        // ID, giving READY; an icon reported by the server is treated as already uploaded.
        setIconID(source.getString("icon_id"));
        setIconUploadState(IconUploadState.COMPLETE);
        this.resetIconDownload();
      }

      if (source.has("title")) {
        _title = source.getString("title");
      }

      if (source.has("group")) {
        _group = source.getBoolean("group");
      }

      if (source.has("members")) {
        List<User> usersFromSource = getUserList(source);
        List<User> currentUsers = getUsersIncludingCurrent();
        HashSet<User> usersFromSourceSet = new HashSet<User>(usersFromSource);

        // Recomputed from the incoming members alone: true if any of them is unregistered, false
        // when every one is registered or the list is empty.
        _hidden = false;
        for (User userFromSource : usersFromSource) {
          _hidden |= !userFromSource.isRegistered();
        }

        HashSet<User> currentUsersSet = new HashSet<User>(currentUsers);

        // Set equality relies on User equals and hashCode. The local side includes the current
        // user, so the server list must include the current user too, or the current user is
        // removed below.
        if (!currentUsersSet.equals(usersFromSourceSet)) {
          // Get insertions
          for (User user : usersFromSourceSet) {
            if (!currentUsersSet.contains(user)) {
              this.addUser(user);
              String registeredString = "unregistered";
              if (user.isRegistered()) {
                registeredString = "registered";
              }
              Log.trace("Added " + registeredString + " user: " + user.getServerUserID() + " " + user.getPhone() + " to: " + _serverConversationID);
            }
          }
          // Get deletions
          for (User user : currentUsersSet) {
            if (!usersFromSourceSet.contains(user)) {
              this.removeUser(user);
              Log.trace("Removed user: " + user.getServerUserID() + " " + user.getPhone() + " from: " + _serverConversationID);
            }
          }
          // Clears the cache once more after the diff so the next getUsers reads the new
          // membership; the CONVERSATION_UPDATED broadcast is sent only when membership changed.
          clearUsersCache();
          Intent intent = new Intent("co.prisator.common.models.CONVERSATION_UPDATED");
          intent.putExtra("ID", _id);
          library.getModelBroadcastManager().sendBroadcast(intent);
        }
      }

      String addedMessageID = null;

      if (source.has("messages")) {
        // An incoming message revives a deleted one-on-one conversation, while a deleted group
        // returns here without applying any later step, timestamps and persisting included.
        if (_deleted) {
          // A deleted one-on-one conversation that receives messages is un-deleted;
          // messages for a deleted group conversation are ignored.
          if (_group) {
            return;
          }

          _deleted = false;
          // The flag is already false at this point, so the plain update() writes the revived row
          // instead of skipping it.
          this.update();
          Intent deletedIntent = new Intent("co.prisator.common.models.CONVERSATION_UPDATED");
          deletedIntent.putExtra("ID", _id);
          ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(deletedIntent);
        }

        JSONObject messageResults = source.getJSONObject("messages");
        JSONArray messageEntries = messageResults.getJSONArray("entries");
        // Tracks whether exactly one new message arrived: the first new one records its ID and any
        // later one resets it to null. For example, two new messages leave null, so a
        // CONVERSATION_UPDATED broadcast is sent instead of CONVERSATION_ADDED_MESSAGE.
        boolean gotOne = false;

        for (int i = 0, len = messageEntries.length(); i < len; ++i) {
          JSONObject messageData = messageEntries.getJSONObject(i);
          // Entries flagged deleted remove the local copy if one exists; they never count as new
          // messages.
          if (messageData.optBoolean("deleted", false)) {
            Message message = Message.get(messageData.getString("message_id"));
            if (message != null) {
              message.deleteFromLocalDB();
            }
          } else {
            final String messageID = messageData.getString("message_id");
            Message message = Message.get(messageID);
            if (message != null) {
              // Messages already stored are updated in place and do not count toward
              // addedMessageID.
              message.update(this, messageData, updateIsFromSync);
            } else {

              if (!gotOne) {
                gotOne = true;
                addedMessageID = messageID;
              } else {
                addedMessageID = null; // We only want to highlight a single message
              }

              if (messageData.has("event")) {
                String messageEventType = messageData.getString("event");
                // New messages with an event type that Message.getEventType does not recognize are
                // skipped before they are stored.
                if (Message.getEventType(messageEventType) == null) {
                  Log.warn("Skipping sync of unrecognized event of type " + messageEventType);
                  continue;
                }
              }
              message = Message.createOrUpdate(
                messageID,
                this,
                messageData,
                updateIsFromSync);

              // Each newly stored message is passed to TransmissionManager before unread and leave
              // handling.
              TransmissionManager.getInstance().newTransmissionReceived(message);

              // Analytics fires only for live updates whose message was not already pushed.
              if (!updateIsFromSync && !messageAlreadyPushed) {
                Analytics.getInstance().userNotified(messageID, ReceiveScenario.SYNC);
                Log.debug("Called userNotified (SYNC) for message: " + messageID);
              }

              // receivedByMe is true when the message's cached creator is the current user, and
              // false when the creator is unknown.
              User creator = message.getCreator(ModelGet.CACHED);
              boolean receivedByMe =
                creator != null &&
                  creator.isCurrentUser();

              // During sync a conversation is marked unread only for users flagged USER_INVITED
              // and not EXISTING_USER; in live updates every new message from someone else marks
              // it unread.
              if (updateIsFromSync) {
                if (!receivedByMe
                  && Preferences.getInstance().getBoolean("USER_INVITED")
                  && !Preferences.getInstance().getBoolean("EXISTING_USER")) {
                  setUnread(true);
                }
              } else {
                if (!receivedByMe) {
                  setUnread(true);
                }
              }

              // A leave event created by the current user deletes the conversation, queues a
              // startup alert naming the group, broadcasts CONVERSATION_DELETED, refreshes badges
              // if live, and returns without applying timestamps or the final persist.
              if (message.getEvent() == Message.Event.USER_LEAVE && receivedByMe) {
                delete();
                if (this.isGroup()) {
                  Context context = CommonApplication.getInstance().getApplicationContext();
                  StartupAlertManager.addStartupAlert(
                    context.getString(
                      R.string.removed_from_conversation_alert,
                      this.buildUserNames(context)));
                }
                Intent broadcast = new Intent("co.prisator.common.models.CONVERSATION_DELETED");
                broadcast.putExtra("ID", _id);
                library.getModelBroadcastManager().sendBroadcast(broadcast);
                if (!updateIsFromSync) {
                  CommonApplication.getInstance().updateAllRemoteBadges();
                }
                return;
              }
            }
          }
        }
      }

      if (source.has("created_at")) {
        long createdAtInSeconds = source.getLong("created_at");
        // The server sends seconds and the columns hold milliseconds, e.g. 1500 becomes 1500000.
        _createdAt = createdAtInSeconds * 1000;
      }

      if (source.has("modified_at")) {
        long modifiedAtInSeconds = source.getLong("modified_at");
        _modifiedAt = modifiedAtInSeconds * 1000;
      }
      // Persists every change above in one write; skipped when the conversation is still deleted.
      this.update();
      // CONVERSATION_ADDED_MESSAGE carries the single new message's ID so listeners can highlight
      // it; otherwise only CONVERSATION_UPDATED is sent.
      if (addedMessageID != null) {
        Intent addMessageIntent = new Intent("co.prisator.common.models.CONVERSATION_ADDED_MESSAGE");
        addMessageIntent.putExtra("ID", _id);
        addMessageIntent.putExtra("MESSAGE_ID", addedMessageID);
        library.getModelBroadcastManager().sendBroadcast(addMessageIntent);
      } else {
        Intent intent = new Intent("co.prisator.common.models.CONVERSATION_UPDATED");
        intent.putExtra("ID", _id);
        library.getModelBroadcastManager().sendBroadcast(intent);
      }

      if (!updateIsFromSync) {
        CommonApplication.getInstance().updateAllRemoteBadges();
      }
    } catch (JSONException e) {
      Log.error("Failed to update conversation", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Live update defaults: not part of a sync and not already pushed.
   */
  public void update(final JSONObject source) {
    update(source, false, false);
  }

  /**
   * Routed through update(false), so a deleted conversation is not written; only delete() forces
   * the write.
   */
  @Override
  public int update() {
    return update(false);
  }

  /**
   * Hands the write to CommonDaoManager's queue and returns immediately; the fields are read when
   * the queued task runs, not at call time.
   */
  public void updateAsynchronous() {
    CommonDaoManager.getInstance().queue(new Runnable() {
      @Override
      public void run() {
        update();
      }
    });
  }

  /**
   * Clears the cached conversation photo and the member cache before changing the join table so
   * neither is served stale.
   */
  public void addUser(User user) {
    ImageUtils.clearCachedPhoto(this);
    clearUsersCache();
    ConversationUser.addUser(this, user);
  }

  public void removeUser(User user) {
    ImageUtils.clearCachedPhoto(this);
    clearUsersCache();
    ConversationUser.removeUser(this, user);
  }

  public void clearUsers() {
    ImageUtils.clearCachedPhoto(this);
    clearUsersCache();
    ConversationUser.clearUsers(this);
  }

  /**
   * Advancing modifiedAt moves the conversation to the front of getAll, which orders newest first;
   * the row is written asynchronously, while the message is created before this returns.
   */
  public Message createMessage(User user, String text) {
    Message message = Message.create(this, user, text);
    _modifiedAt = System.currentTimeMillis();
    updateAsynchronous();
    return message;
  }

  /**
   * Same as the text-only overload, with a video attached to the message.
   */
  public Message createMessage(User user, String text, Video video) {
    Message message = Message.create(this, user, text, video);
    _modifiedAt = System.currentTimeMillis();
    updateAsynchronous();
    return message;
  }

  public void clearMessages() {
    Message.clearMessages(this);
  }

  /**
   * Always returns 1, whether or not the background work later succeeds. Analytics receives the
   * member list before any clearing, and the deleted flag is written synchronously under the
   * monitor.
   */
  @Override
  public int delete() {
    Analytics.getInstance().groupLeave(this.getUsers());
    synchronized (this) {
      Log.info("conversation " + _serverConversationID + " delete() called, post sent: " + _posted);
      _deleted = true;
      // update() skips deleted conversations, so force the update to persist the deleted flag.
      update(true);
    }

    // Clear users and messages off the calling thread. The leave request is made there too, since
    // _postLock is taken before this object's monitor (as post does), and a sync may call delete
    // while holding that monitor.
    new BackgroundTask("Conversation delete clearing users and messages") {
      @Override
      public void doInBackground() {
        // Only group conversations lose their members; a one-on-one keeps them, so getByUser,
        // which includes deleted rows, can still find and revive it.
        if (_group) {
          clearUsers();
        }
        clearMessages();

        synchronized (_postLock) {
          // Sends the leave request only when the server knows the conversation and it is not the
          // test bot, then starts a sync run.
          if (_posted && !isTestBot()) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Request.create issues a DELETE to the base URL with "/me" appended and an empty
            // parameter map.
            Request.create(getBaseURL() + "/me", RESTRequest.Method.DELETE, null, params);
            CommonApplication.getInstance().runSyncService(false);
          }
        }
      }
    }.execute();

    return 1;
  }

  /**
   * Blocks until the upload state is COMPLETE or NO_ICON; an interrupt is logged and the loop
   * waits again, so it does not end the wait.
   */
  public void waitForIconUploadComplete() {
    synchronized (_iconUploadCompleteLock) {
      while (_iconUploadState != IconUploadState.COMPLETE
        && _iconUploadState != IconUploadState.NO_ICON) {
        try {
          _iconUploadCompleteLock.wait();
        } catch (InterruptedException e) {
          Log.trace("_iconUploadCompleteLock.wait() interrupted");
        }
      }
    }
  }

  /**
   * Download counterpart of waitForIconUploadComplete, with the same exit states and interrupt
   * handling.
   */
  public void waitForIconDownloadComplete() {
    synchronized (_iconDownloadCompleteLock) {
      while (_iconDownloadState != IconDownloadState.COMPLETE
        && _iconDownloadState != IconDownloadState.NO_ICON) {
        try {
          _iconDownloadCompleteLock.wait();
        } catch (InterruptedException e) {
          Log.trace("_iconDownloadCompleteLock.wait() interrupted");
        }
      }
    }
  }

  /**
   * Holds _postLock for the whole call and checks the deleted flag under the monitor first.
   * Without force, a conversation already posted or the test bot returns SUCCESS with no request.
   * Otherwise it POSTs the member list and returns CLIENT_ERROR when there is no response,
   * SERVER_ERROR for other status codes or an unreadable body, UNRECOVERABLE_ERROR for
   * INPUT_FIELD_INVALID, and SUCCESS otherwise.
   */
  public ErrorCode post(boolean force) {
    synchronized (_postLock) {
      synchronized (this) {
        if (_deleted) {
          return ErrorCode.CLIENT_ERROR;
        }
      }

      if (force || (!_posted && !isTestBot())) {

        JSONArray membersArray = new JSONArray();
        try {
          List<User> users = getUsers();

          if (users.isEmpty()) {
            Log.warn("Posting empty conversation: " + _serverConversationID);
          }

          // Each member object includes only the fields that are non-null, so a member with just a
          // phone is sent as phone alone.
          for (User user : users) {
            JSONObject memberJSON = new JSONObject();
            String id = user.getServerUserID();
            if (id != null) {
              memberJSON.put("user_id", id);
            }
            String firstName = user.getFirstName();
            if (firstName != null) {
              memberJSON.put("first_name", firstName);
            }
            String lastName = user.getLastName();
            if (lastName != null) {
              memberJSON.put("last_name", lastName);
            }
            String phone = user.getPhone();
            if (phone != null) {
              memberJSON.put("phone", phone);
            }
            membersArray.put(memberJSON);
          }
        } catch (JSONException jsonError) {
          Log.error("Failed creating member list", jsonError);
        }

        String url = CommonApplication.getEnvironment().getApiUrl() + "conversations";
        SignedRESTRequest request =
          new SignedRESTRequest(
            url,
            RESTRequest.Method.POST);
        request.addParam("members", membersArray);

        Bundle result = request.executeSynchronous();
        if (result == null) {
          Log.info("conversation " + _id + " post failed");
          return ErrorCode.CLIENT_ERROR;
        } else {
          int code = result.getInt("CODE");
          // A 400 reply is handled like 201 unless its error code is INPUT_FIELD_INVALID; in both
          // cases the body is merged through update so the server's conversation ID and members
          // are stored.
          if (code == 201 || code == 400) {
            try {
              String conversationResponse = result.getString("RESULT");
              JSONObject conversationJSON = new JSONObject(conversationResponse);
              if (code == 400 && conversationJSON.has("error")) {
                JSONObject error = conversationJSON.getJSONObject("error");
                String errorCode = error.getString("code");
                if (errorCode != null && errorCode.equals("INPUT_FIELD_INVALID")) {
                  return ErrorCode.UNRECOVERABLE_ERROR;
                }
              }
              this.update(conversationJSON);
            } catch (JSONException e) {
              Log.error("conversation " + _id + " post failed to parse results", e);
              return ErrorCode.SERVER_ERROR;
            }
            // Set only after the merge succeeds, then persisted, so a parse failure leaves the
            // conversation eligible for another post.
            _posted = true;
            update();
            Log.info("conversation " + _id + " posted");
            return ErrorCode.SUCCESS;
          } else {
            Log.info("conversation " + _id + " post response code: ", code);
            return ErrorCode.SERVER_ERROR;
          }
        }
      } else {
        return ErrorCode.SUCCESS;
      }
    }
  }

  public ErrorCode post() {
    return post(false);
  }

  /**
   * Sends the current icon ID to the conversation's URL; 201 and 400 both count as success. Icon
   * states are not changed here.
   */
  public ErrorCode postIconID() {
    synchronized (this) {
      if (_deleted) {
        return ErrorCode.CLIENT_ERROR;
      }
    }

    SignedRESTRequest request = new SignedRESTRequest(getBaseURL(), RESTRequest.Method.POST);

    request.addParam("icon_id", _iconID);

    Bundle result = request.executeSynchronous();
    if (result == null) {
      Log.debug("conversation " + _id + " post iconID failed");
      return ErrorCode.CLIENT_ERROR;
    } else {
      int code = result.getInt("CODE");
      if (code == 201 || code == 400) {
        Log.info("conversation " + _serverConversationID + " posted icon id " + _iconID);
        return ErrorCode.SUCCESS;
      } else {
        Log.debug("conversation " + _id + " post iconID response code: ", code);
        return ErrorCode.SERVER_ERROR;
      }
    }
  }

  /**
   * Returns the row count from the DAO write, or 0 when the write is skipped for a deleted
   * conversation or fails; force bypasses the deleted check.
   */
  private synchronized int update(boolean force) {
    int result = 0;
    if (force || !_deleted) {
      try {
        result = super.update();
      } catch (SQLException e) {
        Log.error("Failed to update conversation", e);
      }
    }
    return result;
  }

  /**
   * Null when no row has this local ID or the query fails.
   */
  public static Conversation get(final int id) {
    Conversation conversation = null;
    try {
      conversation = CommonDaoManager.getInstance().getConversationDao().queryForId(id);
    } catch (SQLException e) {
      Log.error("Failed to get conversation", e);
    }
    return conversation;
  }

  /**
   * Returns the first row matching the server ID, or null.
   */
  public static Conversation getByServerConversationID(final String conversationID) {
    Conversation conversation = null;
    try {
      QueryBuilder queryBuilder =
        CommonDaoManager.getInstance().getConversationDao().queryBuilder();
      queryBuilder.where().eq(COLUMN_SERVER_CONVERSATION_ID, conversationID);
      conversation = (Conversation) queryBuilder.queryForFirst();
    } catch (SQLException e) {
      Log.error("Failed to get conversation by conversation ID", e);
    }
    return conversation;
  }

  /**
   * Scans every conversation, deleted ones included, newest first, and returns the first whose
   * members plus the current user equal the set of the current user and the given user. For
   * example, members {A} with current user C match getByUser(A). The group flag is not checked, so
   * a group whose only member is A also matches.
   */
  public static Conversation getByUser(User user) {
    Conversation conversation = null;
    Set<User> theseUsers = new HashSet<User>();
    theseUsers.add(User.currentUser());
    theseUsers.add(user);

    List<Conversation> conversations = getAll(0, true);
    Iterator<Conversation> iterator = conversations.iterator();
    while (iterator.hasNext() && conversation == null) {
      Conversation next = iterator.next();
      Set<User> nextUsers = new HashSet<User>();
      nextUsers.addAll(next.getUsersIncludingCurrent());
      if (nextUsers.equals(theseUsers)) {
        conversation = next;
      }
    }

    return conversation;
  }

  /**
   * A single user reuses the existing conversation and clears its deleted flag; otherwise a new
   * row gets every user and is hidden if any of them is unregistered. The class lock serializes
   * these lookups and creations against each other.
   */
  public static synchronized Conversation getOrCreateConversationWithUsers(final List<User> users) {
    Conversation conversation = null;
    if (users.size() == 1) {
      conversation = Conversation.getByUser(users.get(0));
      if (conversation != null && conversation.isDeleted()) {
        conversation.setDeleted(false);
      }
    }

    if (conversation == null) {
      conversation = Conversation.createEmpty();
      boolean isUnregistered = false;
      for (User user : users) {
        conversation.addUser(user);
        isUnregistered |= !user.isRegistered();
      }
      conversation.setHidden(isUnregistered);
    }

    Log.info("Posting conversation with " + conversation.getUsers().size() + " users");
    if (conversation != null) {
      // Persists the revived flag or the hidden flag asynchronously; nothing is sent to the server
      // here.
      conversation.updateAsynchronous();
    }

    return conversation;
  }

  /**
   * The class-level lock makes the lookup and the creation one step, so two callers cannot create
   * two rows for the same server ID.
   */
  public static synchronized Conversation getOrCreateByServerConversationID(final String conversationID) {
    Conversation conversation = getByServerConversationID(conversationID);
    if (conversation == null) {
      conversation = createByServerConversationID(conversationID);
    }
    return conversation;
  }

  /**
   * Fetches from the server before creating anything, so no row is created when the fetch fails;
   * in that case the existing row is returned unsynced, or null if there was none. The merge
   * passes messageAlreadyPushed as true, which suppresses the SYNC analytics call.
   */
  public static synchronized Conversation getOrCreateAndSyncByServerConversationID(final String conversationID) {
    Conversation conversation = getByServerConversationID(conversationID);
    JSONObject result = sync(conversationID);
    if (result != null) {
      if (conversation == null) {
        conversation = createByServerConversationID(conversationID);
      }
      conversation.update(result, false, true);
    }
    return conversation;
  }

  /**
   * A limit of 0 or less means no limit; results run from the most recently modified, and deleted
   * rows are included only on request.
   */
  public static List<Conversation> getAll(final long limit, final boolean includeDeleted) {
    List<Conversation> conversations = null;
    try {
      QueryBuilder queryBuilder =
        CommonDaoManager.getInstance().getConversationDao().queryBuilder();
      if (!includeDeleted) {
        queryBuilder.where().eq(Conversation.COLUMN_DELETED, false);
      }
      queryBuilder.orderBy(Conversation.COLUMN_MODIFIED_AT, false);
      if (limit > 0) {
        queryBuilder.limit(limit);
      }
      conversations = queryBuilder.query();
    } catch (SQLException e) {
      Log.error("Failed to get conversations", e);
    }
    if (conversations == null) {
      conversations = new LinkedList<Conversation>();
    }
    return conversations;
  }

  /**
   * Every conversation that is not deleted, most recently modified first.
   */
  public static List<Conversation> getAll() {
    return getAll(0, false);
  }

  /**
   * Oldest-modified first, so the longest-waiting icons are handled first; deleted conversations
   * are excluded.
   */
  public static List<Conversation> getAllReadyForIconUpload() {
    List<Conversation> conversations = null;
    try {
      QueryBuilder queryBuilder =
        CommonDaoManager.getInstance().getConversationDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq(Conversation.COLUMN_ICON_UPLOAD_STATE, IconUploadState.READY),
        where.eq(Conversation.COLUMN_DELETED, false));
      queryBuilder.orderBy(Conversation.COLUMN_MODIFIED_AT, true);
      conversations = queryBuilder.query();
    } catch (SQLException e) {
      Log.error("Failed to get conversations", e);
    }
    if (conversations == null) {
      conversations = new LinkedList<Conversation>();
    }
    return conversations;
  }

  /**
   * Same selection as getAllReadyForIconUpload, using the download state.
   */
  public static List<Conversation> getAllReadyForIconDownload() {
    List<Conversation> conversations = null;
    try {
      QueryBuilder queryBuilder =
        CommonDaoManager.getInstance().getConversationDao().queryBuilder();
      Where where = queryBuilder.where();
      where.and(
        where.eq(Conversation.COLUMN_ICON_DOWNLOAD_STATE, IconDownloadState.READY),
        where.eq(Conversation.COLUMN_DELETED, false));
      queryBuilder.orderBy(Conversation.COLUMN_MODIFIED_AT, true);
      conversations = queryBuilder.query();
    } catch (SQLException e) {
      Log.error("Failed to get conversations", e);
    }
    if (conversations == null) {
      conversations = new LinkedList<Conversation>();
    }
    return conversations;
  }

  /**
   * Counts every row, deleted ones included; 0 on failure.
   */
  public static long getCount() {
    long count = 0;
    try {
      QueryBuilder queryBuilder =
        CommonDaoManager.getInstance().getConversationDao().queryBuilder();
      count = queryBuilder.countOf();
    } catch (SQLException e) {
      Log.error("Failed to get count of conversations", e);
    }
    return count;
  }

  /**
   * Inserts an unposted conversation with no server ID; null if the insert fails.
   */
  public static Conversation createEmpty() {
    return create(new Conversation());
  }

  /**
   * Starts hidden and unposted, with the download state NO_ICON because no icon ID is set yet; the
   * upload state is left unset.
   */
  private Conversation() {
    _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
    _modifiedAt = _createdAt;
    _hidden = true;
    this.resetIconDownload();
  }

  /**
   * Used for conversations that already exist on the server, so _posted starts true and post()
   * sends nothing unless forced.
   */
  private Conversation(String serverConversationID) {
    _serverConversationID = serverConversationID;
    _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
    _modifiedAt = _createdAt;
    _posted = true;
    _hidden = true;
    this.resetIconDownload();
  }

  /**
   * isOldMessage is passed as updateIsFromSync, which limits notifications, unread marking and
   * badge refreshes.
   */
  public static Conversation createOrUpdateByServerConversationID(
    String serverConversationID,
    JSONObject source,
    boolean isOldMessage) {

    Conversation conversationToReturn =
      Conversation.getOrCreateByServerConversationID(serverConversationID);
    conversationToReturn.update(source, isOldMessage, false);
    return conversationToReturn;
  }

  private static Conversation createByServerConversationID(String serverConversationID) {
    return create(new Conversation(serverConversationID));
  }

  /**
   * Inserts the given object, which fills in the generated ID, then reloads the row by that ID and
   * returns the loaded copy instead of the argument; null if the insert fails.
   */
  private static Conversation create(Conversation conversation) {
    Conversation newInstance = null;
    try {
      conversation.setDao(CommonDaoManager.getInstance().getConversationDao());
      conversation.create();
      newInstance = Conversation.get(conversation.getID());
    } catch (SQLException e) {
      Log.error("Failed to create conversation", e);
    }
    return newInstance;
  }

  /**
   * Applies source as a live update, with notifications and badge refreshes.
   */
  public static Conversation createOrUpdateByServerConversationID(
    String serverConversationID,
    JSONObject source) {
    Conversation conversationToReturn =
      Conversation.getOrCreateByServerConversationID(serverConversationID);
    conversationToReturn.update(source);
    return conversationToReturn;
  }

  /**
   * Creates a one-on-one conversation with each registered user who has none yet, deleted ones
   * included. The list holds two users, so getOrCreateConversationWithUsers skips its reuse branch
   * and always makes a new row. Returns only the conversations created.
   */
  public static List<Conversation> createForAllRegisteredUsers() {
    List<User> users = User.getAllRegistered();
    List<Conversation> conversations = new LinkedList<Conversation>();
    for (User user : users) {
      if (Conversation.getByUser(user) == null) {
        List<User> userList = new ArrayList<User>(2);
        userList.add(user);
        userList.add(User.currentUser());
        conversations.add(getOrCreateConversationWithUsers(userList));
      }
    }
    return conversations;
  }

  /**
   * Without a connection it only broadcasts CONVERSATIONS_SYNCED. Otherwise it requests pages
   * until the server stops setting continue, merging each conversation; every exit broadcasts
   * CONVERSATIONS_SYNCED, except a malformed page, which throws. Before INITIAL_SYNC_COMPLETE is
   * set, merges run in sync mode, which limits notifications.
   */
  public synchronized static void syncAll() {

    ModelLibrary library = ModelLibrary.getInstance();

    if (!NetworkUtils.hasInternetConnection(library.getContext())) {
      Log.trace("Broadcasting failed update");
      Intent intent = new Intent("co.prisator.common.models.CONVERSATIONS_SYNCED");
      library.getModelBroadcastManager().sendBroadcast(intent);
      return;
    }

    Log.info("Syncing");

    Preferences preferences = Preferences.getInstance();
    String lastCompletedSyncToken;
    lastCompletedSyncToken = preferences.getString("SYNC_TOKEN");
    final boolean allowNotification = preferences.getBoolean("INITIAL_SYNC_COMPLETE");
    boolean moreExist;

    long startSyncTime = System.currentTimeMillis();
    long startTime = startSyncTime;
    do {
      moreExist = false;

      String urlString = CommonApplication.getEnvironment().getApiUrl() + "conversations/sync";

      SignedRESTRequest request = new SignedRESTRequest(urlString, RESTRequest.Method.GET);
      // The t parameter is sent only when a non-empty sync token is stored.
      if (lastCompletedSyncToken != null && !lastCompletedSyncToken.isEmpty()) {
        request.addParam("t", lastCompletedSyncToken);
      }

      Bundle result = request.executeSynchronous();

      if (result == null) {
        Log.debug("Conversations get failed");
        Intent intent = new Intent("co.prisator.common.models.CONVERSATIONS_SYNCED");
        library.getModelBroadcastManager().sendBroadcast(intent);
        return;
      }

      int code = result.getInt("CODE");
      if (code == 200) {
        try {
          String conversationsResponse = result.getString("RESULT");
          JSONObject conversationsJSON = new JSONObject(conversationsResponse);
          JSONArray conversationsArray = conversationsJSON.getJSONArray("conversations");
          int len = conversationsArray.length();
          for (int i = 0; i < len; ++i) {
            JSONObject conversationJSON = conversationsArray.getJSONObject(i);
            String conversationID = conversationJSON.getString("conversation_id");
            Conversation.createOrUpdateByServerConversationID(
              conversationID,
              conversationJSON,
              !allowNotification);
          }
          // The token is saved after each page, so a later call resumes after the last page
          // processed; an empty token is logged and not stored.
          if (conversationsJSON.has("sync")) {
            lastCompletedSyncToken = conversationsJSON.getString("sync");
            if (lastCompletedSyncToken == null || lastCompletedSyncToken.isEmpty()) {
              Log.error("Empty sync token", new Throwable());
            } else {
              preferences.setString("SYNC_TOKEN", lastCompletedSyncToken);
            }
          }
          if (conversationsJSON.has("continue")) {
            moreExist = conversationsJSON.getBoolean("continue");
          }
          // The first complete sync sets INITIAL_SYNC_COMPLETE on its last page, so later runs
          // pass false as the sync flag and notify normally.
          if (!moreExist && !allowNotification) {
            preferences.setBoolean("INITIAL_SYNC_COMPLETE", true);
          }
          Log.info("Sync time for " + len + " conversations: " + (System.currentTimeMillis() - startSyncTime) + "ms");
          startSyncTime = System.currentTimeMillis();
        } catch (JSONException e) {
          Log.error("Conversations get failed to parse results", e);
          throw new RuntimeException(e);
        }
      } else {
        Log.debug("Conversations get response code: ", code);
        Intent intent = new Intent("co.prisator.common.models.CONVERSATIONS_SYNCED");
        library.getModelBroadcastManager().sendBroadcast(intent);
        return;
      }
    } while (moreExist);


    // Collect usage properties after every sync
    Intent intent = new Intent("co.prisator.common.models.CONVERSATIONS_SYNCED");
    library.getModelBroadcastManager().sendBroadcast(intent);
    Analytics.getInstance().collectUsageProperties();

    Log.info("Sync complete. Total time  " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**
   * Only members with a phone are kept, each created or updated through
   * User.createOrUpdateByPhone; a JSON error stops the loop and returns the members read so far.
   */
  private static List<User> getUserList(final JSONObject source) {
    List<User> userList = new LinkedList<User>();
    try {
      if (source.has("members")) {
        JSONArray members = source.getJSONArray("members");
        JSONObject member;
        for (int i = 0; i < members.length(); ++i) {
          member = members.getJSONObject(i);
          if (member.has("phone")) {
            String phone = member.getString("phone");
            userList.add(User.createOrUpdateByPhone(phone, member));
          }
        }
      }
    } catch (JSONException e) {
      Log.warn("Failed to get conversation members", e);
    }
    return userList;
  }

  /**
   * GETs one conversation with its messages, sending the stored sync token when present; returns
   * null when offline, when the request fails, on a non-200 code or when the body cannot be
   * parsed.
   */
  private static JSONObject sync(final String serverConversationID) {
    JSONObject conversationJSON = null;

    if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext())) {
      return conversationJSON;
    }

    String urlString = CommonApplication.getEnvironment().getApiUrl() + "conversations/" + serverConversationID;
    SignedRESTRequest request = new SignedRESTRequest(urlString, RESTRequest.Method.GET);
    request.addParam("with_messages", 1);

    String token = Preferences.getInstance().getString("SYNC_TOKEN");
    if(token != null && !token.isEmpty()) {
      request.addParam("t", token);
    }

    Bundle result = request.executeSynchronous();
    if (result == null) {
      Log.debug("conversation " + serverConversationID + " get failed");
    } else {
      int code = result.getInt("CODE");
      if (code == 200) {
        try {
          String conversationResponse = result.getString("RESULT");
          conversationJSON = new JSONObject(conversationResponse);
        } catch (JSONException e) {
          Log.error("conversation " + serverConversationID + " get failed to parse results", e);
        }
      } else {
        Log.debug("conversation " + serverConversationID + " get response code: ", code);
      }
    }

    return conversationJSON;
  }
}
