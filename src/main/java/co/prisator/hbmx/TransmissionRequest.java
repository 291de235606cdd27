/*
 * Describes one video transfer: its ID, a remote URL and a thumbnail URL, a local file path, the
 * owning message ID and a long timestamp. The values are fixed at construction and exposed through
 * getters. The same object is passed to the transmission manager and to the video player.
 */
package co.prisator.hbmx;

public final class TransmissionRequest
{
    final String mId;

    final String mUrl;

    final String mThumbUrl;

    final String mPath;

    final String mMessageID;

    /**
     * A long is used, so values beyond the int range fit; the unit is not set by this class.
     */
    final long mTimestamp;

    public TransmissionRequest(
            String id,
            String url,
            String thumbUrl,
            String path,
            String messageID,
            long timestamp)
    {
        this.mId = id;
        this.mUrl = url;
        this.mThumbUrl = thumbUrl;
        this.mPath = path;
        this.mMessageID = messageID;
        this.mTimestamp = timestamp;
    }

    public final String getId()
    {
        return this.mId;
    }

    public final String getUrl()
    {
        return this.mUrl;
    }

    public final String getThumbUrl()
    {
        return this.mThumbUrl;
    }

    public final String getPath()
    {
        return this.mPath;
    }

    public final String getMessageID()
    {
        return this.mMessageID;
    }

    public final long getTimestamp()
    {
        return this.mTimestamp;
    }
}
