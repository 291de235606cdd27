/*
 * Opens the app's SQLite database through ORMLite and takes the schema version from manifest
 * meta-data rather than a constant. On a fresh database it creates the seven model tables. It then
 * copies a user id and shared secret from an older database file, if one exists, into Preferences.
 * On an older version it applies cumulative ALTER TABLE steps through CommonDaoManager's DAOs,
 * records the versions there and resets the stored sync token, so that singleton must already be
 * assigned. Failures in table creation or schema changes are rethrown as RuntimeException;
 * failures reading the older file are only logged.
 */
package co.prisator.common.ormlite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.ConversationUser;
import co.prisator.common.models.Message;
import co.prisator.common.models.Request;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.models.VideoType;
import co.prisator.common.utils.Preferences;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final Logger Log = LoggerFactory.getLogger(DatabaseOpenHelper.class);


    private Context _context;

    public DatabaseOpenHelper(Context context) {
        // getVersionNumber runs before super, so it reads the package through ModelLibrary's
        // context rather than this constructor's. R.raw.ormlite_config supplies the table
        // configuration.
        super(context, "marcopolo.db", null, getVersionNumber(), R.raw.ormlite_config);

        _context = context;
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no version yet, and onUpgrade is not
     * run for that open, so fresh installs skip the ALTER steps below.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        String buildNumber = CommonApplication.getEnvironment().getBuildNumber();
        Log.debug("DB create - build number: " + buildNumber);

        try {
            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, ConversationUser.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Request.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Video.class);
            TableUtils.createTable(connectionSource, VideoType.class);
        } catch (SQLException e) {
            Log.error("Failed to create database open helper", e);
            throw new RuntimeException(e);
        }

        // The older file is looked up among the app's databases through the context saved in the
        // constructor; if it is absent, creation ends with the empty tables.
        File dbFile = _context.getDatabasePath("joya.db");
        if (dbFile.exists()) {
            SQLiteDatabase db = null;
            try {
                // Read-only: the older file is only read here, never changed or deleted.
                db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY);
                // Only the first row is used. A missing table or column throws SQLiteException,
                // which is caught below, so the newly created tables still stand.
                Cursor c = db.rawQuery("SELECT _id, _sharedSecret FROM CurrentUser", new String[0]);
                if (c != null) {
                    if (c.moveToFirst()) {
                        String avk_user_id = c.getString(c.getColumnIndex("_id"));
                        String avk_shared_secret = c.getString(c.getColumnIndex("_sharedSecret"));
                        Log.debug("Got AVK credentials from AVK DB - userID: " + avk_user_id);
                        // Stored under fixed keys in Preferences; the user id is logged, the
                        // secret is not.
                        Preferences preferences = Preferences.getInstance();
                        preferences.setString("AVK_USER_ID", avk_user_id);
                        preferences.setString("AVK_SHARED_SECRET", avk_shared_secret);
                    }
                    c.close();
                }
            } catch (SQLiteException e) {
                Log.warn("Error migrating from old DB", e);
            } finally {
                // Closed on a failed read too.
                if (db != null) {
                    db.close();
                }
            }
        }

    }

    /**
     * Which steps run depends only on oldVersion; newVersion is only logged and recorded. From 5
     * to 8, for instance, the blocks for < 6, < 7 and < 8 run and add _iconDownloadState,
     * _iconUploadState and _hidden to Conversation.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        Log.debug("DB upgrade old: ", oldVersion, " new: ", newVersion);

        // getInstance throws if the singleton is unset, so the upgrade has to be triggered after
        // CommonDaoManager.initialize(Context) has returned, not while its constructor is still
        // running.
        CommonDaoManager.getInstance().setUpgradedDb(oldVersion, newVersion);

        try {

            /*
             * If, for example, we have a database at version 3 and we want to move to version 6,
             * all of these if statements will run:
             */
            if (oldVersion < 2) {
                Log.debug("< 2: adding _deleted to Message");
                // We need to add the delete flag to message
                CommonDaoManager.getInstance().getMessageDao().executeRaw("ALTER TABLE 'Message' ADD COLUMN _deleted BOOLEAN");
            }

            if (oldVersion < 3) {
                Log.debug("< 3: adding _serverNotificationAt, _videoBufferedAt, _userPlayStartAt to Video");
                // We need to add three new columns to Video,
                Dao<Video, String> dao = CommonDaoManager.getInstance().getVideoDao();
                // SQLite's ADD COLUMN takes one column per statement, hence three separate calls.
                dao.executeRaw("ALTER TABLE 'Video' ADD COLUMN _serverNotificationAt INTEGER");
                dao.executeRaw("ALTER TABLE 'Video' ADD COLUMN _videoBufferedAt INTEGER");
                dao.executeRaw("ALTER TABLE 'Video' ADD COLUMN _userPlayStartAt INTEGER");
            }

            if (oldVersion < 4) {
                Log.debug("< 4: adding _mostRecentInviteMessage to Conversation");
                // We need to add _inviteMessage to the Conversation
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _inviteMessage STRING");
            }

            if (oldVersion < 5) {
                Log.debug("< 5: adding _iconID, _title, _group to Conversation");
                // We need to add three new columns to Conversation
                Dao<Conversation, Integer> dao = CommonDaoManager.getInstance().getConversationDao();
                // These steps cannot be repeated: re-adding an existing column fails with an
                // SQLException, which also stops every later step.
                dao.executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _iconID STRING");
                dao.executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _title STRING");
                dao.executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _group BOOLEAN");
            }

            if (oldVersion < 6) {
                Log.debug("< 6: adding _iconDownloadState to Conversation");
                // We need to add _iconDownloadState to the Conversation
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _iconDownloadState STRING");
            }

            if (oldVersion < 7) {
                Log.debug("< 7: adding _iconUploadState to Conversation");
                // We need to add _iconUploadState to the Conversation
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _iconUploadState STRING");
            }

            if (oldVersion < 8) {
                Log.debug("< 8: adding _hidden to Conversation");
                // We need to add _hidden to the Conversation
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _hidden BOOLEAN");
            }

            // Clear out the sync token every time we upgrade.
            Preferences.getInstance().setString("SYNC_TOKEN", "");
        } catch (SQLException e) {
            // A failed step skips the remaining steps and the sync-token reset, and the
            // RuntimeException propagates out of the call that opened the database.
            Log.error("Failed to update tables!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the value under the meta-data key dbVersionCode in the application's manifest entry; a
     * value of 8 yields version 8. A missing key ends in a RuntimeException with no message, and a
     * non-numeric value ends in NumberFormatException from parseInt.
     */
    private static int getVersionNumber() {

        int versionNumber = -1;
        // Static and evaluated before the helper stores its own context, so ModelLibrary must
        // already hold a context.
        ModelLibrary ml = ModelLibrary.getInstance();
        Context context = ml.getContext();

        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            // Each null along the chain falls through to a null versionString instead of causing a
            // NullPointerException.
            ApplicationInfo applicationInfo = pm == null ? null :
                    pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            Bundle metaData = applicationInfo == null ? null : applicationInfo.metaData;
            Object value = metaData == null ? null : metaData.get("dbVersionCode");
            String versionString = value == null ? null : value.toString();
            if (versionString == null) {
                throw new RuntimeException();
            }

            // metaData.get returns the boxed value, so an integer entry arrives as Integer 8 and
            // is parsed back from "8".
            versionNumber = Integer.parseInt(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("Failed to get version number", e);
            throw new RuntimeException(e);
        }

        return versionNumber;
    }
}
