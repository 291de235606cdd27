/*
 * Holds the app-wide singleton that, on initialize, starts a fresh session ID, makes sure a
 * persistent device ID exists, opens the DAO layer and restores the current user from the stored
 * phone number. It then identifies that user to analytics and routes INFO-and-above log events to
 * Crashlytics and Logentries through the logback ROOT logger. The static initialize methods create
 * the instance once. A forced call reruns the same setup on that instance and replaces the log
 * appenders attached by the earlier run.
 */
package co.prisator.common;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;

import co.prisator.common.logging.Analytics;
import co.prisator.common.logging.CrashlyticsAppender;
import co.prisator.common.logging.IdAppendingLayout;
import co.prisator.common.logging.LogentriesAppender;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.utils.AnalyticsUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.XIDUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ModelLibrary sets up the session, the current user, analytics, Crashlytics and remote logging.
 */
public class ModelLibrary {

  private static final Logger Log = LoggerFactory.getLogger(ModelLibrary.class);

  /**
   * Set by the first static initialize call and never replaced; the class-synchronized static
   * methods are the only path to it, so getInstance throws until then.
   */
  private static ModelLibrary _instance = null;
  private Context _context;

  /**
   * Regenerated on every initialize, forced ones included; volatile so readers on other threads
   * see the new ID.
   */
  private volatile String _sessionID;

  private volatile ModelBroadcastManager _modelBroadcastManager;

  /** The appenders the last initialize attached to ROOT, which a forced one replaces. */
  private CrashlyticsAppender _crashlyticsAppender;
  private LogentriesAppender _logentriesAppender;

  public Context getContext() {
    return _context;
  }

  public ModelBroadcastManager getModelBroadcastManager() {
    return _modelBroadcastManager;
  }

  public String getSessionID() {
    return _sessionID;
  }

  private ModelLibrary(Context context) {
    _context = context;
  }

  /**
   * Environment from the latest initialize; the setup methods read isUnitTest, the build number
   * and the Logentries token from it.
   */
  private volatile Environment _appConfig;
  /**
   * Order matters: createSessionAndUser sets the current user and may store SERVER_USER_ID, and
   * setupAnalytics and setupCrashlytics then read both. Analytics is set up before Crashlytics
   * registers it as its listener. The entity counts are logged after CommonDaoManager.initialize
   * has run inside createSessionAndUser.
   */
  private synchronized void initialize(Environment appConfig) {

    _appConfig = appConfig;

    _modelBroadcastManager = ModelBroadcastManager.getInstance(_context);

    createSessionAndUser();

    Log.info("Found {} conversations", Conversation.getCount());
    Log.info("Found {} users", User.getCount());
    Log.info("Found {} videos", Video.getCount());
    Log.info("Found {} messages", Message.getCount());

    setupAnalytics();

    setupCrashlytics();

    setupLogentries();
  }

  /**
   * Needs _instance already assigned, because the log line reads the session ID through it; the
   * static initialize assigns it before calling in.
   */
  private void createSessionAndUser() {
    // setup a new SessionID afresh at the beginning of this session.
    _sessionID = XIDUtils.createXID();

    // create a new device ID if not already present
    Preferences p = Preferences.getInstance();
    // Read before the user lookup below, so on a run that backfills SERVER_USER_ID the New-Session
    // line still logs null.
    String userId = p.getString("SERVER_USER_ID");
    String deviceId = p.getString("DEVICE_ID");

    // DEVICE_ID is generated once and persisted, so it survives across sessions while the session
    // ID does not.
    if (deviceId == null) {
      deviceId = XIDUtils.createXID();
      p.setString("DEVICE_ID", deviceId);
      Log.debug("First app install. Creating new deviceID " + deviceId);
    }

    Log.info("New-Session: Session created with UserID {} DeviceID {} SessionID {} ", userId, deviceId, _instance._sessionID);

    Log.debug("ModelLibrary.initialize initting CommonDaoManager");
    CommonDaoManager.initialize(_context);

    // if we had a user, let's build our in memory model
    String phone = p.getString("PHONE_NUMBER");
    // With no stored phone number no current user is set, so Crashlytics gets no user fields and
    // analytics uses the device ID unless a server user ID is stored.
    if (phone != null) {
      User user = User.getOrCreateByPhone(phone);
      User.setCurrentUser(user);
      // Backfills the stored server ID only when none is stored yet and the local user has one; an
      // existing stored ID is never overwritten here.
      if (userId == null && user.getServerUserID() != null) {
        p.setString("SERVER_USER_ID", user.getServerUserID());
      }
    }
  }

  private void setupAnalytics() {
    Log.debug("Initializing analytics");

    CommonApplication.getInstance().initializeAnalytics();

    Analytics a = Analytics.getInstance();


    // In unit tests analytics is disabled and nothing is identified or registered.
    if (_appConfig.isUnitTest) {
      a.disable();
    } else {

      String userId = Preferences.getInstance().getString("SERVER_USER_ID");
      String deviceId = Preferences.getInstance().getString("DEVICE_ID");
      // The analytics identity is the server user ID when one is stored, otherwise the device ID,
      // with Registered set to match. For example, a fresh install with no SERVER_USER_ID is
      // identified by its DEVICE_ID with Registered "false".
      if (userId != null) {
        // Registered user
        a.getTracker().identify(userId);
        a.getTracker().identifyTrait("UserID", userId);
        a.getTracker().identifyTrait("Registered", Boolean.TRUE.toString());
        a.getTracker().registerSuperProperty("UserID", userId);
        a.getTracker().registerSuperProperty("Registered", Boolean.TRUE.toString());
      } else {
        // Unregistered
        a.getTracker().identify(deviceId);
        a.getTracker().identifyTrait("UserID", deviceId);
        a.getTracker().identifyTrait("Registered", Boolean.FALSE.toString());
        a.getTracker().registerSuperProperty("UserID", deviceId);
        a.getTracker().registerSuperProperty("Registered", Boolean.FALSE.toString());
      }

      // $created, BuildInitial and SignupVersion go through the Once variants, while SessionID and
      // BuildCurrent use the plain calls on every initialize.
      a.getTracker().identifyTraitOnce("$created", AnalyticsUtils.dateString(new Date()));

      a.getTracker().identifyTrait("SessionID", _sessionID);
      a.getTracker().registerSuperProperty("SessionID", _sessionID);

      String build = CommonApplication.getEnvironment().getBuildNumber();
      // A null build number skips all four build properties; the version name below is passed on
      // without a null check.
      if (build != null) {
        a.getTracker().identifyTraitOnce("BuildInitial", build);
        a.getTracker().identifyTrait("BuildCurrent", build);
        a.getTracker().registerSuperPropertyOnce("BuildInitial", build);
        a.getTracker().registerSuperProperty("BuildCurrent", build);
      }

      String version = CommonApplication.getEnvironment().getVersionName();
      a.getTracker().identifyTraitOnce("SignupVersion", version);
      a.getTracker().registerSuperPropertyOnce("SignupVersion", version);

      Analytics.getInstance().checkForCleanShutdown();
    }
  }

  private void setupCrashlytics() {
    // Installing Crashlytics and routing INFO and above logs to it
    if (!_appConfig.isUnitTest) {
      Log.debug("Initializing Crashlytics");
      Fabric.with(_context, new Crashlytics(), new CrashlyticsNdk());

      User currentUser = User.currentUser();
      // User details are attached only when createSessionAndUser restored a current user.
      if (currentUser != null) {
        Crashlytics.setUserName(currentUser.getFullName());
        Crashlytics.setUserIdentifier(currentUser.getServerUserID());
        Crashlytics.setUserEmail(Preferences.getInstance().getString("EMAIL"));
        Crashlytics.setString("Phone", currentUser.getPhone());
      }

      Crashlytics.setBool("DevBuild", _appConfig.isDebuggable());
      Crashlytics.setString("BuildNumber", _appConfig.getBuildNumber());

      Crashlytics.getInstance().setListener(Analytics.getInstance());

      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

      PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setContext(loggerContext);
      encoder.setPattern("%date{yyyy-MM-dd'T'HH:mm:ssZ} %-5level %logger{15} - %msg [%.20thread]%n");
      encoder.start();

      // Events below INFO are dropped by this filter before they reach Crashlytics.
      ThresholdFilter infoFilter = new ThresholdFilter();
      infoFilter.setLevel(Level.INFO.toString());
      infoFilter.start();

      CrashlyticsAppender crashlyticsAppender = new CrashlyticsAppender();
      crashlyticsAppender.setContext(loggerContext);
      crashlyticsAppender.setEncoder(encoder);
      crashlyticsAppender.addFilter(infoFilter);
      crashlyticsAppender.start();

      // Attaching to ROOT makes every logger's events reach this appender, subject to the INFO
      // filter. It takes the place of the one an earlier initialize attached.
      ch.qos.logback.classic.Logger logger = loggerContext.getLogger("ROOT");
      // Without detaching and stopping the previous appender, a forced initialize would leave two
      // on ROOT and every event would be sent twice.
      if (_crashlyticsAppender != null) {
        logger.detachAppender(_crashlyticsAppender);
        _crashlyticsAppender.stop();
      }
      _crashlyticsAppender = crashlyticsAppender;
      logger.addAppender(crashlyticsAppender);
    }
  }

  /**
   * Unlike the Crashlytics setup, this also runs in unit tests. It sends INFO-and-above events
   * over SSL with the token from the environment.
   */
  private void setupLogentries() {
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

    ThresholdFilter thresholdFilter = new ThresholdFilter();
    thresholdFilter.setLevel(Level.INFO.toString());
    thresholdFilter.start();

    IdAppendingLayout layout = new IdAppendingLayout();
    layout.setContext(loggerContext);
    // Same fields as the Crashlytics pattern but with no trailing %n.
    layout.setPattern("%date{yyyy-MM-dd'T'HH:mm:ssZ} %-5level %logger{15} - %msg [%.20thread]");
    layout.start();

    LogentriesAppender appender = new LogentriesAppender();
    appender.setFacility("USER");
    appender.setSsl(true);
    appender.setContext(loggerContext);
    appender.setLayout(layout);
    appender.addFilter(thresholdFilter);
    appender.setToken(_appConfig.getLogentriesToken());
    appender.start();

    // It takes the place of the one an earlier initialize attached, which is stopped.
    ch.qos.logback.classic.Logger logger = loggerContext.getLogger("ROOT");
    if (_logentriesAppender != null) {
      logger.detachAppender(_logentriesAppender);
      _logentriesAppender.stop();
    }
    _logentriesAppender = appender;
    logger.addAppender(appender);
  }

  /**
   * Initialize the ModelLibrary if it hasn't been initialized yet,
   * or initialize it again when forceInitialization is set.
   */
  public static synchronized void initialize(Context context, Environment environment, boolean forceInitialization) {
    // The first call builds the instance with this context. Later calls ignore both arguments
    // unless forced, and a forced call keeps the original context and only applies the new
    // environment.
    if (_instance == null) {
      _instance = new ModelLibrary(context);
      _instance.initialize(environment);
    } else if (forceInitialization) {
      _instance.initialize(environment);
    }
  }

  /**
   * Version setting forceInitialization to false
   */
  public static synchronized void initialize(Context context, Environment environment) {
    initialize(context, environment, false);
  }

  /**
   * Get the ModelLibrary singleton instance after it's been initialized
   */
  public static synchronized ModelLibrary getInstance() {
    // Throws rather than returning null, and first logs the error with a stack trace so the early
    // caller can be found.
    if (_instance != null) {
      return _instance;
    } else {
      String errorMessage = "Getting the ModelLibrary instance before it's been initialized";
      Log.error(errorMessage, new Throwable(errorMessage));
      throw new RuntimeException(errorMessage);
    }
  }
}
