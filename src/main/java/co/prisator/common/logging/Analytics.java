/*
 * Turns app and messaging events into analytics calls on a shared Tracker, reading counts from the
 * message store and keeping a session marker in Preferences. initialize must run first: it stores
 * the singleton and its tracker, every event method reads _tracker, and disable swaps in a
 * NullTracker. appOpen stores the current session id under LAST_OPEN_SESSION and appClose
 * overwrites it with SESSION_CLOSED, so checkForCleanShutdown on a later start can tell that a
 * close never happened. crashDetected reports the crash and rewrites the marker. Transmission
 * latency and notification events go to the transmission manager's analytics manager instead of
 * the tracker.
 */
package co.prisator.common.logging;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.ModelGet;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.transmission.TransmissionManager;
import co.prisator.common.utils.AnalyticsUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.common.video.codec.CodecOption;
import co.prisator.hbmx.ReceiveScenario;

import com.crashlytics.android.CrashlyticsListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages logging events/properties to the backend
 */
public abstract class Analytics implements CrashlyticsListener {

    private static final Logger Log = LoggerFactory.getLogger(Analytics.class);
    /**
     * Set only by initialize, so getInstance returns null before that call; static callers such as
     * Experiment reach the tracker through it.
     */
    public static Analytics _instance;
    /**
     * Public and replaceable: initialize and disable both assign it, and each event method reads
     * it at call time, so a swap applies from the next event on.
     */
    public Tracker _tracker;

    /**
     * Filled by collectUsageProperties; they hold the totals from its last run, not live counts.
     */
    protected long _videoSentCount;
    protected long _videoRcvdCount;

    /**
     * Replaces the tracker instead of setting a flag, so event methods still run their queries and
     * preference writes, but their tracker calls go to a NullTracker.
     */
    public void disable() {
        Log.warn("Analytics disabled");
        _tracker = new NullTracker();
    }

    // *******************************************************

    public static void initialize(Tracker tracker, Analytics analytics) {
        _instance = analytics;
        // A second call replaces the singleton; the earlier instance keeps the tracker it had.
        _instance._tracker = tracker;
    }

    public static Analytics getInstance() {
        return _instance;
    }

    // *******************************************************

    public Tracker getTracker() {
        return _tracker;
    }

    // *******************************************************

    @Override
    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
        // A crash in the previous run is reported as a non-ANR crash, so crashDetected also emits
        // SHUTDOWN ERROR and resets the session marker.
        crashDetected(false);
    }

    // *******************************************************

    public void collectUsageProperties() {
        // Sent and received video totals count viewed and unviewed messages alike
        // (ViewedStatus.ALL), and they are kept in the fields as well as sent below.
        _videoSentCount = Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL);
        _videoRcvdCount = Message.getCount(false, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL);
        final boolean loopClosed = AnalyticsUtils.isLoopClosed();

        // Every trait value is sent as a string, e.g. 3 sent videos becomes VideoSentCount="3".
        _tracker.identifyTraits(new HashMap<String, String>() {{
            put("VideoSentCount", Long.toString(_videoSentCount));
            put("VideoRcvdCount", Long.toString(_videoRcvdCount));
            put("TextSentCount", Long.toString(Message.getCount(true, Message.MessageKind.TEXT, Message.ViewedStatus.ALL)));
            put("TextRcvdCount", Long.toString(Message.getCount(false, Message.MessageKind.TEXT, Message.ViewedStatus.ALL)));
            put("GroupCount", Long.toString(Conversation.getCount()));
            put("LoopClosed", Boolean.toString(loopClosed));
        }});

        // Requested on every call while the loop is closed, through trackOnce rather than track.
        if (loopClosed) {
            _tracker.trackOnce("1ST LOOP CLOSED");
        }
    }

    // *******************************************************

    public void appOpen(boolean isLiveApk) {
        Preferences prefs = Preferences.getInstance();
        // The counter is read, incremented and written back before any tracking, e.g. a stored 4
        // becomes 5 and is reported as AppOpenCount="5".
        int appOpenCount = prefs.getInteger("APP_OPEN_COUNT") + 1;
        prefs.setInteger("APP_OPEN_COUNT", appOpenCount);
        // Storing the live session id marks this session as open; appClose later replaces it with
        // SESSION_CLOSED, and checkForCleanShutdown treats any other stored value as an unclean
        // exit.
        prefs.setString("LAST_OPEN_SESSION", ModelLibrary.getInstance().getSessionID());

        // An existing joya.db in the app's database directory selects the upgrade path: the
        // UpgradedFromAvk super property is registered and UPGRADE FIRST OPEN is requested instead
        // of FIRST OPEN.
        if (CommonApplication.getInstance().getDatabasePath("joya.db").exists()) {
            _tracker.registerSuperProperty("UpgradedFromAvk", Boolean.TRUE.toString());
            _tracker.trackOnce("UPGRADE FIRST OPEN");
        } else {
            _tracker.trackOnce("FIRST OPEN");
        }

        _tracker.track("APP OPEN");
        _tracker.identifyTrait("AppOpenCount", Integer.toString(appOpenCount));
        _tracker.identifyTrait("LastOpen", AnalyticsUtils.dateString(new Date()));

        // Usage traits are refreshed on every open, after the open event and open-count trait.
        collectUsageProperties();
    }


    // *******************************************************

    public void appClose() {
        // The closed marker is written in every build, so shutdown checks still work in release
        // builds even though the close event and trait refresh below are skipped there.
        Preferences.getInstance().setString("LAST_OPEN_SESSION", "SESSION_CLOSED");

        if (!CommonApplication.getEnvironment().isReleaseBuild()) {
            _tracker.track("APP CLOSE");
            collectUsageProperties();
        }
    }

    // *******************************************************

    public void checkForCleanShutdown() {
        final String lastSession = Preferences.getInstance().getString("LAST_OPEN_SESSION");

        // No event when nothing was ever stored (null) or the last session closed normally; any
        // other value means the previous run ended without appClose.
        if (lastSession != null && !lastSession.equals("SESSION_CLOSED")) {
            _tracker.track("SHUTDOWN ERROR", new HashMap<String, String>() {{
                put("LastOpenSession", lastSession);
                put("Reason", "missing app close");
            }});
        }
    }

    // *******************************************************

    public void groupLeave(List<User> groupMembers) {
        // The member list is turned into a single GroupMembers property by
        // AnalyticsUtils.getMembers.
        _tracker.track("GROUP LEAVE", "GroupMembers", AnalyticsUtils.getMembers(groupMembers));
    }

    // *******************************************************

    public void uploadDone(Video video) {
        // Each upload also requests the first-upload milestone; the VideoSentCount trait below is
        // queried again rather than taken from the cached field, which may be stale.
        _tracker.trackOnce("1ST UPLOAD DONE");
        _tracker.track("UPLOAD DONE", AnalyticsUtils.getVideoProperties(video, "Orientation", "Camera", "GroupMembers", "DurationBucket"));
        _tracker.identifyTrait("VideoSentCount", Long.toString(Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL)));

        // For users whose USER_INVITED preference is set, a finished upload also reports their
        // first response through firstInviteResponse.
        if (Preferences.getInstance().getBoolean("USER_INVITED")) {
            firstInviteResponse();
        }
    }

    // *******************************************************

    public void errorAlert(final String cause, final String message, final Map<String, String> additionalProperties) {
        // Additional properties are copied after Cause and Message, so an entry with either key
        // replaces them; a null map adds nothing.
        _tracker.track("ERROR ALERT", new HashMap<String, String>() {{
            put("Cause", cause);
            put("Message", message);
            if (additionalProperties != null) {
                putAll(additionalProperties);
            }
        }});
    }

    // *******************************************************

    public void crashDetected(boolean isAnr) {
        // The ANR flag is sent as the text "true" or "false".
        _tracker.track("CRASH DETECTED", "ANR", ((Boolean) isAnr).toString());

        if (!isAnr) {
            // Only non-ANR crashes count as a shutdown error: the stored marker (a session id,
            // SESSION_CLOSED, or null if never set) is reported, then replaced with the current
            // session id, as appOpen would store it.
            final String lastSession = Preferences.getInstance().getString("LAST_OPEN_SESSION");

            _tracker.track("SHUTDOWN ERROR", new HashMap<String, String>() {{
                put("LastOpenSession", lastSession);
                put("Reason", "crash detected");
            }});

            // Set the current session id
            Preferences.getInstance().setString("LAST_OPEN_SESSION", ModelLibrary.getInstance().getSessionID());
        }
    }

    // *******************************************************

    public void videoRcvd(final Message message) {
        // UnreadCount covers received videos not yet viewed, counted before the video and creator
        // are loaded.
        final long unreadSocialCount = Message.getCount(false, Message.MessageKind.VIDEO, Message.ViewedStatus.NOT_VIEWED);
        final Video video = message.getVideo(ModelGet.QUERY);
        final User user = message.getCreator(ModelGet.QUERY);

        _tracker.track("VIDEO RCVD", new HashMap<String, String>() {{
            put("UnreadCount", Long.toString(unreadSocialCount));
            put("VideoID", video.getID());

            // Sender details are added only when the creator is found; Sender joins the full name
            // and phone with a space.
            if (user != null) {
                put("Sender", user.getFullName() + " " + user.getPhone());
                put("SenderID", user.getServerUserID());
            }
        }});

        _tracker.identifyTrait("VideoRcvdCount", Long.toString(Message.getCount(false, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL)));

        // Mark the time when the notification was received
        video.setServerNotificationAt(System.currentTimeMillis());
        // The notification time set on the line above is saved through an asynchronous update, so
        // this method does not wait for the write.
        video.updateAsynchronous();
    }

    // *******************************************************

    public void transmissionReceived(final String messageID, double latencyInSec) {
        // A null id is rejected here, before the transmission manager is reached.
        if (messageID == null) {
            throw new IllegalArgumentException("messageID is null");
        }

        // Seconds become whole milliseconds by truncation toward zero, e.g. 2.5 s gives 2500 ms
        // and 0.0019 s gives 1 ms.
        long latencyInMs = (long) (latencyInSec * 1.0e3);

        TransmissionManager.getInstance().analyticsMgr().transmissionReceived(messageID, latencyInMs);
    }

    // *******************************************************

    public void userNotified(final String messageID, final ReceiveScenario scenario) {
        if (messageID == null) {
            throw new IllegalArgumentException("messageID is null");
        }

        TransmissionManager.getInstance().analyticsMgr().userNotified(messageID, scenario);
    }

    // *******************************************************

    public void encoderTestPass(boolean i420) {
        _tracker.track("ENCODER TEST PASS", "ConvertingI420toNV21", Boolean.valueOf(i420).toString());
    }

    // *******************************************************

    public void encoderTestFail(final String cause) {
        // Each AVC codec option is listed as its name and color format joined by a space, then
        // sent as one JSON list in VideoCodecs.
        ArrayList<CodecOption> options = CodecFactory.getOptionsForType("video/avc");
        final ArrayList<String> codecs = new ArrayList<>();

        for (CodecOption option : options) {
            codecs.add(option.getName() + " " + option.getColorFormat());
        }

        CodecOption encoder = CodecFactory.getVideoEncoderCodecOption();
        // 0 is reported when no video encoder option is returned.
        final int encoderColorFormat = (encoder != null) ? encoder.getColorFormat() : 0;

        _tracker.track("ENCODER TEST FAIL", new HashMap<String, String>() {{
            put("Cause", cause);
            put("VideoCodecs", AnalyticsUtils.listToJson(codecs).toString());
            put("EncoderColorFormat", Integer.toString(encoderColorFormat));
        }});
    }

    // *******************************************************

    public void repeatInvitePush() {
        _tracker.track("REPEAT INVITE PUSH");
    }

    // *******************************************************

    public void firstInviteResponse() {
        // Needs a current user; its server id is the identity the web event is tracked under.
        String serverUserID = User.currentUser().getServerUserID();
        _tracker.identifyAndTrackWebOnce(serverUserID, "1ST RESPONSE");
    }

    // *******************************************************

    public void videoSave(String vfx, String afx, boolean gif, long duration) {
        // Duration goes through AnalyticsUtils.toSeconds; the effect names are stored as given,
        // and HashMap accepts null for them.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("VideoEffect", vfx);
        properties.put("AudioEffect", afx);
        properties.put("Gif", Boolean.toString(gif));
        properties.put("Duration", AnalyticsUtils.toSeconds(duration));

        _tracker.track("VIDEO SAVE", properties);
    }

    // *******************************************************

    public void videoShare(String intentName, String vfx, String afx, boolean gif, long duration) {
        // Same properties as videoSave plus App, the name of the target the video is shared to.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("App", intentName);
        properties.put("VideoEffect", vfx);
        properties.put("AudioEffect", afx);
        properties.put("Gif", Boolean.toString(gif));
        properties.put("Duration", AnalyticsUtils.toSeconds(duration));

        _tracker.track("VIDEO SHARE", properties);
    }

    // *******************************************************

    public void videoSend(String vfx, String afx, boolean isReply, boolean gif, long duration) {
        // Same properties as videoSave plus Reply.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("VideoEffect", vfx);
        properties.put("AudioEffect", afx);
        properties.put("Reply", Boolean.toString(isReply));
        properties.put("Gif", Boolean.toString(gif));
        properties.put("Duration", AnalyticsUtils.toSeconds(duration));

        _tracker.track("VIDEO SEND", properties);
    }

    // *******************************************************

    public void xpStart() {
        // Sent by Experiment.configureActive when a user is first given a cohort.
        _tracker.track("XP START");
    }
}
