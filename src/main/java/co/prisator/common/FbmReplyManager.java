/*
 * Keeps the launch intent of a messenger reply in a process-wide singleton, so other code can
 * check whether the current launch is a reply and fetch its intent later.
 */
package co.prisator.common;

import android.content.Intent;

import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to cache and manage FBM reply intent state.
 */

public class FbmReplyManager {
    private static final Logger Log = LoggerFactory.getLogger(FbmReplyManager.class);

    private static FbmReplyManager _instance;

    private Intent _fbmReplyIntent;

    public boolean isFbmReply() {
        return _fbmReplyIntent != null;
    }

    public Intent getFbmReplyIntent () {
        return _fbmReplyIntent;
    }

    public void setFbmReplyIntent(Intent intent) {
        _fbmReplyIntent = intent;
    }

    public void clearFbmReply() {
        _fbmReplyIntent = null;
    }

    /**
     * Stores the intent only when it carries messenger thread params with a non-null thread token;
     * a null intent, or one without a token, clears any stored reply.
     */
    public void updateFbmReply(Intent intent) {
        boolean newFbmReply = false;

        if (intent != null) {
            MessengerThreadParams threadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            if (threadParams != null && threadParams.threadToken != null) {
                newFbmReply = true;
            }
        }

        if (newFbmReply) {
            setFbmReplyIntent(intent);
        } else {
            clearFbmReply();
        }
    }

    /**
     * Creates the single instance on first use; synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized FbmReplyManager getInstance() {
        if (_instance == null) {
            _instance = new FbmReplyManager();
        }
        return _instance;
    }
}
