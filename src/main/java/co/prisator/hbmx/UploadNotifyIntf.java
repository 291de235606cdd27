package co.prisator.hbmx;

/** 
 * Interface that allows the transmission library to communicate upload status.
 */
public abstract class UploadNotifyIntf
{
    /** 
     * Call back that indicates the percentage of bytes transferred for the video with this
     * transmission request.
     */
    public abstract void progress(int percent);

    /** 
     * Call back that indicates that the upload of the video with this transmission request has finished.
     */
    public abstract void complete(Error error);
}
