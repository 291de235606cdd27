package co.prisator.hbmx;

/**
 * Notifications for a download: data buffered, and completion carrying an Error result.
 */
public abstract class DownloadNotifyIntf {

    public abstract void buffered();

    public abstract void complete(Error error);

}
