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
}
