/*
 * Keeps the app's local state in one SQLite database: settings as key/value text, users and their
 * relations to the signed-in user, groups and members, invites, cloud-stream items, chat messages,
 * conversations, per-member receipts of group messages and when each channel was last seen.
 * onCreate makes the core tables and onUpgrade drops and remakes them, while the media tables are
 * made on first use and the chat tables in onOpen, each with IF NOT EXISTS. One instance is shared
 * through getInstance. Writes that touch several rows (relations, group members, deleting a
 * conversation) run in a transaction, so a failure keeps the earlier state. Nicks and targets
 * compare ignoring case in most queries.
 */
package tv.ip.my.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.controller.AppController;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.model.GroupMessageStatus;
import tv.ip.platform.NotificationParams;

/**
 * The app's local database. The config table keeps the settings as key/value text; a getter
 * answers null for a key that was never stored.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "my.db";
    /**
     * Raising this version runs onUpgrade, which drops the listed core tables together with their
     * data.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_USERS = "users";
    private static final String TABLE_GROUPS = "chat_groups";
    private static final String TABLE_GROUP_USERS = "group_users";
    private static final String TABLE_INVITES = "invites";
    /**
     * The tables that onUpgrade drops and clearDb empties; the media, chat and channel-time tables
     * are not listed, so both leave those rows alone.
     */
    private static final String[] TABLES = {TABLE_CONFIG, TABLE_USERS, TABLE_GROUPS, TABLE_GROUP_USERS, TABLE_INVITES};

    /**
     * The shared helper, replaced by getInstance when the application context changes.
     */
    private static MyDatabaseHelper sInstance;

    private final Context mContext;

    /** The database of the running application. */
    public static synchronized MyDatabaseHelper getInstance() {
        Context context = AppController.getInstance().getContext();
        // The Context is compared by reference: a different object from AppController makes a new
        // helper, and an instance fetched earlier keeps pointing at the old context.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new MyDatabaseHelper(context);
        }
        return sInstance;
    }

    private MyDatabaseHelper(Context context) {
        // No cursor factory is passed; SQLiteOpenHelper opens the file on the first
        // getReadableDatabase or getWritableDatabase call, where onCreate, onUpgrade and onOpen
        // run.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every setting is one row holding text; the typed getters parse it back, and the primary
        // key lets setConfigValue's replace overwrite a key.
        db.execSQL("CREATE TABLE " + TABLE_CONFIG + " (key TEXT PRIMARY KEY, value TEXT)");
        // Users with their relations to the signed-in user; nicks match whatever their case.
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (nick TEXT PRIMARY KEY COLLATE NOCASE, name TEXT, avatar_id TEXT,"
                + " irm_user INTEGER NOT NULL DEFAULT 0, follower INTEGER NOT NULL DEFAULT 0,"
                + " following INTEGER NOT NULL DEFAULT 0, blocked INTEGER NOT NULL DEFAULT 0,"
                + " chatting INTEGER NOT NULL DEFAULT 0)");
        // Group ids compare exactly, unlike nicks.
        db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (id TEXT PRIMARY KEY, name TEXT, locked INTEGER NOT NULL DEFAULT 0)");
        // The pair key lets a nick appear once per group, whatever its case.
        db.execSQL("CREATE TABLE " + TABLE_GROUP_USERS + " (group_id TEXT NOT NULL, nick TEXT NOT NULL COLLATE NOCASE,"
                + " PRIMARY KEY (group_id, nick))");
        // addInvite never fills status or viewed, so a new invite starts at 0 for both.
        db.execSQL("CREATE TABLE " + TABLE_INVITES + " (id TEXT PRIMARY KEY, type INTEGER NOT NULL, source TEXT,"
                + " source_name TEXT, channel TEXT, password TEXT, topic TEXT, group_id TEXT, ts INTEGER NOT NULL DEFAULT 0,"
                + " status INTEGER NOT NULL DEFAULT 0, viewed INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the listed tables are dropped; the tables made with IF NOT EXISTS elsewhere keep
        // their rows across an upgrade.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * At most one row matches, since key is the primary key; no row, or a stored SQL NULL, answers
     * null.
     */
    public String getConfigStringValue(String key) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_CONFIG, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public Integer getConfigIntValue(String key) {
        String value = getConfigStringValue(key);
        // Text that is not a decimal int makes Integer.valueOf throw NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    public Long getConfigLongValue(String key) {
        String value = getConfigStringValue(key);
        return value == null ? null : Long.valueOf(value);
    }

    public Boolean getConfigBooleanValue(String key) {
        String value = getConfigStringValue(key);
        // Boolean.valueOf gives true only for "true", ignoring case; any other stored text gives
        // false, not null.
        return value == null ? null : Boolean.valueOf(value);
    }

    public void setConfigValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE deletes the key's old row and inserts the new one, so a single call
        // both adds and overwrites; a null value is stored as SQL NULL and read back as null.
        getWritableDatabase().insertWithOnConflict(TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setConfigValue(String key, boolean value) {
        // Stored as "true" or "false", which getConfigBooleanValue parses.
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
            // A null db falls back to the helper's writable database.
            db = getWritableDatabase();
        }
        for (String table : TABLES) {
            // With all false, only the config rows survive, so settings stay while cached users,
            // groups and invites go.
            if (all || !table.equals(TABLE_CONFIG)) {
                db.delete(table, null, null);
            }
        }
    }

    // Users and relations

    private static final String USER_COLUMNS = "nick, name, avatar_id, irm_user, follower, following, blocked, chatting";

    /**
     * Column positions follow USER_COLUMNS; the flag columns hold 0 or 1 and are read as booleans.
     */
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

    /**
     * where is pasted into the SQL as it is; the callers shown here pass only fixed conditions
     * with no values from input.
     */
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
        // A null nick returns at once instead of being bound as a query argument.
        if (nick == null) {
            return null;
        }
        // The nick column is NOCASE, so "Ana" finds a row stored as "ana".
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + USER_COLUMNS + " FROM " + TABLE_USERS
                + " WHERE nick = ?", new String[]{nick})) {
            return cursor.moveToFirst() ? readUser(cursor) : null;
        }
    }

    /** Sets the columns of a user, adding the user first when it is not stored yet. */
    private void updateUser(SQLiteDatabase db, String nick, ContentValues values) {
        ContentValues key = new ContentValues();
        key.put("nick", nick);
        // CONFLICT_IGNORE adds a row with just the nick and default flags when none exists and
        // does nothing otherwise, so the update below always has a row, and columns not in values
        // keep their earlier content.
        db.insertWithOnConflict(TABLE_USERS, null, key, SQLiteDatabase.CONFLICT_IGNORE);
        // An empty ContentValues makes update throw, so it is skipped; the call then only makes
        // sure the row exists.
        if (values.size() > 0) {
            db.update(TABLE_USERS, values, "nick = ?", new String[]{nick});
        }
    }

    private void updateUser(String nick, String column, Object value) {
        ContentValues values = new ContentValues();
        // Booleans become 1 or 0 for the flag columns; anything else is cast to String, so only a
        // Boolean, a String or null is accepted.
        if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else {
            // Any other type throws ClassCastException here.
            values.put(column, (String) value);
        }
        updateUser(getWritableDatabase(), nick, values);
    }

    /** Stores a user's name and, when not null, avatar id. */
    public void setBasicInfo(String nick, String name, String avatarId) {
        // The name is always written, so a null name clears a stored one; the avatar id is kept
        // when the new one is null.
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
        // Unlike setBasicInfo, a null avatarId here clears the stored one.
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
        // An unknown nick answers false.
        return user != null && user.isIrmUser();
    }

    public void setChatting(String nick, boolean chatting) {
        updateUser(nick, "chatting", chatting);
    }

    public boolean isChattingUser(String nick) {
        MyUser user = getUser(nick);
        // An unknown nick answers false.
        return user != null && user.isChatting();
    }

    /**
     * Replaces the relations with the server's lists: whoever is in none of them keeps no relation.
     * Names and avatars in the lists are stored too.
     */
    public void setRelations(List<MyUser> followers, List<MyUser> following, List<MyUser> blocked) {
        // The reset and the three lists run in one transaction, so a failure midway leaves the old
        // relations as they were.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues reset = new ContentValues();
            reset.put("follower", 0);
            reset.put("following", 0);
            reset.put("blocked", 0);
            // The rows are cleared, not deleted, so names, avatars and the chatting and irm_user
            // flags survive for users who lost every relation.
            db.update(TABLE_USERS, reset, null, null);
            setRelation(db, followers, "follower");
            setRelation(db, following, "following");
            setRelation(db, blocked, "blocked");
            // Without this mark, endTransaction rolls everything back, as it does when setRelation
            // throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each list must be non-null, and an empty one sets nothing for its column; a user in two
     * lists gets both flags, and a null name or avatar in the list never erases a stored one.
     */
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
        // Example: a user with follower = 1 and following = 0 is a follower but not a friend.
        return queryUsers("follower = 1 AND following = 1");
    }

    /**
     * The users followed that have no conversation with the signed-in user (none of the private
     * conversations that getAllConversations lists), so that a forward list shows each once.
     */
    public List<MyUser> getAllFollowingUsersWithoutChatting() {
        // The subquery matches private messages by target ignoring case, so a followed user with
        // any stored private message, read or not, is left out, while one with only group messages
        // still shows.
        return queryUsers("following = 1 AND NOT EXISTS (SELECT 1 FROM " + TABLE_MESSAGES + " m"
                + " WHERE m.target = " + TABLE_USERS + ".nick COLLATE NOCASE AND m.is_group = 0)");
    }

    // Groups

    public Group getGroup(String groupId) {
        // A null id returns at once instead of being bound as a query argument.
        if (groupId == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_GROUPS, new String[]{"id", "name", "locked"}, "id = ?",
                new String[]{groupId}, null, null, null)) {
            // The locked column is read back as a boolean.
            return cursor.moveToFirst() ? new Group(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0) : null;
        }
    }

    public void setGroup(String groupId, String name, boolean locked) {
        ContentValues values = new ContentValues();
        values.put("id", groupId);
        values.put("name", name);
        values.put("locked", locked ? 1 : 0);
        // Replace overwrites the name and the locked flag of a known group; its members in
        // group_users are left as they were.
        getWritableDatabase().insertWithOnConflict(TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Replaces the members of a group. */
    public void setGroupUsers(String groupId, List<String> nicks) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes the list the whole membership, and with CONFLICT_IGNORE a nick
            // listed twice, in any case, is kept once.
            db.delete(TABLE_GROUP_USERS, "group_id = ?", new String[]{groupId});
            for (String nick : nicks) {
                ContentValues values = new ContentValues();
                values.put("group_id", groupId);
                values.put("nick", nick);
                db.insertWithOnConflict(TABLE_GROUP_USERS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful this rolls back, restoring the old members.
            db.endTransaction();
        }
    }

    /** The members of a group, with the name and avatar stored for each. */
    public List<MyUser> getAllGroupUsers(String groupId) {
        List<MyUser> users = new ArrayList<>();
        // The LEFT JOIN keeps members that have no users row, whose name and avatar come back
        // null; with no ORDER BY, the order is whatever SQLite returns.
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
        // Reads the first ten columns in INVITE_COLUMNS order.
        return new Invite(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8),
                cursor.getInt(9));
    }

    /** Stores an invite; one received again keeps its status (and answers false). */
    public boolean addInvite(Invite invite) {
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
        // insertWithOnConflict returns -1 when the ignore rule skipped the row because the id is
        // already stored, so false means a repeat and the stored status and viewed stay.
        return getWritableDatabase().insertWithOnConflict(TABLE_INVITES, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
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
        // Only audio and video call invites whose status differs from STATUS_READ count; ts DESC
        // with limit 1 picks the newest.
        try (Cursor cursor = getReadableDatabase().query(TABLE_INVITES, INVITE_COLUMNS, "type IN (?, ?) AND status <> ?",
                new String[]{String.valueOf(Invite.TYPE_AUDIO_CALL), String.valueOf(Invite.TYPE_VIDEO_CALL),
                        String.valueOf(Invite.STATUS_READ)}, null, null, "ts DESC", "1")) {
            return cursor.moveToFirst() ? readInvite(cursor) : null;
        }
    }

    public void setInviteStatus(String inviteId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // An unknown id updates no row and raises nothing.
        getWritableDatabase().update(TABLE_INVITES, values, "id = ?", new String[]{inviteId});
    }

    public void setAllInvitesViewed() {
        ContentValues values = new ContentValues();
        values.put("viewed", 1);
        // The viewed = 0 condition limits the write to rows that actually change.
        getWritableDatabase().update(TABLE_INVITES, values, "viewed = 0", null);
    }

    // Cloud-stream items kept on the device, and avatars -------------------------------------

    private static final String TABLE_CLS_MEDIA = "cls_media";

    private static final String TABLE_AVATAR = "avatar";

    /** The cloud-stream and avatar tables, made on first use. */
    private SQLiteDatabase getMediaDatabase() {
        // Both CREATE TABLE IF NOT EXISTS statements run on every call, so each media method works
        // on a database made before these tables existed.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CLS_MEDIA + " (id TEXT PRIMARY KEY, title TEXT,"
                + " duration INTEGER, type TEXT, status TEXT, timestamp INTEGER, channel TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AVATAR + " (nick TEXT PRIMARY KEY, avatar_id TEXT)");
        return db;
    }

    /** Stores (or replaces) a library item not yet in the cloud; its id is its file's path. */
    public void setClsMedia(ClsMedia media) {
        ContentValues values = new ContentValues();
        values.put("id", media.getId());
        values.put("title", media.getTitle());
        values.put("duration", media.getDuration());
        // Enums are stored by name, so renaming a constant makes valueOf in getAllClsMedia throw
        // IllegalArgumentException for rows stored under the old name.
        values.put("type", media.getType().name());
        values.put("status", media.getStatus().name());
        values.put("timestamp", media.getTimestamp());
        values.put("channel", media.getChannel());
        // CONFLICT_REPLACE makes a second call with the same id overwrite every column of the row.
        getMediaDatabase().insertWithOnConflict(TABLE_CLS_MEDIA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateClsMediaStatus(String id, ClsMedia.Status status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        getMediaDatabase().update(TABLE_CLS_MEDIA, values, "id = ?", new String[]{id});
    }

    public void removeClsMedia(String id) {
        // An unknown id deletes nothing.
        getMediaDatabase().delete(TABLE_CLS_MEDIA, "id = ?", new String[]{id});
    }

    /** The stored items, oldest first. */
    public List<ClsMedia> getAllClsMedia() {
        List<ClsMedia> list = new ArrayList<>();
        try (Cursor cursor = getMediaDatabase().query(TABLE_CLS_MEDIA,
                new String[]{"id", "title", "duration", "type", "status", "timestamp", "channel"},
                null, null, null, null, "timestamp")) {
            while (cursor.moveToNext()) {
                ClsMedia media = new ClsMedia();
                media.setId(cursor.getString(0));
                media.setTitle(cursor.getString(1));
                media.setDuration(cursor.getLong(2));
                media.setType(ClsMedia.MediaType.valueOf(cursor.getString(3)));
                media.setStatus(ClsMedia.Status.valueOf(cursor.getString(4)));
                media.setTimestamp(cursor.getLong(5));
                media.setChannel(cursor.getString(6));
                list.add(media);
            }
        }
        return list;
    }

    // Messages and conversations

    private static final String TABLE_MESSAGES = "messages";

    private static final String TABLE_CONVERSATIONS = "conversations";

    private static final String TABLE_GROUP_MESSAGE_STATUS = "group_message_status";

    private static final String MESSAGE_COLUMNS =
            "seq, remote_seq, target, is_group, sender, text, type, ts, status, my_message, read, media_path, media_url";

    /** The chat tables are made here (if missing), so that a database made before them gets them too. */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only database cannot run CREATE, so the chat tables are made only on a writable
        // open.
        if (db.isReadOnly()) {
            return;
        }
        // seq is AUTOINCREMENT, so local ids only grow and are not reused after deletes;
        // remote_seq holds the sender's own number, which hasReceivedMessage checks.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + " (seq INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " remote_seq INTEGER NOT NULL DEFAULT 0, target TEXT NOT NULL, is_group INTEGER NOT NULL,"
                + " sender TEXT, text TEXT, type INTEGER NOT NULL DEFAULT 0, ts INTEGER NOT NULL,"
                + " status INTEGER NOT NULL DEFAULT 0, my_message INTEGER NOT NULL, read INTEGER NOT NULL DEFAULT 0,"
                + " media_path TEXT, media_url TEXT)");
        // Index on the conversation key that most message queries filter by.
        db.execSQL("CREATE INDEX IF NOT EXISTS messages_target ON " + TABLE_MESSAGES + " (target, is_group)");
        // One row per conversation, keyed by target and the group flag, so a user and a group with
        // the same name stay apart.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONVERSATIONS + " (target TEXT NOT NULL,"
                + " is_group INTEGER NOT NULL, name TEXT, ts INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (target, is_group))");
        // One row per member per message; seq alone identifies the message, so the group id is not
        // part of the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_MESSAGE_STATUS + " (group_id TEXT NOT NULL,"
                + " seq INTEGER NOT NULL, nick TEXT NOT NULL, status INTEGER NOT NULL,"
                + " ts_received INTEGER NOT NULL DEFAULT 0, ts_read INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (seq, nick))");
        // when the user last had each channel on screen (setChannelTs)
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL_TS + " (channel TEXT PRIMARY KEY, ts INTEGER NOT NULL)");
    }

    /**
     * Turns each value into text for selection arguments; callers pass a boolean as 1 or 0, since
     * String.valueOf(true) gives "true" and would not match the integer column.
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private static ChatMessage messageFromCursor(Cursor c) {
        // Positions follow MESSAGE_COLUMNS.
        return new ChatMessage(c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3) != 0, c.getString(4),
                c.getString(5), c.getInt(6), c.getLong(7), c.getInt(8), c.getInt(9) != 0, c.getInt(10) != 0,
                c.getString(11), c.getString(12));
    }

    /**
     * Keeps a message of the conversation with target (a nick or a group id) and moves the
     * conversation to its time; a user becomes one chatted with. Returns the message's seq.
     */
    public long addMessage(long remoteSeq, String target, boolean isGroup, String sender, String text, int type,
                           long ts, int status, boolean myMessage, boolean read) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("remote_seq", remoteSeq);
        values.put("target", target);
        values.put("is_group", isGroup ? 1 : 0);
        values.put("sender", sender);
        values.put("text", text);
        values.put("type", type);
        values.put("ts", ts);
        values.put("status", status);
        values.put("my_message", myMessage ? 1 : 0);
        values.put("read", read ? 1 : 0);
        // insert returns the new seq, or -1 when the row was not added.
        long seq = db.insert(TABLE_MESSAGES, null, values);
        // The conversation's ts becomes this message's ts, not the larger of the two times.
        touchConversation(target, isGroup, ts);
        if (!isGroup) {
            // Only private conversations mark their user as chatting; setChatting adds the user
            // row first when it is missing.
            setChatting(target, true);
        }
        return seq;
    }

    /** Keeps where a media message's file lies: on this device (mediaPath) and on the content server. */
    public void setMessageMedia(long seq, String mediaPath, String mediaUrl) {
        ContentValues values = new ContentValues();
        values.put("media_path", mediaPath);
        values.put("media_url", mediaUrl);
        // Media paths are set after the message row exists, by its seq.
        getWritableDatabase().update(TABLE_MESSAGES, values, "seq = ?", args(seq));
    }

    /** Whether a received message with that sender and sender's seq is kept already. */
    public boolean hasReceivedMessage(String sender, long remoteSeq) {
        // Only received messages count, and the sender compares ignoring case; remote_seq is per
        // sender, so the same number from two senders makes two different messages.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE_MESSAGES
                + " WHERE my_message = 0 AND sender = ? COLLATE NOCASE AND remote_seq = ?", args(sender, remoteSeq))) {
            return c.moveToFirst();
        }
    }

    public ChatMessage getMessage(long seq) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES
                + " WHERE seq = ?", args(seq))) {
            return c.moveToFirst() ? messageFromCursor(c) : null;
        }
    }

    /** The messages of a conversation, oldest first. */
    public List<ChatMessage> getMessages(String target, boolean isGroup) {
        List<ChatMessage> list = new ArrayList<>();
        // Ordered by local seq, which follows the order of storing, not the message's ts.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES
                + " WHERE target = ? COLLATE NOCASE AND is_group = ? ORDER BY seq", args(target, isGroup ? 1 : 0))) {
            while (c.moveToNext()) {
                list.add(messageFromCursor(c));
            }
        }
        return list;
    }

    /** The received messages of a conversation not yet read, oldest first. */
    public List<ChatMessage> getUnreadMessages(String target, boolean isGroup) {
        List<ChatMessage> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES
                + " WHERE target = ? COLLATE NOCASE AND is_group = ? AND my_message = 0 AND read = 0 ORDER BY seq",
                args(target, isGroup ? 1 : 0))) {
            while (c.moveToNext()) {
                list.add(messageFromCursor(c));
            }
        }
        return list;
    }

    public void setMessagesRead(String target, boolean isGroup) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Only received messages still unread are written, so messages of mine keep their delivery
        // status.
        getWritableDatabase().update(TABLE_MESSAGES, values,
                "target = ? COLLATE NOCASE AND is_group = ? AND my_message = 0 AND read = 0", args(target, isGroup ? 1 : 0));
    }

    /**
     * Moves one of my messages forward to status (a NotificationStatus ordinal): a state never goes
     * back, and a send error counts only before delivery. Returns whether it changed.
     */
    public boolean setMessageStatus(long seq, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The row changes only while its stored status ordinal is below the limit, so a second
        // READ for the same seq changes nothing and answers false; a send error uses DELIVERED as
        // its limit.
        int limit = status == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal()
                ? NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED.ordinal() : status;
        // Received messages, with my_message = 0, are never changed here.
        return getWritableDatabase().update(TABLE_MESSAGES, values, "seq = ? AND my_message = 1 AND status < ?",
                args(seq, limit)) > 0;
    }

    /** Marks read every message of mine in seq's conversation up to seq. Returns how many changed. */
    public int setMessagesReadUpTo(long seq) {
        // The conversation comes from the stored message, so an unknown seq changes nothing and
        // answers 0.
        ChatMessage message = getMessage(seq);
        if (message == null) {
            return 0;
        }
        int read = NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal();
        ContentValues values = new ContentValues();
        values.put("status", read);
        // Example: a read receipt for seq 40 also marks my messages 35 and 38 of that
        // conversation, if their status ordinal is still below READ's.
        return getWritableDatabase().update(TABLE_MESSAGES, values,
                "target = ? AND is_group = ? AND my_message = 1 AND seq <= ? AND status < ?",
                args(message.getTargetUser(), message.isGroup() ? 1 : 0, seq, read));
    }

    /** My messages of seq's conversation up to seq, newest first. */
    public List<ChatMessage> getMyMessagesUpTo(long seq) {
        List<ChatMessage> list = new ArrayList<>();
        ChatMessage message = getMessage(seq);
        if (message == null) {
            return list;
        }
        // Ordered newest first, with seq's own row included when it is mine.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES
                + " WHERE target = ? AND is_group = ? AND my_message = 1 AND seq <= ? ORDER BY seq DESC",
                args(message.getTargetUser(), message.isGroup() ? 1 : 0, seq))) {
            while (c.moveToNext()) {
                list.add(messageFromCursor(c));
            }
        }
        return list;
    }

    private void touchConversation(String target, boolean isGroup, long ts) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ts", ts);
        // Update comes first; only when no row matched is a new conversation inserted, so a stored
        // name is kept.
        if (db.update(TABLE_CONVERSATIONS, values, "target = ? COLLATE NOCASE AND is_group = ?",
                args(target, isGroup ? 1 : 0)) == 0) {
            values.put("target", target);
            values.put("is_group", isGroup ? 1 : 0);
            db.insert(TABLE_CONVERSATIONS, null, values);
        }
    }

    /** Keeps the name shown for a conversation (a user's or a group's name). */
    public void setConversationName(String target, boolean isGroup, String name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        if (db.update(TABLE_CONVERSATIONS, values, "target = ? COLLATE NOCASE AND is_group = ?",
                args(target, isGroup ? 1 : 0)) == 0) {
            values.put("target", target);
            values.put("is_group", isGroup ? 1 : 0);
            // A conversation created only by naming gets ts 0, so it sorts last until a message
            // touches it.
            values.put("ts", 0);
            db.insert(TABLE_CONVERSATIONS, null, values);
        }
    }

    /**
     * Column 4 counts unread received messages and column 5 is the seq of the newest message, null
     * when there is none; conversationFromCursor reads them by these positions.
     */
    private static final String CONVERSATION_QUERY = "SELECT c.target, c.is_group, c.name, c.ts,"
            + " (SELECT COUNT(*) FROM " + TABLE_MESSAGES + " m WHERE m.target = c.target COLLATE NOCASE"
            + " AND m.is_group = c.is_group AND m.my_message = 0 AND m.read = 0),"
            + " (SELECT MAX(m.seq) FROM " + TABLE_MESSAGES + " m WHERE m.target = c.target COLLATE NOCASE"
            + " AND m.is_group = c.is_group)"
            + " FROM " + TABLE_CONVERSATIONS + " c";

    private Conversation conversationFromCursor(Cursor c) {
        // The last message comes from a second query per conversation; with no messages it is
        // null.
        ChatMessage last = c.isNull(5) ? null : getMessage(c.getLong(5));
        return new Conversation(c.getString(0), c.getInt(1) != 0, c.getString(2), c.getLong(3), c.getInt(4), last);
    }

    /** The conversations that have messages, the most recent first. */
    public List<Conversation> getAllConversations() {
        List<Conversation> list = new ArrayList<>();
        // EXISTS hides conversations without messages, such as ones only named through
        // setConversationName.
        try (Cursor c = getReadableDatabase().rawQuery(CONVERSATION_QUERY
                + " WHERE EXISTS (SELECT 1 FROM " + TABLE_MESSAGES + " m WHERE m.target = c.target COLLATE NOCASE"
                + " AND m.is_group = c.is_group) ORDER BY c.ts DESC", null)) {
            while (c.moveToNext()) {
                list.add(conversationFromCursor(c));
            }
        }
        return list;
    }

    public Conversation getConversation(String target, boolean isGroup) {
        // Unlike getAllConversations, a conversation with no messages is returned too.
        try (Cursor c = getReadableDatabase().rawQuery(CONVERSATION_QUERY
                + " WHERE c.target = ? COLLATE NOCASE AND c.is_group = ?", args(target, isGroup ? 1 : 0))) {
            return c.moveToFirst() ? conversationFromCursor(c) : null;
        }
    }

    /** Forgets a conversation: its messages and what the members of a group did with them. */
    public void deleteConversation(String target, boolean isGroup) {
        SQLiteDatabase db = getWritableDatabase();
        String[] where = args(target, isGroup ? 1 : 0);
        db.beginTransaction();
        try {
            // Receipts are deleted first because their subquery finds the seqs through the
            // messages; deleting the messages first would leave the receipts behind.
            db.delete(TABLE_GROUP_MESSAGE_STATUS, "seq IN (SELECT seq FROM " + TABLE_MESSAGES
                    + " WHERE target = ? COLLATE NOCASE AND is_group = ?)", where);
            db.delete(TABLE_MESSAGES, "target = ? COLLATE NOCASE AND is_group = ?", where);
            db.delete(TABLE_CONVERSATIONS, "target = ? COLLATE NOCASE AND is_group = ?", where);
            if (!isGroup) {
                // setChatting takes the same connection from getWritableDatabase, so its write is
                // part of this transaction.
                setChatting(target, false);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps that member nick received (DELIVERED) or read (READ) my group message seq at ts; a
     * read member stays read.
     */
    public void setGroupMessageStatus(String groupId, long seq, String nick, int status, long ts) {
        SQLiteDatabase db = getWritableDatabase();
        int read = NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal();
        long tsReceived = ts;
        long tsRead = 0;
        // -1 stands for no stored row, so any status counts as higher and gets stored.
        int current = -1;
        try (Cursor c = db.rawQuery("SELECT status, ts_received, ts_read FROM " + TABLE_GROUP_MESSAGE_STATUS
                + " WHERE seq = ? AND nick = ? COLLATE NOCASE", args(seq, nick))) {
            // An existing row keeps its first receive time and any read time already stored.
            if (c.moveToFirst()) {
                current = c.getInt(0);
                tsReceived = c.getLong(1);
                tsRead = c.getLong(2);
            }
        }
        // Nothing is written unless the new status ordinal is above the stored one, so a repeated
        // or lower report leaves the row as it is.
        if (current >= status) {
            return;
        }
        // Only READ sets ts_read; a first report that is already READ also takes ts as its receive
        // time, since tsReceived starts at ts.
        if (status == read) {
            tsRead = ts;
        }
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("seq", seq);
        values.put("nick", nick);
        values.put("status", status);
        values.put("ts_received", tsReceived);
        values.put("ts_read", tsRead);
        // Replace on the (seq, nick) key writes the whole row, carrying the kept times forward.
        db.insertWithOnConflict(TABLE_GROUP_MESSAGE_STATUS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Who received or read my group message seq: the readers first, each part by time. */
    public List<GroupMessageStatus> getGroupMessageStatusFromMessage(String groupId, long seq) {
        List<GroupMessageStatus> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT group_id, seq, nick, status, ts_received, ts_read FROM "
                + TABLE_GROUP_MESSAGE_STATUS + " WHERE group_id = ? COLLATE NOCASE AND seq = ?"
                + " ORDER BY status DESC, ts_read, ts_received", args(groupId, seq))) {
            while (c.moveToNext()) {
                list.add(new GroupMessageStatus(c.getString(0), c.getLong(1), c.getString(2), c.getInt(3),
                        c.getLong(4), c.getLong(5)));
            }
        }
        return list;
    }

    /** All invites, the newest first. */
    public List<Invite> getAllInvites() {
        List<Invite> list = new ArrayList<>();
        // Sorted by the invite's ts, newest first, with no limit.
        try (Cursor c = getReadableDatabase().query(TABLE_INVITES, INVITE_COLUMNS, null, null, null, null, "ts DESC")) {
            while (c.moveToNext()) {
                list.add(readInvite(c));
            }
        }
        return list;
    }

    private static final String TABLE_CHANNEL_TS = "channel_ts";

    /** Keeps when the user last had the channel on screen (milliseconds). */
    public void setChannelTs(String channel, long timestampMs) {
        if (channel == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Lower-casing makes "News" and "news" one row, so a lookup has to use the lower-cased
        // name.
        values.put("channel", channel.toLowerCase());
        values.put("ts", timestampMs);
        SQLiteDatabase db = getWritableDatabase();
        // The table is also made here, so this write does not depend on onOpen having made it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL_TS + " (channel TEXT PRIMARY KEY, ts INTEGER NOT NULL)");
        db.insertWithOnConflict(TABLE_CHANNEL_TS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
