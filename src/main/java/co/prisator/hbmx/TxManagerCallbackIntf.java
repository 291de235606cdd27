package co.prisator.hbmx;

/**
 * Implemented by the application and registered through setCallbacks, so the transmission manager
 * can query pending videos and report results back.
 */
public abstract class TxManagerCallbackIntf
{
    /** 
     * getEarliestUnwatchedVideoTxRequest: returns the request of the earliest unwatched video in the conversation.
     */
    public abstract TransmissionRequest getEarliestUnwatchedVideoTxRequest(String conversationID);

    /** 
     * getEarliestUnwatchedVideoNeedingDownload: returns the request of the oldest unwatched video in the
     * conversation that still needs to be downloaded.
     */
    public abstract TransmissionRequest getEarliestUnwatchedVideoNeedingDownload(String conversationID);

    public abstract void reportSuccessfulRequest();

    public abstract void reportFailedRequest();

    public abstract void downloadComplete(String videoID, Error error);

    public abstract void downloadBuffered(String videoID);
}
