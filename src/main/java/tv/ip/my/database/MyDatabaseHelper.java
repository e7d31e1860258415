package tv.ip.my.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.controller.AppController;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;

/**
 * The app's local database. The config table keeps the settings as key/value text; a getter
 * answers null for a key that was never stored.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "my.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_USERS = "users";
    private static final String TABLE_GROUPS = "chat_groups";
    private static final String TABLE_GROUP_USERS = "group_users";
    private static final String TABLE_INVITES = "invites";
    private static final String[] TABLES = {TABLE_CONFIG, TABLE_USERS, TABLE_GROUPS, TABLE_GROUP_USERS, TABLE_INVITES};

    private static MyDatabaseHelper sInstance;

    public static synchronized MyDatabaseHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MyDatabaseHelper(AppController.getInstance().getContext());
        }
        return sInstance;
    }

    private MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONFIG + " (key TEXT PRIMARY KEY, value TEXT)");
        // Users with their relations to the signed-in user; nicks match whatever their case.
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (nick TEXT PRIMARY KEY COLLATE NOCASE, name TEXT, avatar_id TEXT,"
                + " irm_user INTEGER NOT NULL DEFAULT 0, follower INTEGER NOT NULL DEFAULT 0,"
                + " following INTEGER NOT NULL DEFAULT 0, blocked INTEGER NOT NULL DEFAULT 0,"
                + " chatting INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (id TEXT PRIMARY KEY, name TEXT, locked INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_GROUP_USERS + " (group_id TEXT NOT NULL, nick TEXT NOT NULL COLLATE NOCASE,"
                + " PRIMARY KEY (group_id, nick))");
        db.execSQL("CREATE TABLE " + TABLE_INVITES + " (id TEXT PRIMARY KEY, type INTEGER NOT NULL, source TEXT,"
                + " source_name TEXT, channel TEXT, password TEXT, topic TEXT, group_id TEXT, ts INTEGER NOT NULL DEFAULT 0,"
                + " status INTEGER NOT NULL DEFAULT 0, viewed INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public String getConfigStringValue(String key) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_CONFIG, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public Integer getConfigIntValue(String key) {
        String value = getConfigStringValue(key);
        return value == null ? null : Integer.valueOf(value);
    }

    public Long getConfigLongValue(String key) {
        String value = getConfigStringValue(key);
        return value == null ? null : Long.valueOf(value);
    }

    public Boolean getConfigBooleanValue(String key) {
        String value = getConfigStringValue(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    public void setConfigValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setConfigValue(String key, boolean value) {
        setConfigValue(key, String.valueOf(value));
    }

    public void setConfigValue(String key, int value) {
        setConfigValue(key, String.valueOf(value));
    }

    public void setConfigValue(String key, long value) {
        setConfigValue(key, String.valueOf(value));
    }

    public void removeConfigValue(String key) {
        getWritableDatabase().delete(TABLE_CONFIG, "key = ?", new String[]{key});
    }

    /**
     * Empties the tables; all = false keeps the config table.
     */
    public void clearDb(SQLiteDatabase db, boolean all) {
        if (db == null) {
            db = getWritableDatabase();
        }
        for (String table : TABLES) {
            if (all || !table.equals(TABLE_CONFIG)) {
                db.delete(table, null, null);
            }
        }
    }

    // Users and relations

    private static final String USER_COLUMNS = "nick, name, avatar_id, irm_user, follower, following, blocked, chatting";

    private static MyUser readUser(Cursor cursor) {
        MyUser user = new MyUser(cursor.getString(0));
        user.setName(cursor.getString(1));
        user.setAvatarId(cursor.getString(2));
        user.setIrmUser(cursor.getInt(3) != 0);
        user.setFollower(cursor.getInt(4) != 0);
        user.setFollowing(cursor.getInt(5) != 0);
        user.setBlocked(cursor.getInt(6) != 0);
        user.setChatting(cursor.getInt(7) != 0);
        return user;
    }

    private List<MyUser> queryUsers(String where) {
        List<MyUser> users = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + USER_COLUMNS + " FROM " + TABLE_USERS
                + " WHERE " + where, null)) {
            while (cursor.moveToNext()) {
                users.add(readUser(cursor));
            }
        }
        return users;
    }

    /** The stored user, or null when the nick is unknown. */
    public MyUser getUser(String nick) {
        if (nick == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + USER_COLUMNS + " FROM " + TABLE_USERS
                + " WHERE nick = ?", new String[]{nick})) {
            return cursor.moveToFirst() ? readUser(cursor) : null;
        }
    }

    /** Sets the columns of a user, adding the user first when it is not stored yet. */
    private void updateUser(SQLiteDatabase db, String nick, ContentValues values) {
        ContentValues key = new ContentValues();
        key.put("nick", nick);
        db.insertWithOnConflict(TABLE_USERS, null, key, SQLiteDatabase.CONFLICT_IGNORE);
        if (values.size() > 0) {
            db.update(TABLE_USERS, values, "nick = ?", new String[]{nick});
        }
    }

    private void updateUser(String nick, String column, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else {
            values.put(column, (String) value);
        }
        updateUser(getWritableDatabase(), nick, values);
    }

    /** Stores a user's name and, when not null, avatar id. */
    public void setBasicInfo(String nick, String name, String avatarId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        if (avatarId != null) {
            values.put("avatar_id", avatarId);
        }
        updateUser(getWritableDatabase(), nick, values);
    }

    public void setName(String nick, String name) {
        updateUser(nick, "name", name);
    }

    public void setAvatar(String nick, String avatarId) {
        updateUser(nick, "avatar_id", avatarId);
    }

    public String getAvatarId(String nick) {
        MyUser user = getUser(nick);
        return user == null ? null : user.getAvatarId();
    }

    public void setFollowing(String nick, boolean following) {
        updateUser(nick, "following", following);
    }

    public void setBlocked(String nick, boolean blocked) {
        updateUser(nick, "blocked", blocked);
    }

    public void setIrmUser(String nick, boolean irmUser) {
        updateUser(nick, "irm_user", irmUser);
    }

    public boolean isIrmUser(String nick) {
        MyUser user = getUser(nick);
        return user != null && user.isIrmUser();
    }

    public void setChatting(String nick, boolean chatting) {
        updateUser(nick, "chatting", chatting);
    }

    public boolean isChattingUser(String nick) {
        MyUser user = getUser(nick);
        return user != null && user.isChatting();
    }

    /**
     * Replaces the relations with the server's lists: whoever is in none of them keeps no relation.
     * Names and avatars in the lists are stored too.
     */
    public void setRelations(List<MyUser> followers, List<MyUser> following, List<MyUser> blocked) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues reset = new ContentValues();
            reset.put("follower", 0);
            reset.put("following", 0);
            reset.put("blocked", 0);
            db.update(TABLE_USERS, reset, null, null);
            setRelation(db, followers, "follower");
            setRelation(db, following, "following");
            setRelation(db, blocked, "blocked");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void setRelation(SQLiteDatabase db, List<MyUser> users, String column) {
        for (MyUser user : users) {
            ContentValues values = new ContentValues();
            values.put(column, 1);
            if (user.getName() != null) {
                values.put("name", user.getName());
            }
            if (user.getAvatarId() != null) {
                values.put("avatar_id", user.getAvatarId());
            }
            updateUser(db, user.getNick(), values);
        }
    }

    public List<MyUser> getAllFollowerUsers() {
        return queryUsers("follower = 1");
    }

    public List<MyUser> getAllFollowingUsers() {
        return queryUsers("following = 1");
    }

    public List<MyUser> getAllBlockedUsers() {
        return queryUsers("blocked = 1");
    }

    /** Friends follow each other. */
    public List<MyUser> getAllFriendUsers() {
        return queryUsers("follower = 1 AND following = 1");
    }

    /** The users followed that have no conversation with the signed-in user. */
    public List<MyUser> getAllFollowingUsersWithoutChatting() {
        return queryUsers("following = 1 AND chatting = 0");
    }

    // Groups

    public Group getGroup(String groupId) {
        if (groupId == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_GROUPS, new String[]{"id", "name", "locked"}, "id = ?",
                new String[]{groupId}, null, null, null)) {
            return cursor.moveToFirst() ? new Group(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0) : null;
        }
    }

    public void setGroup(String groupId, String name, boolean locked) {
        ContentValues values = new ContentValues();
        values.put("id", groupId);
        values.put("name", name);
        values.put("locked", locked ? 1 : 0);
        getWritableDatabase().insertWithOnConflict(TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Replaces the members of a group. */
    public void setGroupUsers(String groupId, List<String> nicks) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_GROUP_USERS, "group_id = ?", new String[]{groupId});
            for (String nick : nicks) {
                ContentValues values = new ContentValues();
                values.put("group_id", groupId);
                values.put("nick", nick);
                db.insertWithOnConflict(TABLE_GROUP_USERS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The members of a group, with the name and avatar stored for each. */
    public List<MyUser> getAllGroupUsers(String groupId) {
        List<MyUser> users = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT g.nick, u.name, u.avatar_id FROM " + TABLE_GROUP_USERS
                + " g LEFT JOIN " + TABLE_USERS + " u ON u.nick = g.nick WHERE g.group_id = ?", new String[]{groupId})) {
            while (cursor.moveToNext()) {
                MyUser user = new MyUser(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setAvatarId(cursor.getString(2));
                users.add(user);
            }
        }
        return users;
    }

    // Invites

    private static final String[] INVITE_COLUMNS = {"id", "type", "source", "source_name", "channel", "password", "topic",
            "group_id", "ts", "status", "viewed"};

    private static Invite readInvite(Cursor cursor) {
        return new Invite(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8),
                cursor.getInt(9), cursor.getInt(10) != 0);
    }

    /** Stores an invite; one received again keeps its status. */
    public void addInvite(Invite invite) {
        ContentValues values = new ContentValues();
        values.put("id", invite.getId());
        values.put("type", invite.getType());
        values.put("source", invite.getSource());
        values.put("source_name", invite.getSourceName());
        values.put("channel", invite.getChannel());
        values.put("password", invite.getPassword());
        values.put("topic", invite.getTopic());
        values.put("group_id", invite.getGroupId());
        values.put("ts", invite.getTimestamp());
        getWritableDatabase().insertWithOnConflict(TABLE_INVITES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Invite getInvite(String inviteId) {
        if (inviteId == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_INVITES, INVITE_COLUMNS, "id = ?",
                new String[]{inviteId}, null, null, null)) {
            return cursor.moveToFirst() ? readInvite(cursor) : null;
        }
    }

    /** The newest call invite not answered or rejected yet, or null. */
    public Invite getLastNewCallInvite() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_INVITES, INVITE_COLUMNS, "type IN (?, ?) AND status <> ?",
                new String[]{String.valueOf(Invite.TYPE_AUDIO_CALL), String.valueOf(Invite.TYPE_VIDEO_CALL),
                        String.valueOf(Invite.STATUS_READ)}, null, null, "ts DESC", "1")) {
            return cursor.moveToFirst() ? readInvite(cursor) : null;
        }
    }

    public void setInviteStatus(String inviteId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update(TABLE_INVITES, values, "id = ?", new String[]{inviteId});
    }

    public void setAllInvitesViewed() {
        ContentValues values = new ContentValues();
        values.put("viewed", 1);
        getWritableDatabase().update(TABLE_INVITES, values, "viewed = 0", null);
    }
}
