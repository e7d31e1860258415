/*
 * Stores the signed-in user's fields under fixed keys in MyDatabaseHelper's config table and
 * rebuilds the UserInfo that AppSettings holds from them. Each setter writes its keys first and
 * then calls updateUserInfo, which reads every key back, so AppSettings gets the stored state, not
 * just the arguments passed in. The phone and its country code are stored apart and joined only
 * when read. clearUserData removes every key and rebuilds, which leaves a UserInfo with null
 * credentials.
 */
package tv.ip.my.controller;

import android.content.Context;

import tv.ip.my.database.MyDatabaseHelper;

/**
 * Keeps the signed-in user in the config table. Every setter stores its value and reloads
 * AppSettings' UserInfo.
 */
public class UserConf {
    /**
     * Each key is listed again in clearUserData, so a new key has to be added there as well to be
     * forgotten on sign-out.
     */
    private static final String KEY_NICK = "user_nick";
    private static final String KEY_PASSWORD = "user_password";
    private static final String KEY_DEVICE_ID = "user_device_id";
    private static final String KEY_NAME = "user_name";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_AVATAR = "user_avatar";
    private static final String KEY_DDI = "user_ddi";
    private static final String KEY_PHONE = "user_phone";
    private static final String KEY_TYPE = "user_type";
    private static final String KEY_SHARING_LOCATION = "user_sharing_location";

    /**
     * Builds a new UserInfo from whatever the config table holds now; any key never stored reads
     * as null.
     */
    public void updateUserInfo(Context ctx, AppSettings settings) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        String ddi = db.getConfigStringValue(KEY_DDI);
        String phone = db.getConfigStringValue(KEY_PHONE);
        String number = null;
        if (phone != null && !phone.isEmpty()) {
            // Example: ddi "55" and phone "1199" give "+55 1199", and no ddi gives "+1199"; an
            // empty or missing phone leaves the number null even when a ddi is stored.
            number = (ddi == null || ddi.isEmpty()) ? "+" + phone : "+" + ddi + " " + phone;
        }
        // A type never stored, as after clearUserData, counts as TYPE_REGULAR.
        Integer type = db.getConfigIntValue(KEY_TYPE);
        UserInfo info = new UserInfo(db.getConfigStringValue(KEY_NICK), db.getConfigStringValue(KEY_PASSWORD),
                db.getConfigStringValue(KEY_DEVICE_ID), db.getConfigStringValue(KEY_NAME),
                db.getConfigStringValue(KEY_EMAIL), number, type == null ? UserInfo.TYPE_REGULAR : type);
        info.setAvatar(db.getConfigStringValue(KEY_AVATAR));
        // Boolean.TRUE.equals turns a missing value (null) into false.
        info.setSharingLocation(Boolean.TRUE.equals(db.getConfigBooleanValue(KEY_SHARING_LOCATION)));
        settings.setUserInfo(info);
    }

    /**
     * Only the credentials and the type are written; a name, email, phone or avatar stored earlier
     * stays as it was.
     */
    public void SaveUserData(String nick, String password, String deviceId, Context ctx, AppSettings settings) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        db.setConfigValue(KEY_NICK, nick);
        db.setConfigValue(KEY_PASSWORD, password);
        db.setConfigValue(KEY_DEVICE_ID, deviceId);
        db.setConfigValue(KEY_TYPE, UserInfo.TYPE_REGULAR);
        updateUserInfo(ctx, settings);
    }

    /**
     * Only the nick and the type change, so a password and device id stored before remain and
     * isValidUserInfo can still answer true for a guest.
     */
    public void setUserAsGuest(String nick, Context ctx, AppSettings settings) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        db.setConfigValue(KEY_NICK, nick);
        db.setConfigValue(KEY_TYPE, UserInfo.TYPE_GUEST);
        updateUserInfo(ctx, settings);
    }

    public void setPhone(String ddi, String phone, Context ctx, AppSettings settings) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        db.setConfigValue(KEY_DDI, ddi);
        db.setConfigValue(KEY_PHONE, phone);
        updateUserInfo(ctx, settings);
    }

    public void setUserName(String name, Context ctx, AppSettings settings) {
        store(KEY_NAME, name, ctx, settings);
    }

    public void setUserAvatar(String avatar, Context ctx, AppSettings settings) {
        store(KEY_AVATAR, avatar, ctx, settings);
    }

    public void setUserEmail(String email, Context ctx, AppSettings settings) {
        store(KEY_EMAIL, email, ctx, settings);
    }

    public void setSharingLocation(boolean on, Context ctx, AppSettings settings) {
        // Stored as the text "true" or "false", which updateUserInfo reads back through
        // getConfigBooleanValue.
        MyDatabaseHelper.getInstance().setConfigValue(KEY_SHARING_LOCATION, on);
        updateUserInfo(ctx, settings);
    }

    /**
     * The shared path for the plain text fields: write the value, then rebuild UserInfo.
     */
    private void store(String key, String value, Context ctx, AppSettings settings) {
        MyDatabaseHelper.getInstance().setConfigValue(key, value);
        updateUserInfo(ctx, settings);
    }

    /** Forgets the signed-in user. */
    public void clearUserData(Context ctx, AppSettings settings) {
        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        // Deleting the rows rather than writing nulls makes every getter answer null, so the
        // rebuilt UserInfo has no credentials and type TYPE_REGULAR.
        for (String key : new String[]{KEY_NICK, KEY_PASSWORD, KEY_DEVICE_ID, KEY_NAME, KEY_EMAIL, KEY_AVATAR, KEY_DDI,
                KEY_PHONE, KEY_TYPE, KEY_SHARING_LOCATION}) {
            db.removeConfigValue(key);
        }
        updateUserInfo(ctx, settings);
    }
}
