/*
 * Builds string and JSON values for analytics: duration buckets, UTC timestamps, rounded seconds
 * and per-video property maps. getVideoProperties computes every property it knows for a video,
 * its message, the message's creator and its conversation, then keeps only the requested names
 * plus VideoID. mapToJson edits the map it is given, dropping null values and turning Date values
 * into dateString text, before wrapping it in a JSONObject. getMembers serializes a conversation's
 * users for the GroupMembers property, and listToJson backs both it and the RecipientID list.
 */
package co.prisator.common.utils;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.ModelGet;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsUtils {
    private static final Logger Log = LoggerFactory.getLogger(AnalyticsUtils.class);

    /**
     * Both counts, taken with the first argument true and then false over every message kind and
     * viewed status, must be above zero; if either side has no messages the result is false.
     */
    public static boolean isLoopClosed() {
        final long currentUserMessages = Message.getCount(true, Message.MessageKind.ALL, Message.ViewedStatus.ALL);
        final long otherUserMessages = Message.getCount(false, Message.MessageKind.ALL, Message.ViewedStatus.ALL);
        return currentUserMessages > 0 && otherUserMessages > 0;
    }

    /**
     * Each bucket includes its lower bound and excludes its upper one: 4 gives "0-5", 15 gives
     * "15-30", 59 gives "30-60", and 3600 or more gives "3600+". A negative value lands in "0-5".
     */
    public static String getVideoDurationBucket(long seconds) {
        return (seconds < 5) ? "0-5" : (seconds < 15) ? "5-15" : (seconds < 30) ? "15-30" : (seconds < 60) ? "30-60" : (seconds < 120) ? "60-120" : (seconds < 300) ? "120-300" : (seconds < 600) ? "300-600" : (seconds < 1800) ? "600-1800" : (seconds < 3600) ? "1800-3600" : "3600+";
    }

    /**
     * A fresh formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads; the output carries no zone suffix even though it is UTC.
     */
    public static String dateString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Rounds up to whole seconds: 0 gives "0", 1 and 1000 give "1", 1001 gives "2".
     */
    public static String toSeconds(long ms) {
        return Integer.toString((int) Math.ceil(ms / 1000.0));
    }

    public static JSONArray listToJson(List list) {
        return new JSONArray(list);
    }

    /**
     * A null map gives null. The caller's map is changed in place: entries with null values are
     * removed and Date values are replaced by their UTC strings under the same keys.
     */
    public static JSONObject mapToJson(Map map) {
        JSONObject jsonObject = null;
        if (map != null) {
            Map<Object, String> dateMap = null;

            // Date entries are collected separately and removed through the iterator, because
            // putting into the map during iteration would invalidate the iterator; they are added
            // back once the loop ends.
            for (Iterator<Map.Entry<Object, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry pair = iterator.next();
                if (pair.getValue() == null) {
                    iterator.remove();
                } else if (pair.getValue() instanceof Date) {
                    if (dateMap == null) {
                        dateMap = new HashMap<Object, String>();
                    }
                    dateMap.put(pair.getKey(), AnalyticsUtils.dateString((Date) pair.getValue()));
                    iterator.remove();
                }
            }

            if (dateMap != null) {
                map.putAll(dateMap);
            }

            jsonObject = new JSONObject(map);
        }
        return jsonObject;
    }

    /**
     * A null video gives an empty map and a warning. Otherwise a requested name appears only if it
     * was computed with a non-null value, and VideoID is added whatever was requested.
     */
    public static Map<String, String> getVideoProperties(final Video video, String... propertyNames) {
        Map<String, String> map;

        if (video == null) {
            Log.warn("getVideoProperties called with null Video");
            map = new HashMap<String, String>();

        } else {

            // Anonymous HashMap subclass whose initializer computes every property eagerly,
            // whichever names the caller asked for.
            Map<String, String> params = new HashMap<String, String>() {{
                VideoType videoType;
                Conversation conversation;
                User user;
                List<String> recipientIds;
                Message message;

                put("VideoID", video.getID());
                put("FromAlbum", Boolean.toString(!video.isFromRecorder()));
                put("Transcoded", Boolean.toString(video.isTranscodeNeeded()));
                put("Camera", video.isFrontCamera() ? "front" : "rear");
                put("Local", Boolean.toString(video.getVideoDownloadState() == Video.VideoDownloadState.COMPLETE));
                // Integer division truncates before bucketing: 14999 ms becomes 14 seconds, giving
                // "5-15".
                put("DurationBucket", AnalyticsUtils.getVideoDurationBucket(video.getDurationMs() / 1000));

                // Upload state is read from the mp4 variant of the video.
                videoType = video.getVideoType("mp4");
                put("UploadComplete", Boolean.toString(videoType.isUploadComplete()));
                put("ReadyToPlay", Boolean.toString(videoType.isUploadComplete()));


                // Sender and group properties exist only when a message refers to this video, and
                // each depends separately on that message having a creator and a conversation.
                message = Message.getByVideoID(video.getID());
                if (message != null) {
                    user = message.getCreator(ModelGet.QUERY);


                    if (user != null) {
                        put("Own", Boolean.toString(user.isCurrentUser()));
                        put("SenderID", user.getServerUserID());
                    }

                    conversation = message.getConversation(ModelGet.QUERY);

                    if (conversation != null) {
                        // GroupMembers holds a JSON array of member objects; RecipientID holds a
                        // JSON array string of every conversation member's server user id.
                        put("GroupMembers", getMembers(conversation.getUsers()));
                        recipientIds = new ArrayList<String>();
                        for (User member : conversation.getUsers()) {
                            recipientIds.add(member.getServerUserID());
                        }
                        put("RecipientID", listToJson(recipientIds).toString());
                    }

                }
            }};

            map = new HashMap<String, String>();

            // A requested name with no computed value, or a name this method never computes, is
            // left out rather than mapped to null.
            for (String propertyName : propertyNames) {
                if (params.get(propertyName) != null) {
                    map.put(propertyName, params.get(propertyName));
                }
            }

            // the VideoID is always included
            map.put("VideoID", params.get("VideoID"));
        }

        return map;
    }

    /**
     * Each user becomes an object with Name, Phone and Registered, all as strings; an empty list
     * gives "[]".
     */
    public static String getMembers(List<User> users) {
        List listOfUsers = new ArrayList();

        for (final User user : users) {
            listOfUsers.add(new HashMap<String, String>() {{
                put("Name", user.getFullName());
                put("Phone", user.getPhone());
                put("Registered", Boolean.toString(user.isRegistered()));
            }
            });
        }

        return AnalyticsUtils.listToJson(listOfUsers).toString();
    }
}
