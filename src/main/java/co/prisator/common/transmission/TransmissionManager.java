/*
 * Connects the app's data models to the Hbmx transmission engine that downloads videos. The single
 * instance is built on the first getInstance call. It registers itself as the engine's callback
 * object and listens for connectivity broadcasts, passing reachability to the engine and starting
 * a sync each time one arrives. New messages are announced to the engine by server conversation
 * ID. The engine then calls back to ask which message of a conversation to download next, and
 * reports each finished download, which marks the video COMPLETE so that
 * getEarliestUnwatchedVideoTxRequest stops offering it.
 */
package co.prisator.common.transmission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.prisator.common.CommonApplication;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.ModelGet;
import co.prisator.common.models.Video;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.TransmissionAnalyticsIntf;
import co.prisator.hbmx.TransmissionManagerIntf;
import co.prisator.hbmx.TransmissionRequest;
import co.prisator.hbmx.TxManagerCallbackIntf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionManager
    extends TxManagerCallbackIntf
{
    private static final Logger Log = LoggerFactory.getLogger(TransmissionManager.class);

    private static TransmissionManager _instance = null;
    /**
     * Synchronized so that concurrent first calls build only one instance; the first call needs
     * CommonApplication to exist already, because the constructor reads its context.
     */
    public static synchronized TransmissionManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new TransmissionManager();
        }
        return _instance;
    }

    TransmissionManagerIntf _txManager;

    private TransmissionManager()
    {
        _txManager = Hbmx.getTransmissionManager();
        // From here on the engine calls the override methods below on this instance.
        _txManager.setCallbacks(this);

        Context context = CommonApplication.getInstance().getApplicationContext();
        IntentFilter connectivityFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the application context, so it belongs to the application
        // rather than to any one activity.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // When the extra is missing it defaults to false, which is read as reachable.
                boolean noConnectivity = intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                _txManager.setReachability(!noConnectivity);

                // kick off a sync
                CommonApplication.getInstance().runSyncService(false);
            }
        }, connectivityFilter);
    }

    public TransmissionAnalyticsIntf analyticsMgr() {
        return _txManager.analyticsMgr();
    }

    /**
     * The message's conversation must have a server ID; a null ID throws IllegalArgumentException
     * before the engine is told anything.
     */
    public void newTransmissionReceived(Message message)
    {
        Conversation conversation = message.getConversation(ModelGet.QUERY);
        Log.debug("proactive - newTransmissionReceived " + conversation.getServerConversationID());
        String conversationID = conversation.getServerConversationID();
        if (conversationID == null)
        {
            throw new IllegalArgumentException("conversationID is null");
        }
        _txManager.newVideoAvailableForDownload(conversationID);
    }

    // TxManagerCallbackIntf

    @Override
    public void downloadBuffered(String videoID)
    {
    }

    @Override
    public void downloadComplete(String videoID, co.prisator.hbmx.Error error)
    {
        Log.trace("Setting download state to complete for " + videoID + " " + error);

        // If no video matches, the completion is only logged.
        // The error argument is logged but does not change the resulting state.
        Video video = Video.get(videoID);
        if (video != null) {
            video.setVideoDownloadState(Video.VideoDownloadState.COMPLETE);
            video.update();
        }
    }

    /**
     * Looks only at the oldest unread message: if that message has no video, or its video is
     * already COMPLETE, the result is null even when later unread messages still need downloading.
     */
    @Override
    public TransmissionRequest getEarliestUnwatchedVideoTxRequest(String conversationID)
    {
        TransmissionRequest txRequest = null;

        Conversation conversation = Conversation.getByServerConversationID(conversationID);
        if (conversation != null)
        {
            Message nextMessage = conversation.getOldestUnreadMessage();
            if (nextMessage != null)
            {
                Video video = nextMessage.getVideo(ModelGet.QUERY);
                if (video != null &&
                    video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE)
                {
                    txRequest = nextMessage.createMP4DownloadTransmissionRequest();
                }
            }
        }

        return txRequest;
    }

    /**
     * The choice of message is left entirely to the conversation's
     * getOldestUnreadMessageNeedingDownload, and no download state is checked here; the result is
     * null when the conversation or the message is missing.
     */
    @Override
    public TransmissionRequest getEarliestUnwatchedVideoNeedingDownload(String conversationID)
    {
        TransmissionRequest nextTxRequest = null;

        Conversation conversation = Conversation.getByServerConversationID(conversationID);
        if (conversation != null)
        {
            Message nextMessage = conversation.getOldestUnreadMessageNeedingDownload();
            if (nextMessage != null)
            {
                nextTxRequest = nextMessage.createMP4DownloadTransmissionRequest();
            }
        }

        return nextTxRequest;
    }

    @Override
    public void reportFailedRequest() {
        Log.debug("failed request - TODO report connectivity problem to user");
    }

    @Override
    public void reportSuccessfulRequest() {
        Log.debug("successful request - TODO report connectivity resolution to user");
    }
}
