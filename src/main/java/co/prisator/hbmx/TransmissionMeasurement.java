/*
 * Holds one network measurement result. It pairs an Error with an initial and a subsequent latency
 * in milliseconds and download and upload rates in kilobits per second. All fields are final and
 * set once in the constructor, and each getter returns its field unchanged.
 */
package co.prisator.hbmx;

public final class TransmissionMeasurement
{
    final Error mError;

    /**
     * The first latency is kept separately from later ones, so callers can tell an initial
     * connection delay apart from steady-state delay.
     */
    final int mInitialLatencyMs;

    final int mSubsequentLatencyMs;

    final int mDownloadKbps;

    final int mUploadKbps;

    public TransmissionMeasurement(
            Error error,
            int initialLatencyMs,
            int subsequentLatencyMs,
            int downloadKbps,
            int uploadKbps)
    {
        this.mError = error;
        this.mInitialLatencyMs = initialLatencyMs;
        this.mSubsequentLatencyMs = subsequentLatencyMs;
        this.mDownloadKbps = downloadKbps;
        this.mUploadKbps = uploadKbps;
    }

    public final Error getError()
    {
        return this.mError;
    }

    public final int getInitialLatencyMs()
    {
        return this.mInitialLatencyMs;
    }

    public final int getSubsequentLatencyMs()
    {
        return this.mSubsequentLatencyMs;
    }

    public final int getDownloadKbps()
    {
        return this.mDownloadKbps;
    }

    public final int getUploadKbps()
    {
        return this.mUploadKbps;
    }
}
