package tv.ip.my.model;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import tv.ip.my.controller.AppSettings;

/**
 * Channel data management
 */

public class ChannelData {
    /*
     * Channel Modes
     */
    public static final String MODERATED = "m";         // Channel is moderated
    public static final String MOBILE = "M";            // Mobile mode
    public static final String ADS = "C";               // internal advert
    public static final String CHANOP = "o";            // Give channel operator privilege
    public static final String BAN = "b";               // Ban those with matching mask
    public static final String VOICE = "v";             // Give voice privilege to user
    public static final String VOICELIMIT = "u";        // Set/remove voice limit
    public static final String KEY = "k";               // Set channelkey, ie password for joining channel
    public static final String OWNER = "w";             // Give "channel owner" status
    public static final String PERSISTENT = "P";        // Set/remove persistent channel
    public static final String SECRET = "s";            // Set/remove secret channel
    public static final String PRIVATE = "p";           // Set/remove private channel
    public static final String CHATHISTORY = "G";       // Set/remove chat history
    public static final String TEXTONLY = "T";          // Set/remove text only (no audio)
    public static final String SELFVOICE = "f";         // Set/remove self voice
    public static final String MULTIVOICE = "V";        // Set/remove multi voice
    public static final String SHOWUSERLIST = "U";      // Set/remove user list
    public static final String AUDIOONLY = "z";         // Set/remove audio only
    public static final String AUTOVOICE = "A";         // Set/remove auto voice
    public static final String VOICERX = "q";           // Voice receive

    public static final String BANMASK = "!*@*";
    public static final String NOPRIVMSGS = "n";        // No private messages

    /**
     * Neither list is synchronized and no method here locks, so use from several threads needs the
     * caller to serialise access.
     */
    private List<String> opUsers;
    private List<String> voiceUsers;
    private String owner;
    private boolean mobileEnabled;
    private boolean adsEnabled;
    private int adsTimer;
    private String adsTimerName;
    private boolean persistentEnabled;
    private boolean moderatedEnabled;
    private boolean keyEnabled;
    private String keyValue;
    private boolean secretEnabled;
    private boolean audioOnlyEnabled;
    private boolean autoVoiceEnabled;
    private boolean notificationEnabled;
    private int notificationPeriod;
    private boolean showUserList;
    private boolean textOnlyEnabled;
    private boolean selfVoiceEnabled;
    private int selfVoiceValue;
    private boolean chatHistoryEnabled;
    private boolean tribuneEnabled;
    private int tribuneDuration;
    private boolean multiVoiceEnabled;
    private boolean voiceLimitEnabled;
    private int voiceLimitValue;
    private boolean voiceRxEnabled;

    /**
     * Both lists are created by clear(), so after construction opUsers and voiceUsers are never
     * null and every other field holds its reset value.
     */
    public ChannelData() {
        clear();
    }

    /**
     * Channel modes
     * Closed (open = false): only these modes are valid, to avoid an undefined mode
     */
    @StringDef(open = false, value = {
            CHANOP,
            OWNER,
            VOICE,
            AUDIOONLY,
            AUTOVOICE,
            KEY,
            MOBILE,
            ADS,
            SECRET,
            MODERATED,
            PERSISTENT,
            NOPRIVMSGS,
            PRIVATE,
            TEXTONLY,
            SELFVOICE,
            VOICERX,
            CHATHISTORY,
            SHOWUSERLIST,
            MULTIVOICE,
            SECRET,
            VOICELIMIT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChMode {
    }

    /**
     * Clear channel data
     */
    public void clear() {
        // The lists are only null on the first call from the constructor; later calls empty them
        // in place instead of replacing them.
        if (opUsers == null) {
            opUsers = new ArrayList<>();
        } else {
            opUsers.clear();
        }
        if (voiceUsers == null) {
            voiceUsers = new ArrayList<>();
        } else {
            voiceUsers.clear();
        }
        owner = null;
        mobileEnabled = false;
        moderatedEnabled = false;
        audioOnlyEnabled = false;
        autoVoiceEnabled = false;
        secretEnabled = false;
        keyEnabled = false;
        keyValue = null;
        adsTimer = 0;
        adsEnabled = false;
        adsTimerName = null;
        persistentEnabled = false;
        notificationEnabled = false;
        // notificationPeriod resets to -1 while every other number resets to 0, so
        // getNotificationPeriod() returns -1 until setNotificationPeriod() is called.
        notificationPeriod = -1;
        textOnlyEnabled = false;
        selfVoiceEnabled = false;
        selfVoiceValue = 0;
        voiceRxEnabled = false;
        showUserList = false;
        chatHistoryEnabled = false;
        tribuneEnabled = false;
        tribuneDuration = 0;
        multiVoiceEnabled = false;
        voiceLimitEnabled = false;
        voiceLimitValue = 0;
    }

    /**
     * Add mode to channel
     *
     * @param mode Mode to be added
     */
    public void addMode(@ChMode String mode, String value) {

        // Switching on a null mode throws NullPointerException. Modes with no case here, such as
        // NOPRIVMSGS, PRIVATE and BAN, change nothing.
        switch (mode) {
            case CHANOP:
                // value is the nickname. The list keeps each nickname at most once, so a repeated
                // grant changes nothing.
                addOperator(value);
                break;
            case VOICE:
                addVoiceUser(value);
                break;
            case AUTOVOICE:
                setAutoVoiceEnabled(true);
                break;
            case AUDIOONLY:
                setAudioOnlyEnabled(true);
                break;
            case KEY:
                setKeyEnabled(true);
                // The key is stored exactly as given, including null.
                setKeyValue(value);
                break;
            case MOBILE:
                setMobileEnabled(true);
                break;
            case ADS:
                // value is read as "name-timer" or a plain timer; see setAdsEnabled for how each
                // form is parsed.
                setAdsEnabled(true, value);
                break;
            case SECRET:
                setSecretEnabled(true);
                break;
            case OWNER:
                // Only one owner is kept, and a new one replaces the previous one.
                setOwner(value);
                break;
            case PERSISTENT:
                setPersistentEnabled(true);
                break;
            case MODERATED:
                setModeratedEnabled(true);
                break;
            case TEXTONLY:
                setTextOnlyEnabled(true);
                break;
            case SELFVOICE:
                setSelfVoiceEnabled(true);
                // A null or empty value keeps the previous selfVoiceValue; a non-numeric one sets
                // it to 0.
                setSelfVoiceValue(value);
                break;
            case VOICERX:
                setVoiceRxEnabled(true);
                break;
            case CHATHISTORY:
                setChatHistoryEnabled(true);
                break;
            case SHOWUSERLIST:
                setShowUserList(true);
                break;
            case MULTIVOICE:
                setMultiVoiceEnabled(true);
                break;
            case VOICELIMIT:
                setVoiceLimitEnabled(true);
                // Parsed by the same rules as the self voice value: null or empty keeps the old
                // number, bad text gives 0.
                setVoiceLimitValue(value);
                break;
        }
    }

    /**
     * Remove mode from channel
     *
     * @param mode Mode to be removed
     */
    public void removeMode(@ChMode String mode, String value) {

        // Mirrors addMode, and the same modes are ignored here.
        switch (mode) {
            case CHANOP:
                removeOperator(value);
                break;
            case VOICE:
                removeVoiceUser(value);
                break;
            case AUTOVOICE:
                setAutoVoiceEnabled(false);
                break;
            case AUDIOONLY:
                setAudioOnlyEnabled(false);
                break;
            case KEY:
                // The key is dropped whatever value is passed.
                setKeyEnabled(false);
                setKeyValue(null);
                break;
            case MOBILE:
                setMobileEnabled(false);
                break;
            case ADS:
                // Passing null keeps adsTimer and adsTimerName, so after removal the getters still
                // return the last values until clear().
                setAdsEnabled(false, null);
                break;
            case SECRET:
                setSecretEnabled(false);
                break;
            case OWNER:
                // The owner is cleared whatever nickname is passed, even one that differs from the
                // current owner.
                setOwner(null);
                break;
            case PERSISTENT:
                setPersistentEnabled(false);
                break;
            case MODERATED:
                setModeratedEnabled(false);
                break;
            case TEXTONLY:
                setTextOnlyEnabled(false);
                break;
            case SELFVOICE:
                setSelfVoiceEnabled(false);
                // "0" is what resets the number; passing null here would leave the old value in
                // place.
                setSelfVoiceValue("0");
                break;
            case VOICERX:
                setVoiceRxEnabled(false);
                break;
            case CHATHISTORY:
                setChatHistoryEnabled(false);
                break;
            case SHOWUSERLIST:
                setShowUserList(false);
                break;
            case MULTIVOICE:
                setMultiVoiceEnabled(false);
                break;
            case VOICELIMIT:
                setVoiceLimitEnabled(false);
                setVoiceLimitValue("0");
                break;
        }
    }

    // special list modes

    /**
     * Add a nickname to operators list
     *
     * @param nickname User nickname
     * @return true on change current data, false otherwise
     */
    private boolean addOperator(@NonNull String nickname) {

        // contains() compares with String.equals, so nicknames are case-sensitive: "Bob" and "bob"
        // are separate entries.
        if (!opUsers.contains(nickname)) {
            opUsers.add(nickname);
            return true;
        }

        return false;
    }

    /**
     * Remove a nickname from operators list
     *
     * @param nickname User nickname
     * @return true on change current data, false otherwise
     */
    private boolean removeOperator(@NonNull String nickname) {

        // addOperator never inserts duplicates, so a single remove() takes the nickname out
        // completely.
        if (opUsers.contains(nickname)) {
            opUsers.remove(nickname);
            return true;
        }

        return false;
    }

    /**
     * Check given nickname is an operator
     *
     * @param nickname User nickname
     * @return true given user is operator, false otherwise
     */
    public boolean isOperator(String nickname) {

        return opUsers.contains(nickname);
    }

    public List<String> getOpUsers() {
        // Returns a copy: changes to it do not reach opUsers, and later mode changes do not show
        // up in it.
        return new ArrayList<>(opUsers);
    }

    /**
     * Add a nickname to voice users list
     *
     * @param nickname User nickname
     * @return true on change current data, false otherwise
     */
    private boolean addVoiceUser(@NonNull String nickname) {

        if (!voiceUsers.contains(nickname)) {
            voiceUsers.add(nickname);
            return true;
        }

        return false;
    }

    /**
     * Remove a nickname from voice users list
     *
     * @param nickname User nickname
     * @return true on change current data, false otherwise
     */
    private boolean removeVoiceUser(@NonNull String nickname) {

        if (voiceUsers.contains(nickname)) {
            voiceUsers.remove(nickname);
            return true;
        }

        return false;
    }

    /**
     * Check given nickname is a voice user
     *
     * @param nickname User nickname
     * @return true given user is voice user, false otherwise
     */
    public boolean isVoiceUser(String nickname) {

        return voiceUsers.contains(nickname);
    }


    // end of special list modes

    /**
     * Check if AudioOnly mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isAudioOnlyEnabled() {
        return audioOnlyEnabled;
    }

    private void setAudioOnlyEnabled(boolean audioOnlyEnabled) {
        this.audioOnlyEnabled = audioOnlyEnabled;
    }

    /**
     * Check if AutoVoice mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isAutoVoiceEnabled() {
        return autoVoiceEnabled;
    }

    /**
     * Enable/disable AutoVoice
     */
    private void setAutoVoiceEnabled(boolean autoVoiceEnabled) {
        this.autoVoiceEnabled = autoVoiceEnabled;
    }

    /**
     * Check if channel Key mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isKeyEnabled() {
        return keyEnabled;
    }

    /**
     * Enable/disable channel Key mode
     */
    private void setKeyEnabled(boolean keyEnabled) {
        this.keyEnabled = keyEnabled;
    }

    /**
     * Get channel key
     *
     * @return channel key
     */
    public String getKeyValue() {
        return keyValue;
    }

    /**
     * Set channel key
     */
    private void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }


    /**
     * Check if Mobile mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isMobileEnabled() {
        // Also true whenever AppSettings.IsMobileModeEnabled() returns false, so callers cannot
        // tell a set M mode apart from the app setting being off.
        return mobileEnabled || !AppSettings.IsMobileModeEnabled();
    }

    /**
     * Enable/disable Mobile mode
     */
    private void setMobileEnabled(boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    /**
     * Check if Secret mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isSecretEnabled() {
        return secretEnabled;
    }

    /**
     * Enable/disable Secret mode
     */
    private void setSecretEnabled(boolean secretEnabled) {
        this.secretEnabled = secretEnabled;
    }

    /**
     * Get owner
     *
     * @return Owner nickname
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Set owner
     *
     * @param owner Owner nickname
     */
    private void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Enable/disable ADS mode
     *
     * @param adsEnabled Enable ADS mode
     * @param timer      ADS timer, optionally as "name-timer", or NULL to keep the current timer
     */
    private void setAdsEnabled(boolean adsEnabled, String timer) {
        // The flag is set first and stands even if the timer text later fails to parse.
        this.adsEnabled = adsEnabled;

        if (timer != null && !timer.isEmpty()) {
            // Example: "promo-30" sets adsTimerName to "promo" and adsTimer to 30; "45" sets only
            // adsTimer to 45 and keeps the previous name.
            if (timer.contains("-")) {
                // split() drops trailing empty pieces: "promo-" gives one element, so the [1]
                // lookup throws and is caught and adsTimer stays; "-" alone gives none, so both
                // stay. "a-b-30" tries to parse "b", so the 30 is never read.
                String[] timerParts = timer.split("-");
                try {
                    adsTimerName = timerParts[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // On a parse failure the previous adsTimer is kept, unlike the self voice and
                    // voice limit values, which fall back to 0.
                    adsTimer = Integer.parseInt(timerParts[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    adsTimer = Integer.parseInt(timer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Check if Moderated mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isModeratedEnabled() {
        return moderatedEnabled;
    }

    /**
     * Enable/disable Moderated mode
     *
     * @param moderatedEnabled true if enabled, false otherwise
     */
    public void setModeratedEnabled(boolean moderatedEnabled) {
        // This setter is public, like those for persistence, user list, chat history, multi voice
        // and voice limit, so these fields can change without going through addMode or removeMode.
        this.moderatedEnabled = moderatedEnabled;
    }

    /**
     * Check if Ads mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Get Ads timer
     *
     * @return Ads timer
     */
    public int getAdsTimer() {
        return adsTimer;
    }

    /**
     * Get Ads timer name
     */
    public String getAdsTimerName() {
        return adsTimerName;
    }

    /**
     * Check if Persistent mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isPersistentEnabled() {
        return persistentEnabled;
    }

    /**
     * Enable/disable Persistent mode
     */
    public void setPersistentEnabled(boolean persistentEnabled) {
        this.persistentEnabled = persistentEnabled;
    }

    /**
     * Check if VoiceRx mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isVoiceRxEnabled() {
        return voiceRxEnabled;
    }

    /**
     * Enable/disable VoiceRx mode
     */
    private void setVoiceRxEnabled(boolean voiceRxEnabled) {
        this.voiceRxEnabled = voiceRxEnabled;
    }

    /**
     * Check if TextOnly mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isTextOnlyEnabled() {
        return textOnlyEnabled;
    }

    /**
     * Enable/disable TextOnly mode
     */
    private void setTextOnlyEnabled(boolean textOnlyEnabled) {
        this.textOnlyEnabled = textOnlyEnabled;
    }

    /**
     * Check if SelfVoice mode is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isSelfVoiceEnabled() {
        return selfVoiceEnabled;
    }

    /**
     * Enable/disable SelfVoice mode
     */
    private void setSelfVoiceEnabled(boolean selfVoiceEnabled) {
        this.selfVoiceEnabled = selfVoiceEnabled;
    }

    /**
     * Get SelfVoice value
     *
     * @return SelfVoice value
     */
    public int getSelfVoiceValue() {
        return selfVoiceValue;
    }

    /**
     * Set SelfVoice value
     */
    private void setSelfVoiceValue(String selfVoice) {
        // Null or empty input keeps the current value; "12" gives 12, while "x" or a number
        // outside the int range gives 0.
        if (selfVoice != null && !selfVoice.isEmpty()) {
            try {
                this.selfVoiceValue = Integer.parseInt(selfVoice);
            } catch (Exception e) {
                e.printStackTrace();
                this.selfVoiceValue = 0;
            }
        }
    }

    /**
     * Notification and tribune fields are set only through their public setters; no mode letter in
     * addMode or removeMode touches them.
     */
    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public int getNotificationPeriod() {
        return notificationPeriod;
    }

    public void setNotificationPeriod(int notificationPeriod) {
        this.notificationPeriod = notificationPeriod;
    }

    public boolean isShowUserList() {
        return showUserList;
    }

    public void setShowUserList(boolean showUserList) {
        this.showUserList = showUserList;
    }

    public boolean isChatHistoryEnabled() {
        return chatHistoryEnabled;
    }

    public void setChatHistoryEnabled(boolean chatHistoryEnabled) {
        this.chatHistoryEnabled = chatHistoryEnabled;
    }

    public boolean isTribuneEnabled() {
        return tribuneEnabled;
    }

    public void setTribuneEnabled(boolean tribuneEnabled) {
        this.tribuneEnabled = tribuneEnabled;
    }

    public int getTribuneDuration() {
        return tribuneDuration;
    }

    public void setTribuneDuration(int tribuneDuration) {
        this.tribuneDuration = tribuneDuration;
    }

    public boolean isMultiVoiceEnabled() {
        return multiVoiceEnabled;
    }

    public void setMultiVoiceEnabled(boolean multiVoiceEnabled) {
        this.multiVoiceEnabled = multiVoiceEnabled;
    }

    public boolean isVoiceLimitEnabled() {
        return voiceLimitEnabled;
    }

    public void setVoiceLimitEnabled(boolean voiceLimitEnabled) {
        this.voiceLimitEnabled = voiceLimitEnabled;
    }

    public int getVoiceLimitValue() {
        return voiceLimitValue;
    }

    /**
     * Same rules as setSelfVoiceValue: null or empty keeps the current value, unparsable text
     * gives 0.
     */
    public void setVoiceLimitValue(String voiceLimitValue) {
        if (voiceLimitValue != null && !voiceLimitValue.isEmpty()) {
            try {
                this.voiceLimitValue = Integer.parseInt(voiceLimitValue);
            } catch (Exception e) {
                e.printStackTrace();
                this.voiceLimitValue = 0;
            }
        }
    }

    /**
     * Dump channel data
     */
    public void dump(String tag) {
        // Ads and tribune fields are not logged here; getModesLog() includes tribune but not ads.
        Log.d(tag, "opUsers: " + opUsers.toString());
        Log.d(tag, "voiceUsers: " + voiceUsers.toString());
        Log.d(tag, "owner: " + owner);
        Log.d(tag, "mobileEnabled: " + mobileEnabled);
        Log.d(tag, "keyEnabled: " + keyEnabled);
        Log.d(tag, "keyValue: " + keyValue);
        Log.d(tag, "secretEnabled: " + secretEnabled);
        Log.d(tag, "audioOnlyEnabled: " + audioOnlyEnabled);
        Log.d(tag, "autoVoiceEnabled: " + autoVoiceEnabled);
        Log.d(tag, "persistentEnabled: " + persistentEnabled);
        Log.d(tag, "moderatedEnabled: " + moderatedEnabled);
        Log.d(tag, "notificationEnabled: " + notificationEnabled);
        Log.d(tag, "notificationPeriod: " + notificationPeriod);
        Log.d(tag, "textOnlyEnabled: " + textOnlyEnabled);
        Log.d(tag, "selfVoiceEnabled: " + selfVoiceEnabled);
        Log.d(tag, "selfVoiceValue: " + selfVoiceValue);
        Log.d(tag, "voiceRxEnabled: " + voiceRxEnabled);
        Log.d(tag, "showUserList: " + showUserList);
        Log.d(tag, "chatHistoryEnabled: " + chatHistoryEnabled);
        Log.d(tag, "multiVoiceEnabled: " + multiVoiceEnabled);
        Log.d(tag, "voiceLimitEnabled: " + voiceLimitEnabled);
        Log.d(tag, "voiceLimitValue: " + voiceLimitValue);
    }

    /**
     * Get current channel modes summary (log)
     *
     * @return Modes summary
     */
    public String getModesLog() {
        String modes = "";

        // A blank line separates modes, and a single newline marks a second field of the same
        // mode, as for KEY, SELFVOICE and VOICELIMIT.
        modes = modes.concat("\n\n[" + CHANOP + "] opUsers: " + opUsers.toString());
        modes = modes.concat("\n\n[" + VOICE + "] voiceUsers: " + voiceUsers.toString());
        modes = modes.concat("\n\n[" + OWNER + "] owner: " + owner);
        modes = modes.concat("\n\n[" + MOBILE + "] mobileEnabled: " + mobileEnabled);
        modes = modes.concat("\n\n[" + KEY + "] keyEnabled: " + keyEnabled);
        modes = modes.concat("\n[" + KEY + "] keyValue: " + keyValue);
        modes = modes.concat("\n\n[" + SECRET + "] secretEnabled: " + secretEnabled);
        modes = modes.concat("\n\n[" + AUDIOONLY + "] audioOnlyEnabled: " + audioOnlyEnabled);
        modes = modes.concat("\n\n[" + AUTOVOICE + "] autoVoiceEnabled: " + autoVoiceEnabled);
        modes = modes.concat("\n\n[" + PERSISTENT + "] persistentEnabled: " + persistentEnabled);
        modes = modes.concat("\n\n[" + MODERATED + "] moderatedEnabled: " + moderatedEnabled);
        modes = modes.concat("\n\n[" + TEXTONLY + "] textOnlyEnabled: " + textOnlyEnabled);
        modes = modes.concat("\n\n[" + SELFVOICE + "] selfVoiceEnabled: " + selfVoiceEnabled);
        modes = modes.concat("\n[" + SELFVOICE + "] selfVoiceValue: " + selfVoiceValue);
        modes = modes.concat("\n\n[" + VOICERX + "] voiceRxEnabled: " + voiceRxEnabled);
        modes = modes.concat("\n\n[" + SHOWUSERLIST + "] showUserList: " + showUserList);
        modes = modes.concat("\n\n[" + CHATHISTORY + "] chatHistoryEnabled: " + chatHistoryEnabled);
        modes = modes.concat("\n\n[" + MULTIVOICE + "] multiVoiceEnabled: " + multiVoiceEnabled);
        modes = modes.concat("\n\n[" + VOICELIMIT + "] voiceLimitEnabled: " + voiceLimitEnabled);
        modes = modes.concat("\n[" + VOICELIMIT + "] voiceLimitValue: " + voiceLimitValue);
        // Notification and tribune have no mode letter, so they are printed without a bracketed
        // prefix.
        modes = modes.concat("\n\nnotificationEnabled: " + notificationEnabled);
        modes = modes.concat("\nnotificationPeriod: " + notificationPeriod);
        modes = modes.concat("\n\ntribuneEnabled: " + tribuneEnabled);
        modes = modes.concat("\ntribuneDuration: " + tribuneDuration);

        return modes;
    }
}
