/*
 * Downloads a conversation's icon on the icon manager's single-thread queue. runTask first checks
 * connectivity. Then, only when the download state is READY, it GETs the icon URL, writes the body
 * to the icon path, marks the state COMPLETE, saves the conversation and broadcasts its server ID.
 * isQueueable lets callers skip conversations whose icon is already complete or absent.
 */
package co.prisator.common.tasks;

import android.content.Intent;

import co.prisator.common.ModelLibrary;
import co.prisator.common.errors.ErrorCode;
import co.prisator.common.models.Conversation;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.NetworkUtils;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.PlatformHttpConnection;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconDownloadTask extends BaseTask
{

    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(IconDownloadTask.class);


    ////////////////////////
    // this
    ////////////////////////

    private final Conversation _conversation;

    public IconDownloadTask(Conversation conversation)
    {
        _conversation = conversation;
    }

    @Override
    public ScheduledFuture queue(long sleepTime)
    {
        // Downloads and uploads share IconTaskManager's single worker thread, so icon tasks run
        // one at a time.
        return IconTaskManager.getInstance().queue(this, sleepTime);
    }

    /* (non-Javadoc)
     * @see co.prisator.common.tasks.BaseTask#runTask()
     */
    @Override
    protected ErrorCode runTask()
    {
        Log.trace("Icon download for " + _conversation.buildUserNames(null));
        if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext()))
        {
            Log.trace("No internet connection");
            // The state is left untouched, so the conversation stays READY and a later run can try
            // again.
            return ErrorCode.CLIENT_ERROR;
        } else {
            // Any other state, including COMPLETE, sends no request and falls through to SUCCESS.
            if (_conversation.getIconDownloadState() == Conversation.IconDownloadState.READY) {
                PlatformHttpConnection connection = new PlatformHttpConnection(_conversation.getIconURL());
                HttpResponse response = connection.executeRequest("GET");

                int httpCode = response.getHttpCode();
                // Any 2xx code counts as success. The body is written to the icon path as-is. A
                // redirect left unfollowed carries no icon, so it fails like an error.
                if (httpCode >= 200 && httpCode < 300) {
                    File iconFile = new File(_conversation.getIconPath());
                    FileUtils.writeFile(iconFile, response.getBody());
                    Log.trace("Icon successfully downloaded for " + _conversation.buildUserNames(null));
                    // The state is set and saved before the broadcast, so a receiver that reloads
                    // the conversation already sees COMPLETE.
                    _conversation.setIconDownloadState(Conversation.IconDownloadState.COMPLETE);
                    _conversation.update();

                    // Broadcast icon update
                    Intent intent = new Intent("co.prisator.common.models.CONVERSATION_ICON_DOWNLOADED");
                    intent.putExtra("ID", _conversation.getServerConversationID());
                    ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
                } else {
                    Log.trace("icon GET result: " + httpCode);
                    // On a non-2xx code the state stays READY and no file is written.
                    return ErrorCode.CLIENT_ERROR;
                }
            }
            return ErrorCode.SUCCESS;
        }
    }


    ////////////////////////
    // Static
    ////////////////////////

    public static boolean isQueueable(Conversation conversation)
    {
        return conversation.getIconDownloadState() != Conversation.IconDownloadState.COMPLETE && conversation.getIconDownloadState() != Conversation.IconDownloadState.NO_ICON;
    }
}
