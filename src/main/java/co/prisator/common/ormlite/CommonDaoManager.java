/*
 * Holds one process-wide set of ORMLite DAOs for the seven model tables, built from the connection
 * source of a DatabaseOpenHelper obtained through OpenHelperManager. The static
 * initialize(Context) must run before getInstance, which throws otherwise. Construction fetches
 * the helper, then creates every DAO with its object cache on. Callers reach DAOs through typed
 * getters or by name via reflection, and can push database work onto one background thread so it
 * runs serially. The helper calls back into this singleton during schema upgrades to use its DAOs
 * and to record the from/to versions.
 */
package co.prisator.common.ormlite;

import android.content.Context;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.ConversationUser;
import co.prisator.common.models.Message;
import co.prisator.common.models.Request;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonDaoManager extends DaoManager {

    private static final Logger Log = LoggerFactory.getLogger(CommonDaoManager.class);


    /**
     * Static, so worker numbering comes from one counter for the whole process.
     */
    private static final ThreadFactory sThreadFactory = new DatabaseThreadFactory();

    private Dao<Conversation, Integer> _conversationDao;
    private Dao<ConversationUser, Integer> _conversationUserDao;
    private Dao<Message, String> _messageDao;
    private Dao<Request, Integer> _requestDao;
    private Dao<User, Integer> _userDao;
    private Dao<Video, String> _videoDao;
    private Dao<VideoType, Integer> _videoTypeDao;

    /**
     * One core thread: queued commands run one after another, never in parallel, in order of due
     * time and, for equal due times, in submission order.
     */
    private final ScheduledThreadPoolExecutor _queue = new ScheduledThreadPoolExecutor(1, sThreadFactory);
    private DatabaseOpenHelper _helper;

    /**
     * Both stay -1 until setUpgradedDb records an upgrade; volatile because the upgrade may be
     * recorded on a different thread from the one that reads them.
     */
    private volatile int _upgradedDbFrom = -1;
    private volatile int _upgradedDbTo = -1;

    /**
     * Private; instances come only from the static initialize(Context). Acquiring the helper
     * registers a reference with OpenHelperManager, which finalize releases.
     */
    private CommonDaoManager(Context context) {
        _helper = OpenHelperManager.getHelper(context, DatabaseOpenHelper.class);
        initialize();
    }

    /**
     * Releases the helper reference only if the constructor obtained one.
     */
    @Override
    public void finalize() throws Throwable {
        if (_helper != null) {
            OpenHelperManager.releaseHelper();
        }
        super.finalize();
    }

    public Dao<Conversation, Integer> getConversationDao() {
        return _conversationDao;
    }

    public Dao<ConversationUser, Integer> getConversationUserDao() {
        return _conversationUserDao;
    }

    public Dao<Message, String> getMessageDao() {
        return _messageDao;
    }

    public Dao<Request, Integer> getRequestDao() {
        return _requestDao;
    }

    public Dao<User, Integer> getUserDao() {
        return _userDao;
    }

    public Dao<Video, String> getVideoDao() {
        return _videoDao;
    }

    public Dao<VideoType, Integer> getVideoTypeDao() {
        return _videoTypeDao;
    }

    /**
     * Called from DatabaseOpenHelper.onUpgrade. The values go both into the crash reports' custom
     * keys and into the fields; an upgrade from 5 to 8 stores 5 and 8.
     */
    public void setUpgradedDb(int from, int to) {
        Crashlytics.setInt("UpgradedDbFrom", from);
        Crashlytics.setInt("UpgradedDbTo", to);
        _upgradedDbFrom = from;
        _upgradedDbTo = to;
    }

    /**
     * Builds the getter name from daoName, so "Video" calls getVideoDao and "ConversationUser"
     * calls getConversationUserDao. The match is case-sensitive, and an unknown name surfaces as a
     * RuntimeException wrapping NoSuchMethodException.
     */
    public Dao<?, Serializable> getDaoByName(String daoName) {
        try {
            return (Dao<?, Serializable>) getClass().getMethod("get" + daoName + "Dao").invoke(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delay is in milliseconds; callers get no handle back to cancel or await the command.
     */
    public void queue(Runnable command, long delay) {
        _queue.schedule(command, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Zero delay: the command runs as soon as the single worker is free.
     */
    public void queue(Runnable command) {
        queue(command, 0);
    }


    /**
     * Runs from the constructor, so every getter returns a non-null DAO once an instance exists. A
     * failure on any DAO aborts construction with a RuntimeException and leaves the singleton
     * unset.
     */
    private void initialize() {
        try {
            ConnectionSource connectionSource = _helper.getConnectionSource();

            _conversationDao = DaoManager.createDao(connectionSource, Conversation.class);
            _conversationUserDao = DaoManager.createDao(connectionSource, ConversationUser.class);
            _messageDao = DaoManager.createDao(connectionSource, Message.class);
            _requestDao = DaoManager.createDao(connectionSource, Request.class);
            _userDao = DaoManager.createDao(connectionSource, User.class);
            _videoDao = DaoManager.createDao(connectionSource, Video.class);
            _videoTypeDao = DaoManager.createDao(connectionSource, VideoType.class);

            // With the object cache on, a query for an id already loaded returns the cached object
            // while it is still referenced, so different callers can receive the same mutable
            // instance.
            _conversationDao.setObjectCache(true);
            _conversationUserDao.setObjectCache(true);
            _messageDao.setObjectCache(true);
            _requestDao.setObjectCache(true);
            _userDao.setObjectCache(true);
            _videoDao.setObjectCache(true);
            _videoTypeDao.setObjectCache(true);
        } catch (SQLException e) {
            Log.error("Failed to intialize ORMLite database helper", e);
            throw new RuntimeException(e);
        }
    }


/* ******************************************************************************** */
/* ******************************************************************************** */
/* ******************************************************************************** */
/* ********************************* Singleton ******************************* */
/* ******************************************************************************** */
/* ******************************************************************************** */
/* ******************************************************************************** */

    private static CommonDaoManager _instance = null;

    /**
     * Only the first call's context is used; later calls do nothing.
     */
    public static synchronized void initialize(Context context) {
        if (_instance == null) {
            _instance = new CommonDaoManager(context);
        }
    }

    /**
     * Synchronized on the class like initialize, so a caller never sees a partly built instance.
     */
    public static synchronized CommonDaoManager getInstance() {
        if (null == _instance) {
            Log.error("Getting the CommonDaoManager before it's been initialized",
                    new Throwable("Getting the CommonDaoManager before it's been initialized"));
            throw new RuntimeException("Getting the CommonDaoManager before it's been initialized");
        }

        return _instance;
    }

}
