/*
 * Uploads a conversation's local icon file and then records its icon ID with the server, on the
 * icon manager's queue. When the upload state is READY and an icon ID exists, it reads the file
 * and POSTs it as image/gif to the icon URL. On a 2xx or 3xx reply it calls postIconID, and only
 * if that succeeds is the state set to COMPLETE and saved. Any other state returns SUCCESS without
 * doing any work.
 */
package co.prisator.common.tasks;

import co.prisator.common.ModelLibrary;
import co.prisator.common.errors.ErrorCode;
import co.prisator.common.models.Conversation;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.NetworkUtils;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.PlatformHttpConnection;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconUploadTask extends BaseTask
{

    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(IconUploadTask.class);


    ////////////////////////
    // this
    ////////////////////////

    private final Conversation _conversation;

    public IconUploadTask(Conversation conversation)
    {
        _conversation = conversation;
    }

    @Override
    public ScheduledFuture queue(long sleepTime)
    {
        return IconTaskManager.getInstance().queue(this, sleepTime);
    }

    /* (non-Javadoc)
     * @see co.prisator.common.tasks.BaseTask#runTask()
     */
    @Override
    protected ErrorCode runTask()
    {
        Log.trace("Icon upload for " + _conversation.buildUserNames(null));
        if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext()))
        {
            Log.trace("No internet connection");
            // No network leaves the state READY, so the upload can be queued again.
            return ErrorCode.CLIENT_ERROR;
        } else {
            if (_conversation.getIconUploadState() == Conversation.IconUploadState.READY) {

                // We have to have a valid ID to do anything
                if (_conversation.getIconID() == null) {
                    Log.debug(
                            _conversation.getID() + " Could not find icon ID for conversation");
                    // Checked before the file is read or any request is sent; this is the only
                    // path that returns UNRECOVERABLE_ERROR.
                    return ErrorCode.UNRECOVERABLE_ERROR;
                }

                File iconFile = new File(_conversation.getIconPath());
                byte[] bytes = FileUtils.readFile(iconFile);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "image/gif");
                PlatformHttpConnection connection = new PlatformHttpConnection(_conversation.getIconURL());
                HttpResponse response = connection.executeRequest("POST", headers,
                        bytes);

                int httpCode = response.getHttpCode();
                // Unlike the download task, 3xx codes count as success here: 302 goes on to
                // postIconID, while 404 returns CLIENT_ERROR.
                if (httpCode >= 200 && httpCode < 400) {
                    Log.trace("Icon successfully uploaded for " + _conversation.buildUserNames(null));
                    final ErrorCode result = _conversation.postIconID();
                    if (result == ErrorCode.SUCCESS) {
                        _conversation.setIconUploadState(Conversation.IconUploadState.COMPLETE);
                        _conversation.update();
                    } else {
                        Log.trace("conversation post iconID result: "
                                + result);
                        // The file is already uploaded, but the state stays READY, so a rerun
                        // uploads it again before retrying the ID post.
                        return result;
                    }
                } else {
                    Log.trace("icon POST result: " + httpCode);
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
        // Any state other than COMPLETE or NO_ICON counts as queueable, even though runTask acts
        // only on READY.
        return conversation.getIconUploadState() != Conversation.IconUploadState.COMPLETE && conversation.getIconUploadState() != Conversation.IconUploadState.NO_ICON;
    }
}
