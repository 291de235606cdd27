/*
 * Shows either a one-time welcome screen or a plain splash layout while a background task
 * initialises the application, analytics, push registration and cameras, and then opens the home
 * activity. The hand-off goes through continueWhenReady and needs two calls: one from the end of
 * the background task, and one from either the user's tap on the get-started button (welcome path)
 * or onCreate itself (splash path). Push receivers are registered in onResume and from
 * initPushwoosh, and they are released in onPause and onDestroy. Intents arriving at start or via
 * onNewIntent pass through checkMessage, which strips one push event extra from the activity's
 * current intent.
 */
package co.prisator.fliplip.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;
import co.prisator.common.activities.SplashActivity;
import co.prisator.common.logging.Analytics;
import co.prisator.common.tasks.SimpleAsyncTask;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.fliplip.R;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.DeviceRegistrar;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.NetworkUtils;
import com.arellomobile.android.push.utils.PreferenceUtils;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLSplashActivity extends SplashActivity {

  static final Logger Log = LoggerFactory.getLogger(FLSplashActivity.class);

  /**
   * True when onCreate chose the welcome layout; it is forwarded to the home activity as the
   * RESUME_FROM_WELCOME extra.
   */
  private boolean _showingWelcome;
  /**
   * Latch for continueWhenReady: the first call sets it, so that only a later call starts the home
   * activity.
   */
  private boolean _readyToContinue;

  /**
   * Receives the push library's registration broadcasts, registered under the package-prefixed
   * REGISTER_BROAD_CAST_ACTION in registerReceivers, and hands each intent to checkMessage.
   */
  BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {

    @Override
    public void onRegisterActionReceive(Context context, Intent intent) {
      checkMessage(intent);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the base class says onCreate should stop here, no layout, background task or push setup
    // runs, so continueWhenReady is never called on this instance.
    if (shortCircuitOnCreate()) {
      return;
    }

    hideActionBar();

    // Only the get-started click sets this flag, so the welcome layout returns on every launch
    // until the user has tapped that button once.
    boolean welcomeVideoPlayed = Preferences.getInstance().getBoolean("WELCOME_VIDEO_PLAYED");
    if (!welcomeVideoPlayed) {
      setContentView(R.layout.fl_activity_welcome);
      _showingWelcome = true;

      final View button = findViewById(R.id.fl_activity_welcome_get_started);
      final float buttonWideHeight = getResources().getDimension(R.dimen.welcome_button_height);
      // The button starts at y equal to the dimension value, and the delayed animation moves it to
      // the root's bottom edge minus that same value; e.g. a root of 1920 px and a dimension of
      // 160 px give a target y of 1760.
      button.setY(buttonWideHeight);

      // The 100 ms delay gives layout time to measure the root; an unmeasured view reports a
      // measured height of 0, which would send the button to a negative y.
      ActivityUtils.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          final View root = findViewById(R.id.fl_activity_welcome_root);
          button.animate()
              .setDuration(750L)
              .setInterpolator(new AccelerateDecelerateInterpolator())
              .y(root.getMeasuredHeight() - buttonWideHeight).start();
        }
      }, 100L);

      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          button.setBackgroundColor(getResources().getColor(R.color.welcome_bg_disabled));

          // One click only: a second one would open home before start-up has finished.
          button.setEnabled(false);
          findViewById(R.id.welcome_progress).setVisibility(View.VISIBLE);

          // The flag is stored before continuing, so the next launch takes the plain splash path.
          Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
          // If the background task has already finished, this call opens home; otherwise it only
          // sets the latch, and onPostExecute opens home later.
          continueWhenReady();
        }
      });
    } else {
      setContentView(R.layout.fl_activity_splash);
      // This is the first of the two calls on the splash path; the background task's onPostExecute
      // makes the second, which opens home.
      continueWhenReady();
    }

    new SimpleAsyncTask() {

      @Override
      public void doInBackground() {
        try {
          // A short pause before the initialisation work; any throwable, including an interrupt,
          // is swallowed and only cuts the pause short.
          Thread.sleep(200L);
        } catch (final Throwable th) {
        }

        CommonApplication.getInstance().initialize();

        Analytics.getInstance().appOpen(FbmReplyManager.getInstance().isFbmReply());

        Intent i = getIntent();
        FbmReplyManager.getInstance().updateFbmReply(i);

        // This runs on the background thread, so receivers get registered here as well as in
        // onResume. If onPause came first, onDestroy releases them.
        FLSplashActivity.this.initPushwoosh();

        // Camera setup runs here, off the UI thread, and is skipped when CameraManager already
        // reports itself initialised.
        if (!CameraManager.getInstance().isInitted()) {
          CameraManager.getInstance().initCameras();
        }
      }

      @Override
      public void onPostExecute(Void result) {
        // The activity may have finished while the task was running; returning here keeps a
        // destroyed activity from starting home.
        if (isActivityDestroyed()) {
          return;
        }

        // Completes the latch: on the splash path this is the second call and opens home, and on
        // the welcome path it opens home only if the button was already tapped.
        continueWhenReady();

        Log.info("*** init done");
      }
    }.execute();
  }

  //Pushwoosh
  final void initPushwoosh() {

    //register receivers for push notifications
    registerReceivers();

    // SSL is switched on in the push library before the manager is obtained and before any request
    // is sent.
    NetworkUtils.useSSL = true;
    PushManager pushManager = PushManager.getInstance(this);

    try {
      // The device check, the app-open report and the conditional token registration share one try
      // block, so an exception in any of them skips the rest of the block; execution then
      // continues with the token lookup below.
      pushManager.registrar.checkDevice(this);

      PushManager.sendAppOpen(this);

      // skip registration when the activity was started by a push message
      if (!getIntent().hasExtra("PUSH_RECEIVE_EVENT")) {
        String token = GCMRegistrar.getRegistrationId(pushManager.context);
        if (token != null && !token.equals("")) {
          // The force-register flag is read from the library's preferences before it is cleared on
          // the next line, so a pending forced registration is acted on at most once.
          boolean registerPending = getSharedPreferences("com.pushwoosh.pushnotifications",
                  MODE_PRIVATE).getBoolean("pw_forceregister", false);
          PreferenceUtils.setForceRegister(this, false);
          // A registration is sent with the token when the stored pw_forceregister flag is set, or
          // otherwise when PushManager.isRegistrationNeeded(this) is true.
          if (registerPending) {
            pushManager.registerToken(token);
          }
          else if (PushManager.isRegistrationNeeded(this)) {
            pushManager.registerToken(token);
          }
        }
      }
    } catch (Exception e) {
      // ignored
    }

    // no token yet
    String gcmToken = GCMRegistrar.getRegistrationId(pushManager.context);
    // An empty token takes the first branch. A non-empty token is passed on to
    // DeviceRegistrar.registerWithServer.
    if (gcmToken.equals("")) {
      // Registration failures are printed and otherwise ignored, so the message check below still
      // runs.
      try {
        pushManager.registrar.register(pushManager.context);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      DeviceRegistrar.registerWithServer(pushManager.context, gcmToken);
    }

    //passing push messages
    checkMessage(getIntent());
  }


  /**
   * Two-call latch: the first call only sets _readyToContinue, and any later call starts home. On
   * the splash path, the onCreate call sets the flag and the onPostExecute call opens home; on the
   * welcome path, whichever comes second of the button tap and onPostExecute opens home.
   */
  final void continueWhenReady() {
    if (_readyToContinue) {
      startHomeActivity();
      // Passing zero for both animations removes the transition from splash to home.
      overridePendingTransition(0, 0);
    }
    _readyToContinue = true;
  }

  @Override
  public void startHomeActivity(String action) {
    Log.debug("initialize - starting home activity");
    Intent i = new Intent(this, getFlow().getHomeActivity());
    // These extras let the home activity tell that it was started from here, and whether the
    // welcome screen was shown.
    i.putExtra("RESUME_FROM_SPLASH", true);
    i.putExtra("RESUME_FROM_WELCOME", _showingWelcome);
    i.setAction(action);
    finishSplash(i);
  }

  public void registerReceivers() {
    // Push messages arrive on the package-prefixed action, and the permission argument limits
    // senders to holders of the package's C2D_MESSAGE permission.
    IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

    registerReceiver(mReceiver, intentFilter, getPackageName() + "." + "permission.C2D_MESSAGE",
            null);

    registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName()
            + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
  }

  public void unregisterReceivers() {
    //Unregister receivers on pause and destroy
    try {
      // Each unregister call has its own try because unregistering a receiver that is not
      // registered throws; onPause and onDestroy both call this method, so either receiver may
      // already be gone.
      unregisterReceiver(mReceiver);
    } catch (Exception e) {
      // pass.
    }

    try {
      unregisterReceiver(mBroadcastReceiver);
    } catch (Exception e) {
      //pass through
    }
  }

  private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
    @Override
    protected void onMessageReceive(Intent intent) {
      // Reads the JSON payload extra from each push broadcast received while registered and passes
      // it to showMessage.
      showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    registerReceivers();
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterReceivers();
  }

  @Override
  protected void onDestroy() {
    unregisterReceivers();
    super.onDestroy();
  }

  /** app opens are not logged here */
  @Override
  public void logAppOpenImpl() {
  }

  /**
   * Only the first matching event extra, in the listed priority order, is reported.
   * resetIntentValues then removes one extra from the activity's current intent, which is not
   * necessarily the intent passed in here.
   */
  final void checkMessage(Intent intent) {
    if (null == intent) {
      return;
    }

    if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
      showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
    }
    else if (intent.hasExtra("REGISTER_EVENT")) {
      showMessage("register");
    }
    else if (intent.hasExtra("UNREGISTER_EVENT")) {
      showMessage("unregister");
    }
    else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
      showMessage("register error");
    }
    else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
      showMessage("unregister error");
    }

    resetIntentValues();
  }

  /**
   * Uses the same priority order as checkMessage and removes at most one event extra, so an intent
   * that carries several of them needs several passes.
   */
  private void resetIntentValues() {
    Intent intent = getIntent();

    if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
      intent.removeExtra("PUSH_RECEIVE_EVENT");
    }
    else if (intent.hasExtra("REGISTER_EVENT")) {
      intent.removeExtra("REGISTER_EVENT");
    }
    else if (intent.hasExtra("UNREGISTER_EVENT")) {
      intent.removeExtra("UNREGISTER_EVENT");
    }
    else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
      intent.removeExtra("REGISTER_ERROR_EVENT");
    }
    else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
      intent.removeExtra("UNREGISTER_ERROR_EVENT");
    }

    setIntent(intent);
  }

  // messages are not displayed
  final void showMessage(String message) {
  }

  //passing data to the application
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // The activity's intent is replaced before checkMessage runs, so resetIntentValues, which
    // reads getIntent, clears extras from this new intent.
    setIntent(intent);
    checkMessage(intent);
  }
}
