/*
 * Keeps local person records in ORMLite and merges data from two sources into them: device contact
 * data (phone type, raw and contact ids, names) and server JSON (server user id, phone, names,
 * registration flag). Phone number is the join key: getOrCreateByPhone finds or inserts a row, and
 * the two createOrUpdateByPhone overloads then apply the merge rules for their source. The getAll
 * variants always leave out the row carrying POLO_USER_SERVER_ID; some of them also leave out the
 * current user's phone or filter on registration. updateUnregisteredContacts sends unregistered
 * users to the server search endpoint in batches and marks the users it returns as registered. The
 * current user is held in a static field shared by the whole process and read by isCurrentUser and
 * getAll.
 */
package co.prisator.common.models;

import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.net.SignedRESTRequest;
import co.prisator.common.ormlite.CommonDaoManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseDaoEnabled<User, Integer> implements Comparable<User> {
    static final Logger Log = LoggerFactory.getLogger(User.class);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DEVICE_RAW_ID = "_deviceRawID";
    public static final String COLUMN_DEVICE_CONTACT_ID = "_deviceContactID";
    public static final String COLUMN_SERVER_USER_ID = "_serverUserID";
    public static final String COLUMN_PHONE = "_phone";
    public static final String COLUMN_PHONE_TYPE = "_phoneType";
    public static final String COLUMN_FIRST_NAME = "_firstName";
    public static final String COLUMN_LAST_NAME = "_lastName";
    public static final String COLUMN_REGISTERED = "_registered";

    /**
     * phoneTypeMoreImportant ranks these labels as Mobile, then Main, then Home, then any other
     * label.
     */
    public static final String MOBILE_TYPE = "Mobile";
    public static final String MAIN_TYPE = "Main";
    public static final String HOME_TYPE = "Home";
    /**
     * This reserved server id marks a row that every getAll query leaves out.
     */
    public static final String POLO_USER_SERVER_ID = "@@@POLO@@@";

    /**
     * In getAll, ALL adds no filter, while REGISTERED and UNREGISTERED match _registered true and
     * false.
     */
    public static enum Option {
        ALL,
        REGISTERED,
        UNREGISTERED
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////////////////////

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * This is 0 until contact data sets it, and compareTo uses it as the last tie-break.
     */
    @DatabaseField
    private volatile int _deviceRawID;

    @DatabaseField
    private volatile String _deviceContactID;

    @DatabaseField
    private volatile String _serverUserID;

    @DatabaseField
    private volatile String _phone;

    @DatabaseField
    private volatile String _phoneType;

    @DatabaseField
    volatile String _firstName;

    @DatabaseField
    volatile String _lastName;

    @DatabaseField
    private volatile boolean _registered;

    /**
     * The current user is held in memory only and is null until setCurrentUser is called.
     */
    private static User _currentUser;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Model Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("UnusedDeclaration")
    private User() {
    }

    private User(String phoneNumber) {
        // Only the phone is set; the other fields stay null, false or 0 until one of the update
        // overloads fills them.
        _phone = phoneNumber;
    }

    public static void setCurrentUser(User user) {
        _currentUser = user;
    }

    public static User currentUser() {
        return _currentUser;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    public int getID() {
        return _id;
    }

    public int getDeviceRawID() {
        return _deviceRawID;
    }

    public void setDeviceRawID(int id) {
        _deviceRawID = id;
    }

    public String getDeviceContactID() {
        return _deviceContactID;
    }

    public void setDeviceContactID(String id) {
        _deviceContactID = id;
    }

    public String getServerUserID() {
        return _serverUserID;
    }

    public void setServerUserID(String id) {
        _serverUserID = id;
    }

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) {
        _phone = phone;
    }

    public String getPhoneType() {
        return _phoneType;
    }

    public void setPhoneType(String phoneType) {
        _phoneType = phoneType;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public boolean isRegistered() {
        return _registered;
    }

    public void setRegistered(boolean registered) {
        _registered = registered;
    }

    /**
     * Uses first and last name when present and falls back to the phone; see buildName.
     */
    public String getFullName() {
        return buildName(getFirstName(), getLastName(), false);
    }

    public String getShortName() {
        return buildName(getFirstName(), getLastName(), true);
    }

    /**
     * Identity here rests on the server id, not the local id; when this user has no server id the
     * result is false, even when the argument is this same object.
     */
    public boolean isSameUser(User user) {
        return user != null && _serverUserID != null && _serverUserID.equals(user.getServerUserID());
    }

    public boolean isCurrentUser() {
        return isSameUser(User.currentUser());
    }

    /**
     * Example: ("Ann","Lee",false) gives "Ann Lee" and ("Ann","Lee",true) gives "Ann";
     * (null,"Lee") gives "Lee"; with both names null or empty the result is the phone, which may
     * itself be null.
     */
    private String buildName(String firstName, String lastName, boolean shortMode) {
        String name;
        if (firstName != null && !firstName.isEmpty()) {
            name = firstName;
            if (!shortMode && lastName != null && !lastName.isEmpty()) {
                name += " " + lastName;
            }
        } else if (lastName != null && !lastName.isEmpty()) {
            name = lastName;
        } else {
            name = getPhone();
        }
        return name;
    }

    /**
     * Ordering rules: a first name starting with a letter sorts before one starting with a
     * non-letter. Ties go to first name, then last name, each case-insensitive before
     * case-sensitive. Then phone type, phone, contact ID and raw ID. At each step a null sorts after
     * any value, and nulls on both sides go on to the next step. A zero here does not imply equals,
     * which compares ids only.
     */
    @Override
    public int compareTo(User another) {
        // keepGoing holds the comparison so far, and each later step runs only while it is still
        // 0.
        int keepGoing = 0;
        // The letter-first rule applies only when both first names are non-empty; for example
        // "Ann" against "9Lives" gives -1.
        if (_firstName != null && _firstName.length() > 0 && another.getFirstName() != null && another.getFirstName().length() > 0) {
            if (Character.isLetter(_firstName.charAt(0)) && !Character.isLetter(another.getFirstName().charAt(0))) {
                keepGoing = -1;
            } else if (!Character.isLetter(_firstName.charAt(0)) && Character.isLetter(another.getFirstName().charAt(0))) {
                keepGoing = 1;
            }
        }

        if (keepGoing == 0) keepGoing = compareNulls(_firstName, another.getFirstName());
        if (keepGoing == 0 && _firstName != null && another.getFirstName() != null) {
            keepGoing = _firstName.toLowerCase(Locale.getDefault()).compareTo(another.getFirstName().toLowerCase(Locale.getDefault()));
            // Example: "ann" against "Ann" ties when lowercased, and then "ann".compareTo("Ann")
            // is positive because 'a' (97) follows 'A' (65).
            if (keepGoing == 0) keepGoing = _firstName.compareTo(another.getFirstName());
        }

        if (keepGoing == 0) keepGoing = compareNulls(_lastName, another.getLastName());
        if (keepGoing == 0 && _lastName != null && another.getLastName() != null) {
            keepGoing = _lastName.toLowerCase(Locale.getDefault()).compareTo(another.getLastName().toLowerCase(Locale.getDefault()));
            if (keepGoing == 0) keepGoing = _lastName.compareTo(another.getLastName());
        }

        if (keepGoing == 0) keepGoing = compareNulls(_phoneType, another.getPhoneType());
        if (keepGoing == 0 && _phoneType != null && another.getPhoneType() != null) {
            keepGoing = _phoneType.compareTo(another.getPhoneType());
        }

        if (keepGoing == 0) keepGoing = compareNulls(_phone, another.getPhone());
        if (keepGoing == 0 && _phone != null && another.getPhone() != null) {
            keepGoing = _phone.compareTo(another.getPhone());
        }

        if (keepGoing == 0) keepGoing = compareNulls(_deviceContactID, another.getDeviceContactID());
        if (keepGoing == 0 && _deviceContactID != null && another.getDeviceContactID() != null) {
            keepGoing = _deviceContactID.compareTo(another.getDeviceContactID());
        }

        if (keepGoing == 0) {
            // The sign of the raw-id difference gives the final order, and 0 here means every key
            // matched.
            keepGoing = _deviceRawID - another.getDeviceRawID();
        }

        return keepGoing;
    }

    /** Orders a null after a value; two values or two nulls compare as 0 here. */
    private static int compareNulls(Object a, Object b) {
        return a == null ? (b == null ? 0 : 1) : (b == null ? -1 : 0);
    }

    /**
     * Only keys that are present and not JSON null are copied; a missing or null key keeps the
     * current value. A JSONException is rethrown out of the batch and then caught below, so the
     * caller sees only a log entry, and setters already run before the failure keep their changes
     * in memory.
     */
    public void update(final JSONObject json) {
        CommonDaoManager manager = CommonDaoManager.getInstance();
        final User self = this;

        try {
            manager.getUserDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        // Example: {"phone":"x","first_name":null} changes only the phone.
                        if (!json.isNull("user_id")) self.setServerUserID(json.getString("user_id"));
                        if (!json.isNull("phone")) self.setPhone(json.getString("phone"));
                        if (!json.isNull("first_name")) self.setFirstName(json.getString("first_name"));
                        if (!json.isNull("last_name")) self.setLastName(json.getString("last_name"));
                        if (!json.isNull("is_registered")) self.setRegistered(json.getBoolean("is_registered"));
                        // The row is saved once, after all the setters have run.
                        self.update();

                    } catch (JSONException e) {
                        Log.error("Failed to update user", e);
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            });

        } catch (Exception e) {

            Log.error("Exception while batch updating", e);
        }
    }


    /**
     * Phone type, raw id and contact id are always overwritten, but the names are filled only when
     * they are still null, so names that are already set survive a contact merge.
     */
    public void update(final String contactType, final int deviceRawID, final String deviceContactID, final String contactFirstName, final String contactLastName) {
        CommonDaoManager manager = CommonDaoManager.getInstance();
        try {
            manager.getUserDao().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    setPhoneType(contactType);
                    setDeviceRawID(deviceRawID);
                    setDeviceContactID(deviceContactID);
                    // An empty string counts as set and is not replaced.
                    if (_firstName == null){
                        setFirstName(contactFirstName);
                    }
                    if (_lastName == null){
                        setLastName(contactLastName);
                    }
                    update();
                    return null;
                }
            });

        } catch (Exception e) {

            Log.error("Exception while batch updating", e);
        }
    }

    @Override
    public int update() {
        try {
            // A SQLException is logged and reported as 0 rows updated.
            return super.update();
        } catch (SQLException e) {
            Log.error("Failed to update user", e);
        }
        return 0;
    }

    public void updateAsynchronous() {
        // The update runs later on the CommonDaoManager queue, so the row is not saved yet when
        // this method returns.
        CommonDaoManager.getInstance().queue(
                new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }
        );
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Static Methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static User get(int id) {
        try {
            // Returns null when no row has this id or when the query fails.
            return CommonDaoManager.getInstance().getUserDao().queryForId(id);
        } catch (SQLException e) {
            Log.error("Failed to get user", e);
            return null;
        }
    }

    public static User getByServerUserID(String userID) {
        try {
            QueryBuilder<User, Integer> qb = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            qb.where().eq(User.COLUMN_SERVER_USER_ID, userID);
            // queryForFirst returns one matching row or null; no order is set, so when several
            // rows share a server id it is not fixed which one comes back.
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get user by user ID", e);
            return null;
        }
    }

    public static User getByPhone(String runtimeNormalizedPhoneNumber) {
        try {
            QueryBuilder<User, Integer> qb = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            qb.where().eq(User.COLUMN_PHONE, runtimeNormalizedPhoneNumber);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get user by phone", e);
            return null;
        }
    }

    public static User getOrCreateByPhone(final String runtimeNormalizedPhoneNumber) {
        CommonDaoManager manager = CommonDaoManager.getInstance();
        try {
            // The lookup and the insert run together inside one callBatchTasks call; unlike the
            // other lookups, a failure here is rethrown as a RuntimeException.
            return manager.getUserDao().callBatchTasks(new Callable<User>() {
                @Override
                public User call() {
                    User user = User.getByPhone(runtimeNormalizedPhoneNumber);

                    if (user == null)
                        user = User.createByPhone(runtimeNormalizedPhoneNumber);
                    return user;
                }
            });
        } catch (Exception e) {
            Log.error("Exception while batch creating user", e);
            throw new RuntimeException(e);
        }
    }

    public static List<User> getAll() {
        // This variant leaves out the current user's phone.
        return User.getAll(false, Option.ALL);
    }

    public static List<User> getAll(List<User> excludeUserList) {
        // The current phone is included first and then anything in excludeUserList is removed;
        // removal uses equals, which matches on local id.
        final List<User> list = User.getAll(true, User.Option.ALL);
        if(excludeUserList != null){
            list.removeAll(excludeUserList);
        }
        return list;
    }

    public static List<User> getAllIncludingCurrentPhone() {
        return User.getAll(true, Option.ALL);
    }

    public static List<User> getAllRegistered() {
        return User.getAll(false, Option.REGISTERED);
    }

    public static List<User> getAllUnregistered() {
        return User.getAll(false, Option.UNREGISTERED);
    }

    public static List<User> getAllRegisteredIncludingCurrentPhone() {
        return User.getAll(true, Option.REGISTERED);
    }

    /**
     * getConversationCount is called once for each registered user.
     */
    public static List<User> getRegisteredNotInConversation() {
        List<User> users = new LinkedList<User>();
        for (User user : User.getAllRegistered()) {
            if (ConversationUser.getConversationCount(user) == 0) {
                users.add(user);
            }
        }
        return users;
    }

    public static long getCount() {
        try {
            // countOf counts every row, including the reserved server-id row and the current user,
            // which getAll leaves out.
            return CommonDaoManager.getInstance().getUserDao().queryBuilder().countOf();
        } catch (SQLException e) {
            Log.error("Failed to get count of users", e);
        }
        return 0;
    }

    public static long getRegisteredCountNotInConversation() {
        long count = 0;
        for (User user : User.getAllRegistered()) {
            if (ConversationUser.getConversationCount(user) == 0) {
                count += 1;
            }
        }
        return count;
    }

    public static User createOrUpdateByPhone(String normalizedPhone, JSONObject json) {
        User user = User.getOrCreateByPhone(normalizedPhone);
        // Server data always applies, unlike the contact overload below, which is gated on
        // phone-type rank.
        user.update(json);
        return user;
    }

    public static User createOrUpdateByPhone(String normalizedPhone, String contactType, int deviceRawID, String deviceContactID, String contactFirstName, String contactLastName) {
        User user = User.getOrCreateByPhone(normalizedPhone);
        // Example: the stored type is "Mobile" and the new type is "Home", so the rank check
        // returns false and the contact data is ignored; a newly created user has a null type, so
        // its contact data always applies.
        if(User.phoneTypeMoreImportant(contactType, user.getPhoneType())){
            user.update(contactType, deviceRawID, deviceContactID, contactFirstName, contactLastName);
        }
        return user;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        // Equality uses only the local generated id, so all unsaved instances (id 0) compare equal
        // to one another.
        return o instanceof User && ((User)o).getID() == getID();
    }

    @Override
    public int hashCode() {
        // The hash code uses the same id as equals, which keeps the two consistent.
        return getID();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Private Static Methods
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static boolean phoneTypeMoreImportant(String newPhoneType, String existingPhoneType){

        // Example: new "Main" against existing "Home" returns good at the Main check; two unknown
        // labels fall through every check and also return good, as do equal labels such as "Home"
        // and "Home".
        final boolean good = true;
        final boolean bad = false;

        if(newPhoneType != null && existingPhoneType != null){
            if(newPhoneType.equals(User.MOBILE_TYPE)){
                return good;
            } else if (existingPhoneType.equals(User.MOBILE_TYPE)){
                return bad;
            } else if (newPhoneType.equals(User.MAIN_TYPE)){
                return good;
            } else if (existingPhoneType.equals(User.MAIN_TYPE)){
                return bad;
            } else if (newPhoneType.equals(User.HOME_TYPE)){
                return good;
            } else if (existingPhoneType.equals(User.HOME_TYPE)){
                return bad;
            }
        }
        return good; // if either was null, the new number wins
    }

    private static List<User> getAll(boolean includeCurrentPhone, Option option) {
        try {
            QueryBuilder<User, Integer> qb = CommonDaoManager.getInstance().getUserDao().queryBuilder();

            Where<User, Integer> where = qb.where();
            where.or(
                    where.isNull(User.COLUMN_SERVER_USER_ID),
                    where.ne(User.COLUMN_SERVER_USER_ID, User.POLO_USER_SERVER_ID)
            );
            if (!includeCurrentPhone) {
                User user = User.currentUser();
                // The phone filter is added only when a current user and that user's phone are
                // both known.
                if (user != null && user.getPhone() != null)
                    where.and().ne(User.COLUMN_PHONE, user.getPhone());
            }
            // Example: REGISTERED adds the condition _registered = true.
            if (option != Option.ALL) where.and().eq(User.COLUMN_REGISTERED, option == Option.REGISTERED);

            // Ordering is done by the database on the raw first-name column, not by compareTo.
            qb.orderBy(User.COLUMN_FIRST_NAME, true);
            return qb.query();
        } catch (SQLException e) {

            Log.error("Failed to query all phone recipients", e);
        }
        // On failure an empty list is returned instead of null.
        return new LinkedList<User>();
    }

    static User createByPhone(String runtimeNormalizedPhoneNumber) {
        // No existence check is made here; getOrCreateByPhone does that lookup first.
        return create(new User(runtimeNormalizedPhoneNumber));
    }

    private static User create(User user) {
        try {
            user.setDao(CommonDaoManager.getInstance().getUserDao());
            user.create();
            // The row is read back by its generated id; an insert failure gives null instead.
            return get(user.getID());
        } catch (SQLException e) {
            Log.error("Failed to create user", e);
        }
        return null;
    }

    private static final int MAX_USER_SEARCH_BATCH = 500;

    /**
     * Sends each unregistered user's server id, or its phone when there is no server id, to the
     * search endpoint and upserts every result that carries a phone. It returns those updated
     * users and stops at the first null or non-200 response; batches already processed keep their
     * updates.
     */
    public static List<User> updateUnregisteredContacts() {
        List<User> modifiedUserList = new LinkedList<User>();
        List<User> unregisteredUsers = User.getAllUnregistered();

        int start = 0;

        // start carries across batches; for example 1200 users give batches of 500, 500 and 200.
        while (start < unregisteredUsers.size()) {

            JSONArray members = new JSONArray();
            try {
                // each query carries at most MAX_USER_SEARCH_BATCH users
                int i = 0;
                while (start < unregisteredUsers.size() && i < MAX_USER_SEARCH_BATCH) {
                    User user = unregisteredUsers.get(start);

                    JSONObject member = new JSONObject();
                    String poloId = user.getServerUserID();
                    // The server id is preferred, and a user with neither a server id nor a phone
                    // is sent as an empty object.
                    if (poloId != null) {
                        member.put("user_id", poloId);

                    } else {
                        String phone = user.getPhone();
                        if (phone != null) {
                            member.put("phone", phone);
                        }
                    }
                    members.put(member);
                    start++;
                    i++;
                }
            } catch (JSONException e) {
                Log.error("Failed creating member list", e);
            }

            // issue a query
            String searchUrl = CommonApplication.getEnvironment().getApiUrl() + "users/search";
            // search the server for these users and update their information
            SignedRESTRequest request = new SignedRESTRequest(searchUrl, RESTRequest.Method.POST);
            request.addParam("query", members);
            // This blocks the calling thread until the server answers.
            Bundle response = request.executeSynchronous();
            if (response == null) {
                Log.debug("query post failed");
                break;

            } else {
                // The response Bundle carries the HTTP status under CODE and the body text under
                // RESULT.
                int code = response.getInt("CODE");
                if (code == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getString("RESULT"));
                        if (json.has("results")) {
                            // got some results, update them all
                            ///////////////////////////// UPDATE LOCAL CONTACTS INFORMATION ///////////////////////////////
                            // mark each entry as registered if found in the returned list
                            JSONArray answers = json.getJSONArray("results");
                            for (int j = 0; j < answers.length(); j++) {
                                JSONObject answer = answers.getJSONObject(j);

                                if (answer.has("phone")) {
                                    String phone = answer.getString("phone");
                                    // Users are matched by the phone the server returns, so a
                                    // phone that differs from the local one creates or updates a
                                    // different row; registered is then forced to true and saved
                                    // whatever is_registered said.
                                    User user = User.createOrUpdateByPhone(phone, answer);
                                    user.setRegistered(true);
                                    user.update();
                                    modifiedUserList.add(user);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error ends the processing of this batch's results, but the outer
                        // loop goes on to the next batch.
                        Log.warn("Failed to update result members", e);
                    }
                } else {
                    Log.debug("query post response code: ", code);
                    break;
                }
            }
        }
        // Users that the server did not return are left unchanged and are not in this list.
        return modifiedUserList;
    }
}
