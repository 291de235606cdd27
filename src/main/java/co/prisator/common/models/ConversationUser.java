/*
 * Database row linking one Conversation to one User, stored through ORMLite, with static helpers
 * that read and change membership. Lookups query the link table directly. The user and
 * conversation lists use the link table as an IN subquery on the User or Conversation table.
 * Methods that use the DAOs catch and log SQLException, so callers see null, zero or no effect
 * instead of an exception. getOrCreate serializes creation, and the linked objects are reloaded
 * lazily on first access.
 */
package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationUser extends BaseDaoEnabled<ConversationUser, Integer> {

    private static final Logger Log = LoggerFactory.getLogger(ConversationUser.class);

    /**
     * These names must match the columns ORMLite derives from the fields. The generated id keeps
     * its field name, and each foreign field gets "_id" appended, giving "_conversation_id" and
     * "_user_id".
     */
    final static String COLUMN_ID              = "_id";
    final static String COLUMN_USER_ID         = "_user_id";
    final static String COLUMN_CONVERSATION_ID = "_conversation_id";

    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * ORMLite fills a foreign field with an object holding only its id, which is why the getters
     * below reload it before use.
     */
    @DatabaseField(foreign = true)
    private volatile Conversation _conversation = null;
    private boolean _conversationCached;
    @DatabaseField(foreign = true)
    private volatile User _user = null;
    private boolean _userCached;

    /**
     * No-argument constructor that ORMLite needs to build instances when reading rows.
     */
    private ConversationUser() {}

    private ConversationUser(Conversation conversation, User user) {
        _conversation = conversation;
        _user = user;
    }

    int getID() {
        return _id;
    }

    /**
     * QUERY always reloads the conversation by its id. Any other ModelGet value reloads only on
     * the first call and then returns the cached object. A null link is returned unchanged.
     */
    synchronized Conversation getConversation(ModelGet modelGet) {
        if (_conversation != null) {
            if (modelGet == ModelGet.QUERY || !_conversationCached) {
                _conversation = Conversation.get(_conversation.getID());
                _conversationCached = true;
            }
        }
        return _conversation;
    }

    /**
     * Same lazy reload as getConversation, using the user's id and its own cached flag.
     */
    synchronized User getUser(ModelGet modelGet) {
        if (_user != null) {
            if (modelGet == ModelGet.QUERY || !_userCached) {
                _user = User.get(_user.getID());
                _userCached = true;
            }
        }
        return _user;
    }

    /**
     * Returns the number of rows changed, or 0 when the update throws; the exception is logged.
     */
    @Override
    public int update() {
        int rows = 0;
        try {
            rows = super.update();
        } catch (SQLException sqle) {
            Log.error("Failed to update conversation user", sqle);
        }
        return rows;
    }

    /**
     * Hands update to CommonDaoManager's queue; the caller gets neither the row count nor any
     * failure.
     */
    void updateAsynchronous() {
        CommonDaoManager.getInstance().queue(new Runnable() {

            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public int delete() {
        int rows = 0;
        try {
            rows = super.delete();
        } catch (SQLException sqle) {
            Log.error("Failed to delete", sqle);
        }
        return rows;
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    static ConversationUser get(int id) {
        ConversationUser conversationUser = null;
        try {
            Dao<ConversationUser, Integer> conversationUserDao = CommonDaoManager.getInstance().getConversationUserDao();
            conversationUser = conversationUserDao.queryForId(id);
        } catch (SQLException sqle) {
            Log.error("Failed to get conversation user", sqle);
        }
        return conversationUser;
    }

    /**
     * Matches both ids with AND and returns only the first row. Returns null when nothing matches
     * or the query fails.
     */
    static ConversationUser get(Conversation conversation, User user) {
        ConversationUser conversationUser = null;
        try {
            Dao<ConversationUser, Integer> conversationUserDao = CommonDaoManager.getInstance().getConversationUserDao();
            QueryBuilder<ConversationUser, Integer> queryBuilder = conversationUserDao.queryBuilder();
            Where<ConversationUser, Integer> where = queryBuilder.where();
            where.and(where.eq(COLUMN_CONVERSATION_ID, conversation.getID()), where.eq(COLUMN_USER_ID, user.getID()));
            conversationUser = queryBuilder.queryForFirst();
        } catch (SQLException sqle) {
            Log.error("Failed to get conversation user", sqle);
        }
        return conversationUser;
    }

    /**
     * Synchronized on the class so two getOrCreate calls in this process cannot both miss the row
     * and insert a duplicate. create is only reached from here.
     */
    static synchronized ConversationUser getOrCreate(Conversation conversation, User user) {
        ConversationUser conversationUser = get(conversation, user);
        if (conversationUser == null) {
            conversationUser = create(conversation, user);
        }
        return conversationUser;
    }

    /**
     * The result leaves out the signed-in user, because the builder excludes User.currentUser();
     * for example, members A and B with A signed in gives [B]. Returns null if the builder could
     * not be made or the query fails.
     */
    static List<User> getUsers(Conversation conversation) {
        List<User> users = null;
        QueryBuilder<User, Integer> queryBuilder = createUsersQueryBuilder(conversation);
        if (queryBuilder != null) {
            try {
                users = queryBuilder.query();
            } catch (SQLException sqle) {
                Log.error("Failed to get users of conversation", sqle);
            }
        }
        return users;
    }

    static List<Conversation> getConversations(User user) {
        List<Conversation> conversations = null;
        QueryBuilder<Conversation, Integer> queryBuilder = createConversationsQueryBuilder(user);
        if (queryBuilder != null) {
            try {
                conversations = queryBuilder.query();
            } catch (SQLException sqle) {
                Log.error("Failed to get conversations for user", sqle);
            }
        }
        return conversations;
    }

    /**
     * Uses the same builder as getUsers, so it also excludes the current user; with members A and
     * B and A signed in, the count is 1. Returns 0 on failure.
     */
    static long getUserCount(Conversation conversation) {
        long count = 0;
        QueryBuilder<User, Integer> queryBuilder = createUsersQueryBuilder(conversation);
        if (queryBuilder != null) {
            try {
                count = queryBuilder.countOf();
            } catch (SQLException sqle) {
                Log.error("Failed to get count of users for conversation", sqle);
            }
        }
        return count;
    }

    /**
     * Counts every conversation the user belongs to, with no exclusion. Returns 0 on failure.
     */
    static long getConversationCount(User user) {
        long count = 0;
        QueryBuilder<Conversation, Integer> queryBuilder = createConversationsQueryBuilder(user);
        if (queryBuilder != null) {
            try {
                count = queryBuilder.countOf();
            } catch (SQLException sqle) {
                Log.error("Failed to get count of conversations for user", sqle);
            }
        }
        return count;
    }

    static void addUser(Conversation conversation, User user) {
        getOrCreate(conversation, user);
    }

    /**
     * Does nothing if the pair is not linked. If duplicate rows exist, only the first one found is
     * deleted.
     */
    static void removeUser(final Conversation conversation, final User user) {
        ConversationUser conversationUser = get(conversation, user);
        if (conversationUser != null) {
            conversationUser.delete();
        }
    }

    /**
     * Deletes every link row of the conversation in one statement, including the current user's
     * row.
     */
    static void clearUsers(final Conversation conversation) {
        try {
            Dao<ConversationUser, Integer> conversationUserDao = CommonDaoManager.getInstance().getConversationUserDao();
            DeleteBuilder<ConversationUser, Integer> deleteBuilder = conversationUserDao.deleteBuilder();
            deleteBuilder.where().eq(COLUMN_CONVERSATION_ID, conversation.getID());
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.error("Failed to remove users from a conversation", sqle);
        }
    }

    /**
     * The DAO must be set before create, because BaseDaoEnabled needs it to insert. The object is
     * then read back by its generated id, and that copy is returned. Returns null if the insert or
     * the read fails.
     */
    private static ConversationUser create(Conversation conversation, User user) {
        ConversationUser conversationUser = new ConversationUser(conversation, user);
        try {
            Dao<ConversationUser, Integer> conversationUserDao = CommonDaoManager.getInstance().getConversationUserDao();
            conversationUser.setDao(conversationUserDao);
            conversationUser.create();
            conversationUser = get(conversationUser.getID());
        } catch (SQLException sqle) {
            Log.error("Failed to create conversation user", sqle);
            conversationUser = null;
        }
        return conversationUser;
    }

    /**
     * The inner query selects the user ids linked to the conversation, minus the current user when
     * one is signed in. The outer query picks the User rows whose _id is in that set. Returns null
     * if building fails.
     */
    private static QueryBuilder<User, Integer> createUsersQueryBuilder(Conversation conversation) {
        QueryBuilder<User, Integer> usersQueryBuilder = null;
        try {
            QueryBuilder<ConversationUser, Integer> conversationUserQueryBuilder = CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            Where<ConversationUser, Integer> conversationUserWhere = conversationUserQueryBuilder.where();
            conversationUserWhere.eq(COLUMN_CONVERSATION_ID, conversation.getID());
            User user = User.currentUser();
            if (user != null) {
                conversationUserWhere.and().ne(COLUMN_USER_ID, user.getID());
            }
            conversationUserQueryBuilder.selectColumns(COLUMN_USER_ID);
            usersQueryBuilder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            Where<User, Integer> userWhere = usersQueryBuilder.where();
            userWhere.in("_id", conversationUserQueryBuilder);
        } catch (SQLException sqle) {
            Log.error("Failed to get user count for conversation", sqle);
            usersQueryBuilder = null;
        }
        return usersQueryBuilder;
    }

    /**
     * Same subquery pattern as the users builder: it collects the conversation ids linked to the
     * user, then selects the Conversation rows whose _id is among them, with no exclusion. Returns
     * null on failure.
     */
    private static QueryBuilder<Conversation, Integer> createConversationsQueryBuilder(User user) {
        QueryBuilder<Conversation, Integer> conversationQueryBuilder = null;
        try {
            QueryBuilder<ConversationUser, Integer> conversationUserQueryBuilder = CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            Where<ConversationUser, Integer> conversationUserWhere = conversationUserQueryBuilder.where();
            conversationUserWhere.eq(COLUMN_USER_ID, user.getID());
            conversationUserQueryBuilder.selectColumns(COLUMN_CONVERSATION_ID);
            conversationQueryBuilder = CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            Where<Conversation, Integer> conversationWhere = conversationQueryBuilder.where();
            conversationWhere.in("_id", conversationUserQueryBuilder);
        } catch (SQLException sqle) {
            Log.error("Failed to get conversation count for user", sqle);
            conversationQueryBuilder = null;
        }
        return conversationQueryBuilder;
    }
}
