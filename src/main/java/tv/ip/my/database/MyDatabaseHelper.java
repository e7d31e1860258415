package tv.ip.my.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.ip.my.controller.AppController;
import tv.ip.my.model.MyUser;

/**
 * The app's local database. The config table keeps the settings as key/value text; a getter
 * answers null for a key that was never stored.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "my.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_CHANNEL_TS = "channel_ts";
    private static final String TABLE_USERS = "users";
    private static final String[] TABLES = {TABLE_CONFIG, TABLE_CHANNEL_TS, TABLE_USERS};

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
        db.execSQL("CREATE TABLE " + TABLE_CHANNEL_TS + " (channel TEXT PRIMARY KEY, ts INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (nick TEXT PRIMARY KEY, name TEXT, avatar_id TEXT,"
                + " following INTEGER NOT NULL DEFAULT 0, irm_user INTEGER NOT NULL DEFAULT 0,"
                + " chatting INTEGER NOT NULL DEFAULT 0)");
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

    /** Keeps when the user last had the channel on screen (milliseconds). */
    public void setChannelTs(String channel, long timestampMs) {
        if (channel == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("channel", channel.toLowerCase());
        values.put("ts", timestampMs);
        getWritableDatabase().insertWithOnConflict(TABLE_CHANNEL_TS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A known user (nick kept in lower case), or null. */
    public MyUser getUser(String nick) {
        if (nick == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_USERS,
                new String[]{"nick", "name", "avatar_id", "following", "irm_user", "chatting"}, "nick = ?",
                new String[]{nick.toLowerCase()}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MyUser user = new MyUser(cursor.getString(0));
            user.setName(cursor.getString(1));
            user.setAvatarId(cursor.getString(2));
            user.setFollowing(cursor.getInt(3) != 0);
            user.setIrmUser(cursor.getInt(4) != 0);
            user.setChatting(cursor.getInt(5) != 0);
            return user;
        }
    }

    /** Sets one column of a user's row, creating the row for a nick not yet known. */
    private void setUserValue(String nick, String column, Object value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues key = new ContentValues();
        key.put("nick", nick.toLowerCase());
        db.insertWithOnConflict(TABLE_USERS, null, key, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues values = new ContentValues();
        if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else {
            values.put(column, (String) value);
        }
        db.update(TABLE_USERS, values, "nick = ?", new String[]{nick.toLowerCase()});
    }

    private boolean getUserFlag(String nick, String column) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_USERS, new String[]{column}, "nick = ?",
                new String[]{nick.toLowerCase()}, null, null, null)) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    public void setFollowing(String nick, boolean following) {
        setUserValue(nick, "following", following);
    }

    /** The user is on the chat server (IRM), so messages can reach them. */
    public boolean isIrmUser(String nick) {
        return getUserFlag(nick, "irm_user");
    }

    public void setIrmUser(String nick, boolean irmUser) {
        setUserValue(nick, "irm_user", irmUser);
    }

    /** The user has a private conversation with this user. */
    public boolean isChattingUser(String nick) {
        return getUserFlag(nick, "chatting");
    }

    public void setChatting(String nick, boolean chatting) {
        setUserValue(nick, "chatting", chatting);
    }

    /** The user's avatar id, or null. */
    public String getAvatarId(String nick) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_USERS, new String[]{"avatar_id"}, "nick = ?",
                new String[]{nick.toLowerCase()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
