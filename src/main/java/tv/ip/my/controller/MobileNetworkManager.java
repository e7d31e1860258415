/*
 * Tracks whether the active network is mobile and which operator, as MCC and MNC, serves it, and
 * pushes each refresh to a MobileNetworkEvents delegate. initialize registers a connectivity
 * broadcast receiver, this object as a NetworkObservable observer, a data-connection
 * PhoneStateListener and, on API 22+ with READ_PHONE_STATE, a subscriptions listener. The
 * phone-state and subscription listeners and the observer callback each call
 * updateMobileNetworkInfo. That method builds a fresh snapshot with getNetworkInfo and copies it
 * into the one shared mobileNetworkInfo, which the delegate receives. initialize must run before
 * refreshes, and terminate undoes the registrations.
 */
package tv.ip.my.controller;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import tv.ip.my.model.MobileNetworkInfo;
import tv.ip.my.util.NetworkObservable;
import tv.ip.permission.Permission;

/**
 * Implements java.util.Observer so the NetworkObservable singleton can trigger refreshes through
 * update.
 */
public class MobileNetworkManager implements Observer {
    private Context context = null;
    private MobileNetworkEvents delegate = null;
    private TelephonyManager telephonyManager = null;
    private ConnectivityReceiver connectivityReceiver = null;
    private ConnectivityManager connectivityManager = null;
    private PhoneStateListener phoneStateListener = null;
    /**
     * Shared snapshot handed to the delegate; created in initialize and overwritten in place by
     * updateMobileNetworkInfo.
     */
    private MobileNetworkInfo mobileNetworkInfo = null;
    private SubscriptionManager subscriptionManager = null;
    private NetworkInfo networkInfo = null;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsChangedListener = null;


    /**
     * Only stores references and builds the receiver; nothing is registered until initialize.
     */
    public MobileNetworkManager(Context context, MobileNetworkEvents delegate) {
        this.context = context;
        this.delegate = delegate;
        connectivityReceiver = new ConnectivityReceiver();
    }

    /**
     * Registers every change source and then returns an immediate snapshot. The subscription
     * manager is fetched only on API 22+ when READ_PHONE_STATE is granted, which is the same test
     * getNetworkInfo repeats before it uses that manager.
     */
    public MobileNetworkInfo initialize() {
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkObservable.getInstance().addObserver(this);

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            }
        }

        // An all-false, zero-code instance gives updateMobileNetworkInfo a target to copy into.
        mobileNetworkInfo = new MobileNetworkInfo(false, false, 0, 0);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state) {
                try {
                    // Exceptions are swallowed so that a failed refresh cannot break the telephony
                    // callback.
                    updateMobileNetworkInfo();
                } catch (Exception ex) {}
            }
        };
        // Only data connection state changes are requested, so other phone events do not trigger
        // refreshes.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                subscriptionsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                    @Override
                    public void onSubscriptionsChanged() {
                        try {
                            updateMobileNetworkInfo();
                        } catch (Exception ex) {}
                    }
                };
                subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsChangedListener);
            }
        }
        return getNetworkInfo();
    }

    /**
     * Each teardown step sits in its own try, so a step that throws does not skip the later ones.
     * Unregistering a receiver that was never registered is one such step.
     */
    public void terminate() {
        try {
            context.unregisterReceiver(connectivityReceiver);
            NetworkObservable.getInstance().deleteObserver(this);
        } catch (Exception ex) {}
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ex) {}
        phoneStateListener = null;
        // After this, getNetworkInfo's pre-API-22 branch, which reads telephonyManager, needs a
        // new initialize.
        telephonyManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionsChangedListener);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Builds a new snapshot on each call. The mobile flag comes from the active network type.
     * Operator codes come from the default data subscription on API 24+, from the active
     * subscription list on API 22 and 23, or from TelephonyManager's network operator string below
     * API 22. A case with no usable subscription or operator clears the mobile flag.
     */
    public MobileNetworkInfo getNetworkInfo() {
        // Not trustable until a branch below has read the operator codes.
        final MobileNetworkInfo result = new MobileNetworkInfo(false, false, 0, 0);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // mobile network available
                    result.setMobile(true);
                }
            }
        }

        // Without the permission on API 22+, only the mobile flag is filled in and the constructor
        // defaults (not trustable, codes 0) are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return result;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                // API 24+ can ask directly for the default data subscription, so dual-SIM devices
                // need no agreement check here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final int lDefSubId = SubscriptionManager.getDefaultDataSubscriptionId();
                    if (lDefSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        final SubscriptionInfo lInfo = subscriptionManager.getActiveSubscriptionInfo(lDefSubId);
                        if (lInfo != null) {
                            result.setTrustable(true);
                            result.setMcc(lInfo.getMcc());
                            result.setMnc(lInfo.getMnc());
                        }
                        else {
                            result.setMobile(false);
                        }
                    }
                    else {
                        result.setMobile(false);
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // API 22 and 23 lack the default-data lookup, so the list of active
                    // subscriptions decides.
                    final List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
                        if (subscriptionInfoList.size() == 1) {
                            // The single entry is looked up again by its id; a null lookup clears
                            // the mobile flag.
                            final SubscriptionInfo lInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionInfoList.get(0).getSubscriptionId());
                            if (lInfo != null) {
                                result.setTrustable(true);
                                result.setMcc(lInfo.getMcc());
                                result.setMnc(lInfo.getMnc());
                            }
                            else {
                                result.setMobile(false);
                            }
                        } else {
                            // several SIMs: trustable only when all share the same operator
                            result.setTrustable(false);
                            boolean isEqualMultiSimMnc = true;
                            int sim1Mcc = subscriptionInfoList.get(0).getMcc();
                            int sim1Mnc = subscriptionInfoList.get(0).getMnc();
                            int sim2Mcc = subscriptionInfoList.get(0).getMcc();
                            int sim2Mnc = subscriptionInfoList.get(0).getMnc();
                            // The reported codes come from the first SIM, even when the SIMs
                            // disagree and the result stays untrustable.
                            result.setMcc(subscriptionInfoList.get(0).getMcc());
                            result.setMnc(subscriptionInfoList.get(0).getMnc());
                            // With two SIMs, both entries are compared against the first. For
                            // example, 123/45 and 123/46 leave the result untrustable, while
                            // 123/45 is still reported.
                            for (SubscriptionInfo info : subscriptionInfoList) {
                                if (sim1Mcc != info.getMcc() || sim1Mnc != info.getMnc()) {
                                    isEqualMultiSimMnc = false;
                                }
                                sim1Mcc = sim2Mcc;
                                sim1Mnc = sim2Mnc;
                                sim2Mcc = info.getMcc();
                                sim2Mnc = info.getMnc();
                            }
                            if (isEqualMultiSimMnc) {
                                result.setTrustable(true);
                            }
                        }
                    } else {
                        result.setMobile(false);
                    }
                }
            }
        }
        else {
            // Below API 22 the codes come from the registered network rather than a subscription,
            // so they are never marked trustable.
            result.setTrustable(false);
            final String simOperator = telephonyManager.getNetworkOperator();
            // Rejects null, empty and the literal text "null"; any of these clears the mobile
            // flag.
            if (simOperator != null && !simOperator.isEmpty() && !simOperator.equalsIgnoreCase("null")) {
                try {
                    // The first three digits are the MCC and the rest the MNC, so 12345 gives mcc
                    // 123 and mnc 45. A string shorter than three characters or a non-numeric one
                    // throws, is only logged, and leaves both codes at 0.
                    int mcc = Integer.parseInt(simOperator.substring(0, 3));
                    int mnc = Integer.parseInt(simOperator.substring(3));
                    result.setMcc(mcc);
                    result.setMnc(mnc);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                result.setMobile(false);
            }
        }
        return result;
    }

    /**
     * Requires initialize to have run, since the shared snapshot is created there; the delegate
     * receives that same instance on every call.
     */
    public void updateMobileNetworkInfo() throws Exception {
        mobileNetworkInfo.copy(getNetworkInfo());

        if (delegate != null) delegate.onNetworkChanged(mobileNetworkInfo);
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            updateMobileNetworkInfo();
        } catch (Exception ex) {}
    }

    public class NetworkOperator {
        public int mcc = 0;
        public int mnc = 0;

        public NetworkOperator(int mcc, int mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        /**
         * Matches only when both codes are equal. It overloads rather than overrides
         * Object.equals, so it applies only when the argument's static type is NetworkOperator.
         */
        public boolean equals(NetworkOperator operator) {
            return (this.mcc == operator.mcc && this.mnc == operator.mnc);
        }
    }

    /**
     * Receives the shared snapshot after each refresh.
     */
    public interface MobileNetworkEvents {
        void onNetworkChanged(final MobileNetworkInfo info);
    }
}
