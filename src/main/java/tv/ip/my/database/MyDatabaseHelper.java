package tv.ip.my.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.ip.my.controller.AppController;

/**
 * The app's local database. The config table keeps the settings as key/value text; a getter
 * answers null for a key that was never stored.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "my.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONFIG = "config";
    private static final String[] TABLES = {TABLE_CONFIG};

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

    // Cloud-stream items kept on the device, and avatars -------------------------------------

    private static final String TABLE_CLS_MEDIA = "cls_media";
    private static final String TABLE_AVATAR = "avatar";

    /** The tables of this part, made on first use. */
    private SQLiteDatabase getMediaDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CLS_MEDIA + " (id TEXT PRIMARY KEY, title TEXT,"
                + " duration INTEGER, type TEXT, status TEXT, timestamp INTEGER, channel TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AVATAR + " (nick TEXT PRIMARY KEY, avatar_id TEXT)");
        return db;
    }

    /** Stores (or replaces) a library item not yet in the cloud; its id is its file's path. */
    public void setClsMedia(tv.ip.my.model.ClsMedia media) {
        ContentValues values = new ContentValues();
        values.put("id", media.getId());
        values.put("title", media.getTitle());
        values.put("duration", media.getDuration());
        values.put("type", media.getType().name());
        values.put("status", media.getStatus().name());
        values.put("timestamp", media.getTimestamp());
        values.put("channel", media.getChannel());
        getMediaDatabase().insertWithOnConflict(TABLE_CLS_MEDIA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateClsMediaStatus(String id, tv.ip.my.model.ClsMedia.Status status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        getMediaDatabase().update(TABLE_CLS_MEDIA, values, "id = ?", new String[]{id});
    }

    public void removeClsMedia(String id) {
        getMediaDatabase().delete(TABLE_CLS_MEDIA, "id = ?", new String[]{id});
    }

    /** The stored items, oldest first. */
    public java.util.List<tv.ip.my.model.ClsMedia> getAllClsMedia() {
        java.util.List<tv.ip.my.model.ClsMedia> list = new java.util.ArrayList<>();
        try (Cursor cursor = getMediaDatabase().query(TABLE_CLS_MEDIA,
                new String[]{"id", "title", "duration", "type", "status", "timestamp", "channel"},
                null, null, null, null, "timestamp")) {
            while (cursor.moveToNext()) {
                tv.ip.my.model.ClsMedia media = new tv.ip.my.model.ClsMedia();
                media.setId(cursor.getString(0));
                media.setTitle(cursor.getString(1));
                media.setDuration(cursor.getLong(2));
                media.setType(tv.ip.my.model.ClsMedia.MediaType.valueOf(cursor.getString(3)));
                media.setStatus(tv.ip.my.model.ClsMedia.Status.valueOf(cursor.getString(4)));
                media.setTimestamp(cursor.getLong(5));
                media.setChannel(cursor.getString(6));
                list.add(media);
            }
        }
        return list;
    }

    /** Keeps the avatar file id of a user. */
    public void setAvatar(String nick, String avatarId) {
        ContentValues values = new ContentValues();
        values.put("nick", nick);
        values.put("avatar_id", avatarId);
        getMediaDatabase().insertWithOnConflict(TABLE_AVATAR, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getAvatarId(String nick) {
        try (Cursor cursor = getMediaDatabase().query(TABLE_AVATAR, new String[]{"avatar_id"}, "nick = ?",
                new String[]{nick}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
