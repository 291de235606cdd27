/*
 * Handles each GCM push on a worker thread. It reports the push's receipt to the server in the
 * background and syncs the conversation named by "cid". Depending on the "type" extra, it then
 * runs a sync, loads or deletes a message, or picks an app action, and rebroadcasts the push
 * inside this app. The receipt task and the handler share a one-count latch, so the wake lock from
 * GCMBroadcastReceiver is released only after both have finished. getPushParams is a separate
 * helper that resolves a push's conversation, sender and message from local models.
 */
package co.prisator.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.ModelGet;
import co.prisator.common.models.User;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.notifications.StatusBarNotification;
import co.prisator.common.tasks.BackgroundTask;
import co.prisator.common.utils.ActivityUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastService extends IntentService {
    static final Logger Log = LoggerFactory.getLogger(GCMBroadcastService.class);
    /**
     * A new latch is created for each intent in onHandleIntent and counted down by the background
     * receipt task. It is volatile so that task's thread sees the current latch.
     */
    volatile CountDownLatch _latch;

    /**
     * Filled by getPushParams; any field stays null when its lookup finds nothing.
     */
    public static class PushParams {
        public Conversation conversation;
        public Message message;
        public User sender;
    }

    public GCMBroadcastService() {
        super("GCMMessageHandler");
    }

    protected void onHandleIntent(final Intent intent) {
        String action = null;
        CommonApplication.getInstance().initialize();
        Log.trace("onHandleIntent: " + intent);
        // The latch must exist before notifyServerOfPushReciept starts, because its task counts it
        // down and may finish first.
        this._latch = new CountDownLatch(1);
        try {
            notifyServerOfPushReciept(intent);
            GoogleCloudMessaging.getInstance(this);
            // messageType feeds only the log line. For a RECEIVE action it is the message_type
            // extra, defaulting to "gcm"; for any other action it stays null.
            String messageType = "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) ? intent.getStringExtra("message_type") : null;
            if (messageType == null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                messageType = "gcm";
            }
            ModelLibrary modelLibrary = ModelLibrary.getInstance();
            if (intent.hasExtra("type")) {
                String conversationId = intent.getStringExtra("cid");
                // A push without cid goes straight on. With a cid, the conversation must be found
                // or created and synced, or the push is only logged as a warning.
                if (conversationId == null || Conversation.getOrCreateAndSyncByServerConversationID(conversationId) != null) {
                    String type = intent.getStringExtra("type");
                    String messageId;
                    // A "sync" push starts the sync service and leaves action null, so no app
                    // broadcast follows.
                    if (type.equals("sync")) {
                        CommonApplication.getInstance().runSyncService(true);
                    } else if (type.equals("nm") || type.equals("md")) {
                        messageId = intent.getStringExtra("mid");
                        if (messageId == null) {
                            Log.warn("Expected message ID but got none for conversation: " + conversationId);
                            return;
                        }
                        Message message = Message.get(messageId);
                        if (message == null) {
                            Log.warn("Failed to get message: " + messageId + " for conversation: " + conversationId);
                            return;
                        }
                        if (type.equals("nm")) {
                            // A message with a video broadcasts NEW_VIDEO and records analytics;
                            // any other message broadcasts NEW_MESSAGE.
                            if (message.getVideo(ModelGet.QUERY) != null) {
                                action = "co.prisator.NEW_VIDEO";
                                Analytics.getInstance().videoRcvd(message);
                            } else {
                                action = "co.prisator.NEW_MESSAGE";
                            }
                        } else if (type.equals("md")) {
                            // The deletion is announced on the model broadcast manager with the
                            // conversation ID, and the message's status bar notification is
                            // cancelled. Action is set to null, so no app broadcast is sent.
                            message.deleteFromLocalDB();
                            Intent updatedIntent = new Intent("co.prisator.common.models.CONVERSATION_UPDATED");
                            updatedIntent.putExtra("ID", message.getConversationID());
                            modelLibrary.getModelBroadcastManager().sendBroadcast(updatedIntent);
                            StatusBarNotification.cancel(message);
                            action = null;
                        }
                    } else {
                        // The remaining types each map to a fixed action, and "cc" first queues
                        // the conversation's icon download. An unknown type keeps action null, so
                        // nothing is broadcast.
                        String typeAction;
                        if (type.equals("vw")) {
                            typeAction = "co.prisator.VIDEO_WATCHED";
                        } else if (type.equals("ri")) {
                            typeAction = "co.prisator.REPEAT_INVITE";
                        } else if (type.equals("is")) {
                            typeAction = "co.prisator.INVITEE_SIGNUP_ACTION";
                        } else if (type.equals("cc")) {
                            Conversation.getByServerConversationID(conversationId).queueIconDownloadTask();
                            typeAction = "co.prisator.CONVERSATION_CHANGED_ACTION";
                        } else {
                            typeAction = action;
                        }
                        action = typeAction;
                    }
                    Analytics.getInstance().collectUsageProperties();
                    Log.info("Received : (" + messageType + ")  " + action);
                    // Sent from the UI thread, carrying every push extra plus the build flavor, to
                    // this app alone.
                    if (action != null) {
                        final String broadcastAction = action;
                        ActivityUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                Intent broadcastIntent = new Intent(broadcastAction);
                                broadcastIntent.setPackage(GCMBroadcastService.this.getPackageName());
                                broadcastIntent.putExtras(intent.getExtras());
                                broadcastIntent.putExtra("APP_FLAVOR", CommonApplication.getEnvironment().getBuildFlavor());
                                GCMBroadcastService.this.sendBroadcast(broadcastIntent);
                            }
                        });
                    }
                } else {
                    Log.warn("Failed to get conversation: " + conversationId);
                }
            } else {
                Throwable throwable = new Throwable("Failed to handle push notification because it was missing type");
                Log.error(throwable.getMessage(), throwable);
            }
        } catch (Throwable th) {
            // Any error is logged and swallowed, so the finally block still waits on the latch and
            // releases the wake lock.
            Log.error("Failed to handle push notification gracefully.  Swallowing the exception: " + th.getMessage(), th);
        } finally {
            // Hold the wake lock until the push receipt has been reported
            try {
                this._latch.await();
            } catch (InterruptedException e) {
                // If the wait is interrupted it ends early, and the wake lock is still released.
                e.printStackTrace();
            }
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Posts a signed receipt to the me/push/track endpoint from a BackgroundTask. It sends the
     * push id "i" plus whichever of type, uid, cid, vid, alert and badge are present, along with
     * whether the app is in the foreground or background. For "nm" pushes that carry both a
     * message ID and a video ID, it also passes the server's "elapsed" value to analytics.
     */
    private void notifyServerOfPushReciept(final Intent intent) {
        new BackgroundTask("Notify server of push receipt") {
            public void doInBackground() {
                // Without an "i" extra no request is made; only an error is logged.
                if (intent.hasExtra("i")) {
                    SignedRESTRequest signedRESTRequest = new SignedRESTRequest(CommonApplication.getEnvironment().getApiUrl() + "me/push/track", RESTRequest.Method.POST);
                    try {
                        JSONObject data = new JSONObject();
                        data.put("i", intent.getStringExtra("i"));
                        if (intent.hasExtra("type")) {
                            data.put("type", intent.getStringExtra("type"));
                        }
                        if (intent.hasExtra("uid")) {
                            data.put("uid", intent.getStringExtra("uid"));
                        }
                        if (intent.hasExtra("cid")) {
                            data.put("cid", intent.getStringExtra("cid"));
                        }
                        if (intent.hasExtra("vid")) {
                            data.put("vid", intent.getStringExtra("vid"));
                        }
                        if (intent.hasExtra("alert")) {
                            data.put("alert", intent.getStringExtra("alert"));
                        }
                        if (intent.hasExtra("badge")) {
                            data.put("badge", intent.getStringExtra("badge"));
                        }
                        signedRESTRequest.addParam("data", data);
                        signedRESTRequest.addParam("app_state", CommonApplication.getInstance().isInBackground() ? "background" : "foreground");
                        // Blocks this background thread until the request returns. A null bundle
                        // is treated as a failed request; otherwise CODE is checked against 200.
                        Bundle result = signedRESTRequest.executeSynchronous();
                        if (result == null) {
                            Throwable throwable = new Throwable("Failed to notify server for push round-trip.");
                            GCMBroadcastService.Log.error(throwable.getMessage(), throwable);
                        } else {
                            int code = result.getInt("CODE");
                            // A non-200 code is logged but does not skip the elapsed-time step
                            // below.
                            if (code != 200) {
                                Throwable throwable = new Throwable("Failed to notify server for push round-trip. Response: " + result.getInt("CODE"));
                                GCMBroadcastService.Log.error(throwable.getMessage(), throwable);
                            }
                            if ("nm".equals(intent.getStringExtra("type"))) {
                                String messageId = intent.getStringExtra("mid");
                                String videoId = intent.getStringExtra("vid");
                                if (!(messageId == null || videoId == null)) {
                                    try {
                                        JSONObject resultJSON = new JSONObject(result.getString("RESULT"));
                                        // Elapsed is read only when the code is not 400 and the
                                        // body has an "elapsed" field. For example, code 500 with
                                        // {"elapsed": 1.5} still reports 1.5, while code 400
                                        // reports nothing.
                                        if (!(code == 400 || !resultJSON.has("elapsed"))) {
                                            double elapsed = resultJSON.getDouble("elapsed");
                                            Analytics.getInstance().transmissionReceived(messageId, elapsed);
                                            GCMBroadcastService.Log.debug("Called transmissionReceived for message: " + messageId + " elapsed: " + elapsed);
                                        }
                                    } catch (JSONException e) {
                                        GCMBroadcastService.Log.error("failed to parse elapsed time from push round-trip", e);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | RuntimeException e) {
                        GCMBroadcastService.Log.error("Failed to notify server for push round-trip.", e);
                    }
                } else {
                    Throwable throwable = new Throwable("Failed to notify server for push round-trip.  Push was missing information.");
                    GCMBroadcastService.Log.error(throwable.getMessage(), throwable);
                }
                // Ends onHandleIntent's wait. It is reached after the sent path, also when it threw,
                // and the missing-id path.
                GCMBroadcastService.this._latch.countDown();
            }
        }.execute();
    }

    /**
     * Builds PushParams from local models: the conversation by cid, the sender by "uid" when
     * present, and the message by "mid". When no sender was found through uid, the message's
     * creator is used instead.
     */
    public static PushParams getPushParams(Intent intent, String cid) {
        PushParams pushParams = new PushParams();
        pushParams.conversation = Conversation.getByServerConversationID(cid);
        if (intent.hasExtra("uid")) {
            pushParams.sender = User.getByServerUserID(intent.getStringExtra("uid"));
        }
        if (intent.hasExtra("mid")) {
            pushParams.message = Message.get(intent.getStringExtra("mid"));
            if (pushParams.sender == null && pushParams.message != null) {
                pushParams.sender = pushParams.message.getCreator(ModelGet.QUERY);
            }
        }
        return pushParams;
    }
}
