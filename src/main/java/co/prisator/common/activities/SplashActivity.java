/*
 * Abstract entry screen that drops duplicate launcher starts and then hands off to the next
 * screen. Subclasses check shortCircuitOnCreate after super.onCreate and implement
 * startHomeActivity. They pass the next intent to finishSplash, which either finishes at once or,
 * for an FBM reply launch, waits for that screen's result and relays it.
 */
package co.prisator.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class SplashActivity extends BaseActionBarActivity {

    private static final Logger Log = LoggerFactory.getLogger(SplashActivity.class);

    private boolean _shortCircuitOnCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        Bundle extras = intent.getExtras();

        Log.debug("onCreate() isTaskRoot: " + isTaskRoot() + " action: " + action + " category: " + intent.getCategories() + " data: " + data + " stream: " + stream + " extras: " + extras + " saved state: " + savedInstanceState);
        Log.debug("onCreate() is in background: " + CommonApplication.getInstance().isInBackground());

        // A launcher start that isn't the task root only duplicates an existing task, so finish it right away.
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(action) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            // finish() doesn't stop onCreate, so this flag lets subclasses skip their own setup
            // after super returns.
            _shortCircuitOnCreate = true;
        }
    }

    public boolean shortCircuitOnCreate() {
        return _shortCircuitOnCreate;
    }

    abstract public void startHomeActivity(String value);

    public void startHomeActivity(){
        this.startHomeActivity(null);
    }

    //
    // FBM
    //

    public void finishSplash(Intent intent)
    {
        // CHECK_SOFT_UPGRADE is added to every handoff intent, whichever branch follows.
        intent.putExtra("CHECK_SOFT_UPGRADE", true);

        // FBM Reply Incoming Launch
        if (FbmReplyManager.getInstance().isFbmReply())
        {
            // Request code 2 keeps the splash alive until the started screen returns, and
            // onActivityResult then relays its result.
            startActivityForResult(intent, 2);
        }
        // Normal launch
        else
        {
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        }
    }

    //
    // Activity Result
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the started activity's result on and finish
        setResult(resultCode, data);
        finish();
    }
}
