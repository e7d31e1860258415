package tv.ip.my.controller;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.model.MobileNetworkInfo;
import tv.ip.my.model.ServerHosts;
import tv.ip.permission.Permission;
import tv.ip.platform.NotificationParams;

/**
 * Chooses between the default and sponsored server hosts, based on the mobile network (mcc/mnc)
 * and the sponsor settings fetched for it. Sponsored hosts are used only on a mobile connection,
 * and only after settings have supplied them.
 */
public class SponsorController implements MobileNetworkManager.MobileNetworkEvents {

    private static final String TAG = "SponsorController";

    private Context mContext;
    private SponsorEvents mDelegate;

    private MobileNetworkInfo currentConnection;
    private MobileNetworkManager mobileNetworkManager;

    private Set<String> channelsEnabled;
    private ServerHosts defaultServerHosts;
    private ServerHosts sponsoredServerHosts;
    private ServerHosts currentServerHosts;

    private boolean isCallEnabled = false;
    private boolean isVideocallEnabled = false;
    private boolean isChannelAttachmentEnabled = true;
    private boolean isChatAndControlEnabled = false;
    private boolean isAttachmentEnabled = false;
    private String operatorName = "";

    private ResponseListener responseListener;

    private Handler getSponsorSettingsHandler; // this runnable will retry on error until terminate()
    private Runnable getSponsorSettingsRunnable;
    private volatile boolean terminated = false;

    private boolean initWithoutPermission = false;

    public SponsorController(Context context, SponsorEvents delegate) {
        Log.d(TAG, "SponsorController constructor");
        mContext = context;
        mDelegate = delegate;

        // From API 22 on, a missing READ_PHONE_STATE permission only sets this flag; construction
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !Permission.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE))
            initWithoutPermission = true;

        mobileNetworkManager = new MobileNetworkManager(mContext, this);
        channelsEnabled = new HashSet<>();
        defaultServerHosts = mDelegate.getDefaultServerHosts();
        currentServerHosts = new ServerHosts(defaultServerHosts);

        responseListener = new ResponseListener () {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // A missing "body" throws JSONException out of onSuccess, leaving every setting
                // unchanged.
                JSONObject body = ((JSONObject)response).getJSONObject("body");

                if (AppController.DEBUG) Log.d(TAG, "getSponsorSettings: onSuccess: " + body.toString());

                JSONArray channels = body.optJSONArray("channels");
                // Only the answering operator's channels stay sponsored; an earlier operator's are dropped.
                channelsEnabled.clear();
                if ( channels != null) {
                    // Empty uids are skipped and duplicates collapse in the set.
                    for (int i = 0; i < channels.length(); i++) {
                        String uid = channels.optString(i);
                        if (!uid.isEmpty()) {
                            channelsEnabled.add(uid);
                        }
                    }
                }

                // optBoolean yields false for a missing key, so an omitted feature ends up
                // disabled.
                isCallEnabled = body.optBoolean("audio");
                isVideocallEnabled = body.optBoolean("video");
                isAttachmentEnabled = body.optBoolean("attach");

                // Channel attachments are always re-enabled on each successful response, whatever
                // the body holds.
                isChannelAttachmentEnabled = true;

                isChatAndControlEnabled = body.optBoolean("other");
                operatorName = body.optString("provider", "");

                String irmServer = body.optString("irm_server", null);
                int irmPort = body.optInt("irm_port", 0);
                String masServer = body.optString("mas_server", null);
                String contentServer = body.optString("static_content", null);

                // Sponsored hosts are built only when all three hosts are present. The port
                // defaults to 0 and is not checked. A null result turns off every sponsored choice
                // below.
                if (irmServer != null && masServer != null && contentServer != null) {
                    sponsoredServerHosts = new ServerHosts(irmServer, irmPort, masServer, contentServer);
                } else {
                    sponsoredServerHosts = null;
                }

                // The delegate is called on the main looper, and its exceptions are caught so they
                // do not escape the posted runnable.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDelegate.updateConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType type) {
                if (AppController.DEBUG) Log.d(TAG, "getSponsorSettings: onError");
                // Removing before posting keeps at most one retry pending. Retries run every 5000
                // ms until terminate(), and each one reads currentConnection when it runs, not the
                // mcc/mnc that failed.
                getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
                if (!terminated) getSponsorSettingsHandler.postDelayed(getSponsorSettingsRunnable, 5000);

                if (AppController.DEBUG) {
                    try {
                        Log.d(TAG, "getSponsorSettings: onSuccess: " + ((JSONObject)response).toString());
                    } catch (Exception e) { }
                }
            }
        };

        getSponsorSettingsHandler = new Handler(mContext.getMainLooper());
        getSponsorSettingsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
                    // currentConnection is null before initialize(). The resulting exception is
                    // caught here, so this retry then stops.
                    AppController.getInstance().getMyServicesController().getSponsorSettings(
                            currentConnection.getMcc(),
                            currentConnection.getMnc(),
                            responseListener
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Must run before start() and the server getters, which dereference currentConnection without
     * a null check. It reloads the defaults from the delegate, dropping any values set through
     * setDefault*.
     */
    public void initialize() {
        Log.d(TAG, "SponsorController init");
        terminated = false;

        // refresh default servers
        defaultServerHosts = mDelegate.getDefaultServerHosts();
        currentServerHosts = new ServerHosts(defaultServerHosts);
        currentConnection = mobileNetworkManager.initialize();
    }

    public void start() {
        Log.d(TAG, "SponsorController start");
        // Unlike the retry runnable, this does not catch a null currentConnection.
        AppController.getInstance().getMyServicesController().getSponsorSettings(
                currentConnection.getMcc(),
                currentConnection.getMnc(),
                responseListener
        );
    }

    public void terminate() {
        Log.d(TAG, "SponsorController terminate");
        terminated = true;
        getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
        mobileNetworkManager.terminate();
    }

    /**
     * Returns true if globally (call=true) or the channel (call=false) is sponsored
     *
     * @param call should check global or specific configuration
     * @return true if the user can use the service in the current channel
     */
    public boolean isChannelEnabled(String channelUid, boolean call) {
        // With call=true the channel is ignored and only the global audio flag counts.
        if (call) {
            return isCallEnabled;
        } else {
            return isChannelEnabled(channelUid);
        }
    }

    /**
     * Returns true if the channel is sponsored
     */
    public boolean isChannelEnabled(String channelUid) {
        if (channelsEnabled.contains(channelUid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False until a connection is known.
     */
    public boolean isTrustable() {
        if (currentConnection != null) {
            return currentConnection.isTrustable();
        }

        return false;
    }

    /**
     * Returns the MAS server to be used depending on the current network and activity
     *
     * If on a mobile network and is a sponsored service, returns the sponsored MAS server.
     * Otherwise return the default MAS server.
     *
     * @param chat true if it is for a chat related function
     * @param file true if it is for file related function
     * @param channelUid The channelUid to check for sponsoring
     * @param call true if it is call, false if it is a videocall
     * @return the MAS server to be used
     */
    public String getMasServer(boolean chat, boolean file, String channelUid, boolean call) {
        if (httpServerSponsorEnabled(chat, file, channelUid, call)) {
            return sponsoredServerHosts.getMasHost();
        } else {
            return defaultServerHosts.getMasHost();
        }
    }

    /**
     * Returns the IRM server to be used depending on the current network and activity
     *
     * If on a mobile network and is a sponsored service, returns the sponsored IRM server.
     * Otherwise return the default IRM server.
     *
     * @param channelUid The channelUid to check for sponsoring
     * @param call true if it is call, false if it is a videocall
     * @param videocall true if it is a videocall
     * @param sponsorEnabled set to whether the sponsored server is used
     * @return the IRM server to be used
     */
    public String getIrmServer(String channelUid, boolean call, boolean videocall, AtomicBoolean sponsorEnabled) {
        boolean useSponsored = false;

        if (currentConnection.isMobile() && sponsoredServerHosts != null) {
            if (channelUid != null) {
                boolean channelEnabled = isChannelEnabled(channelUid, call);
                // For a call, channelEnabled (the audio flag) only applies when videocall is true
                // or video is enabled. Example: call=true, videocall=false and video disabled
                // gives the default host even when audio is on. Without a channel, the
                // chat-and-control flag decides.
                if (!call || videocall || isVideocallEnabled) {
                    useSponsored = channelEnabled;
                }
            } else {
                useSponsored = isChatAndControlEnabled;
            }
        }

        // Always set, so the caller's flag matches the host returned.
        sponsorEnabled.set(useSponsored);
        if (useSponsored) {
            return sponsoredServerHosts.getIrmHost();
        } else {
            return defaultServerHosts.getIrmHost();
        }
    }

    /**
     * Returns the IRM server port to be used depending on the current network and activity
     *
     * If on a mobile network and is a sponsored service, returns the sponsored IRM server port.
     * Otherwise return the default IRM server port.
     *
     * @param channelUid The channelUid to check for sponsoring
     * @param call true if it is call, false if it is a videocall
     * @param videocall true if it is a videocall
     * @param sponsorEnabled set to whether the sponsored server is used
     * @return the IRM server port to be used
     */
    public int getIrmServerPort(String channelUid, boolean call, boolean videocall, AtomicBoolean sponsorEnabled) {
        boolean useSponsored = false;

        // Same rule as getIrmServer. Keep the two in step so the host and the port come from the
        // same set.
        if (currentConnection.isMobile() && sponsoredServerHosts != null) {
            if (channelUid != null) {
                boolean channelEnabled = isChannelEnabled(channelUid, call);
                if (!call || videocall || isVideocallEnabled) {
                    useSponsored = channelEnabled;
                }
            } else {
                useSponsored = isChatAndControlEnabled;
            }
        }

        sponsorEnabled.set(useSponsored);
        if (useSponsored) {
            return sponsoredServerHosts.getIrmPort();
        } else {
            return defaultServerHosts.getIrmPort();
        }
    }

    public String replaceStorageServerUrl(String url, boolean chat, boolean file, String channelUid, boolean call) {
        if (httpServerSponsorEnabled(chat, file, channelUid, call)) {
            // si la url no contiene el default, no se va a cambiar
            return url.replace(defaultServerHosts.getContentHost(), sponsoredServerHosts.getContentHost());
        } else {
            return url;
        }
    }

    /**
     * Returns the content server to be used depending on the current network and activity
     *
     * If on a mobile network and is a sponsored service, returns the sponsored content server.
     * Otherwise return the default Content server.
     *
     * @param chat true if it is for a chat related function
     * @param file true if it is for file related function
     * @param channelUid The channelUid to check for sponsoring
     * @param call true if it is call, false if it is a videocall
     * @return the content server to be used
     */
    public String getStorageServer(boolean chat, boolean file, String channelUid, boolean call) {
        if (httpServerSponsorEnabled(chat, file, channelUid, call)) {
            return sponsoredServerHosts.getContentHost();
        } else {
            return defaultServerHosts.getContentHost();
        }
    }

    /**
     * Needs chat or file set; with both false the result is always false. For a given channel, the
     * channel flag decides for both kinds, since channel attachments stay enabled. Without a
     * channel, chat uses the chat-and-control flag and file uses the attachment flag.
     */
    private boolean httpServerSponsorEnabled(boolean chat, boolean file, String channelUid, boolean call) {
        if (currentConnection.isMobile() && sponsoredServerHosts != null) {
            boolean isChannel = false;
            boolean channelEnabled = false;

            if (channelUid != null) {
                isChannel = true;
                channelEnabled = isChannelEnabled(channelUid, call);
            }

            // a channel that is not sponsored is never sponsored
            if (isChannel && !channelEnabled) {
                return false;
            }

            if (chat) {
                if (isChatAndControlEnabled || (isChannel && channelEnabled)) {
                    return true;
                }
            }

            if (file) {
                if (isAttachmentEnabled || (isChannel && channelEnabled && isChannelAttachmentEnabled)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the current hosts change. The sponsor routing getters read the default and sponsored
     * hosts, never these.
     */
    public void setCurrentIrmServer(String serverHost, int serverPort) {
        currentServerHosts.setIrmHost(serverHost);
        currentServerHosts.setIrmPort(serverPort);
    }

    public void setCurrentContentServer(String serverHost) {
        currentServerHosts.setContentHost(serverHost);
    }

    public void setDefaultIrmServer(String serverHost, int serverPort) {
        defaultServerHosts.setIrmHost(serverHost);
        defaultServerHosts.setIrmPort(serverPort);
    }

    public void setDefaultMasServer(String serverHost) {
        defaultServerHosts.setMasHost(serverHost);
    }

    public void setDefaultContentServer(String serverHost) {
        defaultServerHosts.setContentHost(serverHost);
    }

    public String getDefaultIrmServer() {
        return defaultServerHosts.getIrmHost();
    }

    public int getDefaultIrmServerPort() {
        return defaultServerHosts.getIrmPort();
    }

    public String getDefaultMasServer() {
        return defaultServerHosts.getMasHost();
    }

    public String getDefaultContentServer() {
        return defaultServerHosts.getContentHost();
    }

    public String getCurrentIrmServer() {
        return currentServerHosts.getIrmHost();
    }

    public int getCurrentIrmServerPort() {
        return currentServerHosts.getIrmPort();
    }

    public String getCurrentContentServer() {
        return currentServerHosts.getContentHost();
    }

    public String getCurrentOperatorName() {
        return operatorName;
    }

    @Override
    public void onNetworkChanged(MobileNetworkInfo newConnection) {
        if (AppController.DEBUG) Log.d(TAG, "onNetworkChanged");
        if (AppController.DEBUG) Log.d(TAG, String.format("currentConnection: mobile: %b - trustable: %b - mcc: %d - mnc: %d", currentConnection.isMobile(), currentConnection.isTrustable(), currentConnection.getMcc(), currentConnection.getMnc()));
        if (AppController.DEBUG) Log.d(TAG, String.format("newConnection:     mobile: %b - trustable: %b - mcc: %d - mnc: %d", newConnection.isMobile(), newConnection.isTrustable(), newConnection.getMcc(), newConnection.getMnc()));

        boolean equals = true;
        boolean notify = true;

        try {
            // An exception from equals (for example, a null currentConnection) counts as a change.
            equals = currentConnection.equals(newConnection);
        } catch (Exception e) {
            equals = false;
        }

        notify = !equals;

        if (AppController.DEBUG) Log.d(TAG, "onNetworkChanged: equals=" + equals);
        // if connections are different keep the new one; if mnc || mcc changed, get new servers
        if (!equals) {
            // New settings are requested only when the operator codes differ. Other differences
            // just replace the stored connection.
            if (currentConnection.getMcc() != newConnection.getMcc() || currentConnection.getMnc() != newConnection.getMnc()) {
                // if mcc || mnc changed, retrieve sponsor settings
                if (AppController.DEBUG) Log.d(TAG, "onNetworkChanged: new mcc||mnc are different");
                // Clearing the sponsored hosts sends all routing to the defaults until the new
                // settings arrive. Channel and feature flags keep their old values meanwhile.
                sponsoredServerHosts = null;
                AppController.getInstance().getMyServicesController().getSponsorSettings(
                        newConnection.getMcc(),
                        newConnection.getMnc(),
                        responseListener
                );
            }
            // The stored connection is the result of getCopy(), not the object passed in.
            currentConnection = newConnection.getCopy();
        }

        // The delegate hears only about connections that differ from the stored one.
        if (notify && mDelegate != null){
            mDelegate.onNetworkChange();
        }
    }

    public boolean initWithoutPermission() {
        return this.initWithoutPermission;
    }

    public interface SponsorEvents {
        void changeToSponsoredServers(String host, String mas, String content);
        void changeToDefaultServers();
        ServerHosts getDefaultServerHosts();
        void updateConnection();
        void onNetworkChange();
    }
}
