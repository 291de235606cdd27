package co.prisator.stubs.hbmx;

import co.prisator.hbmx.DownloadNotifyIntf;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.HttpProgressIntf;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.ReceiveScenario;
import co.prisator.hbmx.SerialQueueIntf;
import co.prisator.hbmx.TransmissionAnalyticsIntf;
import co.prisator.hbmx.TransmissionManagerIntf;
import co.prisator.hbmx.TransmissionMeasurement;
import co.prisator.hbmx.TransmissionRequest;
import co.prisator.hbmx.TxManagerCallbackIntf;
import co.prisator.hbmx.UploadNotifyIntf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the transmission manager of the absent library hbmx_android. For each conversation
 * with a new video it asks the callbacks for the earliest unwatched video needing download,
 * downloads it over the platform's HTTP into a platform temp file, moves it to the request's path
 * and reports the result, until no request is left. Downloads run on one platform queue and wait
 * while the network is unreachable. The analytics events go to the app's log.
 */
final class StandInTransmissionManager extends TransmissionManagerIntf {

    private static final String FILE = "StandInTransmissionManager.java";
    private static final int TIMEOUT_SECONDS = 30;

    private final Set<String> _pendingConversations = new LinkedHashSet<String>();
    private TxManagerCallbackIntf _callbacks;
    private SerialQueueIntf _queue;
    private boolean _reachable = true;

    private final TransmissionAnalyticsIntf _analytics = new TransmissionAnalyticsIntf() {
        @Override
        public void transmissionReceived(String transmissionId, long timestamp) {
            StandIn.log(LogLevel.INFO, FILE, "transmissionReceived", transmissionId + " received after " + timestamp + " ms");
        }

        @Override
        public void userNotified(String transmissionId, ReceiveScenario scenario) {
            StandIn.log(LogLevel.INFO, FILE, "userNotified", transmissionId + " notified by " + scenario);
        }
    };

    @Override
    public synchronized void setCallbacks(TxManagerCallbackIntf callbacks) {
        _callbacks = callbacks;
    }

    @Override
    public TransmissionAnalyticsIntf analyticsMgr() {
        return _analytics;
    }

    @Override
    public synchronized void newVideoAvailableForDownload(String conversationId) {
        _pendingConversations.add(conversationId);
        schedule();
    }

    @Override
    public synchronized void setReachability(boolean connected) {
        _reachable = connected;
        schedule();
    }

    private void schedule() {
        if (_reachable && !_pendingConversations.isEmpty()) {
            if (_queue == null) {
                _queue = StandIn.platform.createSerialTaskQueue("TransmissionManager");
            }
            _queue.submit(StandIn.task("downloads", new Runnable() {
                @Override
                public void run() {
                    downloadPending();
                }
            }));
        }
    }

    /** Downloads while reachable; each request is tried once a pass, so a failing one can't loop. */
    private void downloadPending() {
        Set<String> tried = new HashSet<String>();
        while (true) {
            String conversationId;
            TxManagerCallbackIntf callbacks;
            synchronized (this) {
                if (!_reachable || _pendingConversations.isEmpty()) {
                    return;
                }
                conversationId = _pendingConversations.iterator().next();
                callbacks = _callbacks;
            }
            TransmissionRequest request = callbacks.getEarliestUnwatchedVideoNeedingDownload(conversationId);
            if (request == null || !tried.add(request.getId())) {
                synchronized (this) {
                    _pendingConversations.remove(conversationId);
                }
                continue;
            }
            Error error = download(request);
            if (error == null) {
                callbacks.reportSuccessfulRequest();
            } else {
                StandIn.log(LogLevel.WARN, FILE, "download", error.getMessage());
                callbacks.reportFailedRequest();
            }
            callbacks.downloadComplete(request.getId(), error);
        }
    }

    private Error download(TransmissionRequest request) {
        String temp = StandIn.platform.createTempFile();
        if (temp == null) {
            return StandIn.error(ErrorCode.UNKNOWN_ERROR, "no temp file for " + request.getUrl());
        }
        HttpProgressIntf progress = new HttpProgressIntf() {
            @Override
            public void dataAvailable(int size) {
            }

            @Override
            public void complete(HttpResponse response) {
            }
        };
        HttpResponse response = StandIn.platform.createHttpConnection(request.getUrl())
                .downloadFile(temp, 0, new HashMap<String, String>(), TIMEOUT_SECONDS, progress);
        int code = response.getHttpCode();
        if (response.getError() != null || code < 200 || code >= 300) {
            new File(temp).delete();
            ErrorCode errorCode = response.getError() != null ? response.getError().getCode() : ErrorCode.NETWORK_ERROR;
            return StandIn.error(errorCode, "download of " + request.getUrl() + " failed with HTTP " + code);
        }
        try {
            Path path = Paths.get(request.getPath());
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.move(Paths.get(temp), path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return StandIn.error(ErrorCode.FILE_NOT_FOUND, "cannot store " + request.getPath() + ": " + e);
        }
        return null;
    }

    @Override
    public void download(TransmissionRequest req, boolean altCDN, DownloadNotifyIntf callback) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void upload(TransmissionRequest req, byte[] audioKey, UploadNotifyIntf callback) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void cancelOperationsForVideo(String videoID) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public TransmissionMeasurement measureTransmissionSpeed() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void setActiveConversationID(String conversationID) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void usePrototypeUploadApi(boolean usePrototypeUploadApi) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
