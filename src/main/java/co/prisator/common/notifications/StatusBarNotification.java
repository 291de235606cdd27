package co.prisator.common.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.ModelGet;
import co.prisator.common.models.User;
import co.prisator.common.services.CancelNotificationReceiver;
import co.prisator.common.services.GCMBroadcastService;
import co.prisator.common.tasks.SimpleAsyncTask;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.ReceiveScenario;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusBarNotification extends BroadcastReceiver {

    public static final int NEW_NOTIFICATION_SINGLE_ID = ActivityUtils.generateViewId() + 9234;

    static final Logger Log = LoggerFactory.getLogger(StatusBarNotification.class);
    private static final int NEW_NOTIFICATION_ID = ActivityUtils.generateViewId() + 7234;
    private static final int REPEAT_INVITE_WITHOUT_MESSAGE_NOTIFICATION_ID = ActivityUtils.generateViewId() + 7234;

    public static void cancel(Message message) {
        NotificationManager notificationManager = (NotificationManager)
                CommonApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(message.getID().hashCode());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        CommonApplication app = CommonApplication.getInstance();
        // Initialized before anything else so the application state read below, such as flavor and
        // foreground status, is ready when this broadcast is the first thing the process handles.
        app.initialize();
        try {
            String action = intent.getAction();
            Log.trace("Received: " + action);

            // Pushes for another build flavor are dropped. While the app is in the foreground and
            // not recording, only VIDEO_WATCHED, REPEAT_INVITE and CONVERSATION_CHANGED_ACTION get
            // through, so new videos, new messages and invitee signups are not shown.
            if (!shouldHandlePush(intent)) {
                return;
            }
            if (!intent.hasExtra("cid")) {
                Log.error(
                        "Push notification received without conversation id",
                        new Throwable("Push notification received without conversation id"));
                return;
            }
            final String conversationId = intent.getStringExtra("cid");

            // background thread to retrieve model objects from db
            (new SimpleAsyncTask() {
                private GCMBroadcastService.PushParams _params = null;

                @Override
                public void doInBackground() {
                    _params = GCMBroadcastService.getPushParams(intent, conversationId);
                }

                // UI thread - fire statusbar notification on success
                public void onPostExecute() {
                    try {
                        String action = intent.getAction();
                        // Only REPEAT_INVITE may lack a sender; the other branches of
                        // buildNotification read params.sender. A null _params also throws here
                        // and ends in the catch below.
                        if (_params.sender == null && !action.equals("co.prisator.REPEAT_INVITE")) {
                            Log.error(
                                    "Push notification without _sender",
                                    new Throwable("Push notification without _sender"));
                            return;
                        }
                        Log.trace("creating intent for: " + action);

                        // New messages and videos must take the aggregate path; getNotificationId
                        // and buildNotification throw for these actions.
                        if (action.equals("co.prisator.NEW_MESSAGE") || action.equals("co.prisator.NEW_VIDEO")) {
                            String alert = intent.getStringExtra("alert");
                            StatusBarNotification.updateAggregateNewVideoNotification(context, alert);
                            return;
                        }

                        // The id is computed first because it becomes both the notification id and
                        // the PendingIntent request code in buildNotification.
                        int notificationUniqueId = getNotificationId(action, _params);
                        final Notification notification = buildNotification(intent, context, action, _params, notificationUniqueId);
                        if (notification != null) {
                            StatusBarNotification.fireNotification(context, notificationUniqueId, notification);

                            // Counted only when a notification was actually posted.
                            if (action.equals("co.prisator.REPEAT_INVITE")) {
                                Analytics.getInstance().repeatInvitePush();
                            }
                        }
                    } catch (Throwable t) {
                        // onPostExecute runs after onReceive has returned, outside the outer try,
                        // so it needs its own catch.
                        Log.error("Failed to handle status bar notification gracefully.  Swallowing the exception: " + t.getMessage(), t);
                    }
                }
            }).execute();

        } catch (Throwable t) {
            Log.error("Failed to handle status bar notification gracefully.  Swallowing the exception: " + t.getMessage(), t);
        }
    }

    /**
     * On SecurityException the notification is posted again with only sound and lights as
     * defaults, which drops DEFAULT_VIBRATE, since vibration needs the VIBRATE permission. The
     * retry is not guarded, so a second failure propagates to the caller.
     */
    public static void fireNotification(Context context, int notificationUniqueId, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(notificationUniqueId, notification);
        } catch (SecurityException e) {
            Log.error("failed to send due to security", e);
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            notificationManager.notify(notificationUniqueId, notification);
        }
    }

    /**
     * A missing APP_FLAVOR extra counts as another flavor.
     */
    public static boolean pushForAppFlavor(Intent intent) {
        String pushFlavor = intent.getStringExtra("APP_FLAVOR");
        return pushFlavor != null && pushFlavor.equals(CommonApplication.getEnvironment().getBuildFlavor());
    }

    private static boolean shouldHandlePush(final Intent intent) {
        boolean shouldHandlePush = true;
        if (pushForAppFlavor(intent)) {
            CommonApplication app = CommonApplication.getInstance();
            if (app.isInForeground() && !app.isRecording()) {
                String action = intent.getAction();
                shouldHandlePush = action != null
                        && (action.equals("co.prisator.VIDEO_WATCHED")
                            || action.equals("co.prisator.REPEAT_INVITE")
                            || action.equals("co.prisator.CONVERSATION_CHANGED_ACTION"));
            }
        } else {
            shouldHandlePush = false;
        }
        return shouldHandlePush;
    }

    private static void addNotificationSound(
            final NotificationCompat.Builder builder,
            final Context context,
            final String action) {
        Uri soundUri = null;
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        // Lights only while recording or for a watched video; NEW_VIDEO uses the bundled sound. In
        // every other case the sound Uri stays null and DEFAULT_SOUND is absent, so no sound
        // plays.
        if (CommonApplication.getInstance().isRecording() || action.equals("co.prisator.VIDEO_WATCHED")) {
            // Lights only (no sound or vibration) if recording or a video was watched.
            defaults = Notification.DEFAULT_LIGHTS;
        } else if (action.equals("co.prisator.NEW_VIDEO")) {
            soundUri = Uri.parse(
                    "android.resource://" +
                            context.getPackageName() + "/" + R.raw.happy_5);
        }

        builder.setDefaults(defaults).setSound(soundUri);
    }

    /**
     * Message-based ids equal message.getID().hashCode(), the value cancel(Message) removes, and a
     * repeat push for the same message replaces its notification. Conversation changes and invitee
     * signups get a random id, so each stays as its own entry. Unknown actions get -1.
     */
    final int getNotificationId(final String action, final GCMBroadcastService.PushParams params) {
        int id = -1;
        if (action.equals("co.prisator.NEW_MESSAGE") || action
                .equals("co.prisator.NEW_VIDEO")) {
            throw new InvalidParameterException(
                    "Calling build notification when you should be updating the aggregate notification");
        } else if (action.equals("co.prisator.VIDEO_WATCHED")) {
            id = params.message.getID().hashCode();
        } else if (action.equals("co.prisator.REPEAT_INVITE")) {
            if (params.message != null) {
                id = params.message.getID().hashCode();
            } else {
                // Repeat invites without a message share one fixed id
                id = REPEAT_INVITE_WITHOUT_MESSAGE_NOTIFICATION_ID;
            }
        } else if (action.equals("co.prisator.CONVERSATION_CHANGED_ACTION")
                || action.equals("co.prisator.INVITEE_SIGNUP_ACTION")) {
            id = new Random().nextInt() + 8234;
        }
        return id;
    }

    /**
     * Keeps one summary notification under NEW_NOTIFICATION_ID in step with the unread list. Zero
     * unread cancels it, one unread shows that message in full, and more than one shows counts. It
     * is rebuilt from the database on each push rather than incremented.
     */
    public static void updateAggregateNewVideoNotification(final Context context, String alert) {
        int notificationId = NEW_NOTIFICATION_ID;
        try {
            List<Message> unreadMessages = Message.getUnreadMessages();
            int totalItemsInInbox = unreadMessages.size();

            if (totalItemsInInbox == 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                return;
            }

            if (totalItemsInInbox == 1) {
                Message message = Conversation.getMostRecentOfAllUnreadMessages();
                // A null message posts nothing and leaves any existing notification as it is.
                if (message != null) {
                    Notification notification = buildSingleNewVideoNotification(
                            context, alert, "co.prisator.NEW_VIDEO", notificationId, message);

                    StatusBarNotification.fireNotification(context, notificationId, notification);
                    Analytics.getInstance().userNotified(message.getID(), ReceiveScenario.NOTIFICATION);
                    Log.debug("Called userNotified (NOTIFICATION) for message: " + message.getID());
                }
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Message mostRecentMessage = Conversation.getMostRecentOfAllUnreadMessages();
            // Assumes a most recent unread message exists whenever two or more are unread.
            User user = mostRecentMessage.getCreator(ModelGet.QUERY);
            String contentTitle;
            String contentText;
            Conversation conversation = mostRecentMessage.getConversation(ModelGet.QUERY);

            if (mostRecentMessage.getText() != null) {
                contentTitle = context.getString(
                        R.string.notification_new_message_title, getSenderName(conversation, user, false));
            } else {
                contentTitle = context.getString(
                        R.string.notification_new_video_title, getSenderName(conversation, user, true));
            }

            Map<User, Integer> groupedUsers = getGroupedUsers(unreadMessages);
            // Example: unread from A, A, B gives {A=2, B=1}, two senders, so the text reports 3
            // items from 2 senders and the expanded rows read two from A and one from B. One
            // sender alone shows only that sender's count.
            if (groupedUsers.size() == 1) {
                contentText = context.getString(
                        R.string.notification_new_videos_msg, groupedUsers.values().toArray()[0],
                        CommonApplication.getEnvironment().getAppName());
            } else {
                contentText = context.getString(
                        R.string.notification_new_videos_multiple_senders,
                        totalItemsInInbox, groupedUsers.size());
                contentTitle = CommonApplication.getEnvironment().getAppName();
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(CommonApplication.getEnvironment().getAppName());
                // HashMap iteration order is unspecified, so the expanded rows have no fixed
                // order.
                for (Map.Entry<User, Integer> entry : groupedUsers.entrySet()) {
                    if (entry.getValue() > 1) {
                        inboxStyle.addLine(context.getString(
                                R.string.notification_new_videos_expanded_row, entry.getValue(), entry.getKey().getShortName()));
                    } else {
                        inboxStyle.addLine(context.getString(
                                R.string.notification_new_video_expanded_row, entry.getKey().getShortName()));
                    }
                }

                builder.setStyle(inboxStyle);
            }

            builder.setContentTitle(contentTitle).setContentText(contentText);
            configureAggregateNotification(
                    context, alert, "co.prisator.NEW_VIDEO", builder, shouldProduceNotificationSound(unreadMessages));

            builder.setNumber(unreadMessages.size());
            builder
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    context, notificationId,
                                    getTriggerIntent(
                                            context, "co.prisator.NEW_VIDEO", mostRecentMessage, conversation, groupedUsers.size() > 1),
                                    PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            fireNotification(context, notificationId, notification);
            // With several senders, a second, detailed notification for the newest message is also
            // posted under NEW_NOTIFICATION_SINGLE_ID, and CancelNotificationReceiver is broadcast
            // 20 seconds later. Request code 0 with FLAG_UPDATE_CURRENT yields the same
            // PendingIntent each time, so a newer alarm replaces the pending one.
            if (groupedUsers.size() > 1) {
                notification = buildSingleNewVideoNotification(
                        context, alert, "co.prisator.NEW_VIDEO", NEW_NOTIFICATION_SINGLE_ID, mostRecentMessage);

                StatusBarNotification.fireNotification(context, NEW_NOTIFICATION_SINGLE_ID, notification);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, 0, new Intent(context, CancelNotificationReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 20000, pendingIntent);
            }

            // Only the newest message is reported as notified, though several may be shown.
            Analytics.getInstance().userNotified(mostRecentMessage.getID(), ReceiveScenario.NOTIFICATION);
            Log.debug("Called userNotified (NOTIFICATION) for message: " + mostRecentMessage.getID());
        } catch (Throwable t) {
            Log.error("Failed to update aggregate status bar notification gracefully.  Swallowing the exception: " + t
                    .getMessage(), t);
        }
    }

    private static Notification buildSingleNewVideoNotification(
            final Context context,
            final String alert,
            final String action,
            final int notificationId,
            final Message message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String contentTitle;
        String contentText;
        User user = message.getCreator(ModelGet.QUERY);
        Conversation conversation = message.getConversation(ModelGet.QUERY);
        if (message.getText() != null) {
            String senderName = getSenderName(conversation, user, false);
            contentTitle = context.getString(R.string.notification_new_message_title, senderName);
            contentText = context.getString(R.string.notification_new_message_msg, message.getText());
        } else {
            String senderName = getSenderName(conversation, user, true);
            contentTitle = context.getString(R.string.notification_new_video_title, senderName);
            contentText = context.getString(R.string.notification_new_video_msg, CommonApplication.getEnvironment().getAppName());
        }
        builder.setContentTitle(contentTitle).setContentText(contentText);
        configureAggregateNotification(context, alert, action, builder, true);

        builder
                .setContentIntent(
                        PendingIntent.getActivity(
                                context,
                                notificationId,
                                getTriggerIntent(context, action, message, conversation, false),
                                PendingIntent.FLAG_UPDATE_CURRENT));

        return builder.build();
    }

    private static String getSenderName(final Conversation conversation, final User user, boolean fullname) {
        // Test-bot conversations always show "Test Bot"; a null user gives an empty name.
        return conversation.isTestBot() ? "Test Bot" : user == null ? "" : fullname ? user.getFullName() : user.getShortName();
    }

    private static void configureAggregateNotification(
            final Context context,
            final String alert,
            final String action,
            final NotificationCompat.Builder builder,
            boolean playSound) {
        builder.setPriority(Notification.PRIORITY_HIGH);

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
        builder.setAutoCancel(true);

        // A null alert updates the notification quietly: no ticker, no new timestamp and no sound.
        if (alert != null) {
            builder.setTicker(alert);
            builder.setWhen(System.currentTimeMillis());
            if (playSound) {
                addNotificationSound(builder, context, action);
            }
        }
    }

    private static Intent getTriggerIntent(
            final Context context,
            final String action,
            final Message message,
            final Conversation conversation,
            boolean forceHomeScreen) {
        Intent intent;
        if (forceHomeScreen) {
            // Open the home screen instead of a specific conversation.
            intent = new Intent(context, CommonApplication.getInstance().getFlow().getHomeActivity());
        } else {
            intent = CommonApplication.getInstance().getLaunchIntent(context, action, conversation, message, true);
        }
        return intent;
    }

    // Get a grouped set of users and the corresponding count of videos from them.
    private static Map<User, Integer> getGroupedUsers(List<Message> unreadMessages) {
        // Counts are grouped by User equality, so messages from the same creator share one entry.
        Map<User, Integer> userMap = new HashMap<User, Integer>();
        for (Message message : unreadMessages) {
            User user = message.getCreator(ModelGet.QUERY);
            int count = 0;
            if (userMap.containsKey(user)) {
                count = userMap.get(user);
            }

            count += 1;

            userMap.put(user, count);
        }

        return userMap;
    }

    /**
     * The second-to-last message is the one compared, and the list always holds at least two here
     * because the caller has already returned on zero and one. getCreatedAt is compared in
     * seconds: now 1000 s and created 997 s gives 3, so the update is silent; created 990 s gives
     * 10, so it plays sound.
     */
    private static boolean shouldProduceNotificationSound(List<Message> unreadMessages) {
        // Expects more than one unread message.  Compare against the second to last one.
        Message previousMessage = unreadMessages.get(unreadMessages.size() - 2);
        return (((System.currentTimeMillis() / 1000) - previousMessage.getCreatedAt()) > 5);
    }

    final Notification buildNotification(
            final Intent intent, final Context context, final String action, final GCMBroadcastService.PushParams params, final int notificationId) {
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String alert = intent.getStringExtra("alert");

        builder.setTicker(alert);
        builder.setAutoCancel(true);
        String title, body;
        Message message = params.message;
        if (action.equals("co.prisator.NEW_MESSAGE") || action
                .equals("co.prisator.NEW_VIDEO")) {
            throw new InvalidParameterException(
                    "Calling build notification when you should be updating the aggregate notification");
        } else if (action.equals("co.prisator.VIDEO_WATCHED")) {
            title = context.getString(R.string.notification_video_watched_title, params.sender.getFullName());
            body = context.getString(R.string.notification_video_watched_msg);
            builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setContentTitle(title).setContentText(body);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));

        } else if (action.equals("co.prisator.INVITEE_SIGNUP_ACTION")) {
            title = context.getString(R.string.notification_invitee_signup_title, params.sender.getFullName());
            body = context.getString(R.string.notification_invitee_signup_msg, CommonApplication.getEnvironment().getAppName());
            builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setContentTitle(title).setContentText(body);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));

        } else if (action.equals("co.prisator.REPEAT_INVITE")) {
            String inviteNames = StringUtils.buildNameList(params.conversation.unregisteredRecipients());
            title = context.getString(R.string.notification_repeat_invite_title, inviteNames);
            body = context.getString(R.string.notification_repeat_invite_msg);
            builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setContentTitle(title).setContentText(body);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));

        } else if (action.equals("co.prisator.CONVERSATION_CHANGED_ACTION")) {
            Log.info("Conversation changed with alert of " + alert);
            String changes = null;
            if (intent.hasExtra("icon_id")) {
                changes = context.getString(R.string.change_notification_icon);
            }

            if (intent.hasExtra("title")) {
                if (changes == null || changes.isEmpty()) {
                    changes = context.getString(R.string.change_notification_title);
                } else {
                    changes = context.getString(R.string.change_notification_icon_and_title);
                }
            }

            // With neither an icon nor a title change, null is returned and the caller posts
            // nothing.
            if (changes != null) {
                title = context.getString(R.string.notification_conversation_changed_title, params.sender.getFullName());
                body = context.getString(R.string.notification_conversation_changed_msg, changes);
                builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setContentTitle(title).setContentText(body);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
            } else {
                Log.info("Ignoring conversation change because it doesn't have icon or title");
                return null;
            }
        } else {
            final String errorText = "Unknown action: " + action;
            Log.error(errorText, new Throwable(errorText));

            return null;
        }

        Intent launchIntent = getTriggerIntent(context, action, message, params.conversation, false);

        // The push extras travel on to the launched activity.
        launchIntent.putExtras(intent.getExtras());
        builder
                .setContentIntent(
                        PendingIntent.getActivity(
                                context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }
}
