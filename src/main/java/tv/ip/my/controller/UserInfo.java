/*
 * Holds one snapshot of the stored user; UserConf builds a new instance on each change instead of
 * updating a held one. Validity depends only on the three credentials, not on the type.
 */
package tv.ip.my.controller;

import android.text.TextUtils;

/**
 * The signed-in user as UserConf stored it: the chat credentials (nick, password, device id) and
 * the profile.
 */
public class UserInfo {
    /**
     * The values stored under the user_type config key; any other number counts as not a guest.
     */
    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_GUEST = 1;

    private String nick;
    private String password;
    private String deviceId;
    private String userName;
    private String userEmail;
    /**
     * The phone as UserConf joined it, such as "+55 1199", or null when no phone is stored.
     */
    private String qualifiedNumber;
    private int type;
    private String avatar;
    private boolean sharingLocation;

    public UserInfo(String nick, String password, String deviceId, String userName, String userEmail,
                    String qualifiedNumber, int type) {
        this.nick = nick;
        this.password = password;
        this.deviceId = deviceId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.qualifiedNumber = qualifiedNumber;
        this.type = type;
    }

    /**
     * True only when nick, password and device id are all non-null and non-empty;
     * ServicesController sets its authorization header only then.
     */
    public boolean isValidUserInfo() {
        return !TextUtils.isEmpty(nick) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(deviceId);
    }

    /**
     * The same test as isValidUserInfo, so a guest with stored credentials counts as registered.
     */
    public boolean isRegistered() {
        return isValidUserInfo();
    }

    public boolean isGuest() {
        return type == TYPE_GUEST;
    }

    public String getNick() {
        return nick;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getQualifiedNumber() {
        return qualifiedNumber;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Package-private, so only controller-package code such as UserConf sets it while building the
     * snapshot.
     */
    void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isSharingLocation() {
        return sharingLocation;
    }

    void setSharingLocation(boolean sharingLocation) {
        this.sharingLocation = sharingLocation;
    }

    /** The file id of the user's avatar, set after an upload. */
    public void setAvatarId(String avatarId) {
        // Writes the same field as setAvatar, but only in this instance; the config table is left
        // as it was, so the next updateUserInfo puts back the stored avatar.
        this.avatar = avatarId;
    }
}
