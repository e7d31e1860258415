/*
 * Holds a snapshot of the device's network state as four plain fields. copy overwrites this object
 * in place, and getCopy returns a separate instance. equals and hashCode both use all four fields,
 * so two snapshots can be compared to see whether the network changed.
 */
package tv.ip.my.model;

/**
 * The network the device is on: mobile or not, whether the mobile operator can be trusted (the data
 * SIM is known), and the operator's MCC and MNC.
 */
public class MobileNetworkInfo {
    private boolean mobile;
    private boolean trustable;
    private int mcc;
    private int mnc;

    public MobileNetworkInfo(boolean mobile, boolean trustable, int mcc, int mnc) {
        this.mobile = mobile;
        this.trustable = trustable;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    /**
     * Overwrites every field from the argument and keeps this object's identity, so holders of
     * this reference see the new values; a null argument throws.
     */
    public void copy(MobileNetworkInfo from) {
        mobile = from.mobile;
        trustable = from.trustable;
        mcc = from.mcc;
        mnc = from.mnc;
    }

    public MobileNetworkInfo getCopy() {
        return new MobileNetworkInfo(mobile, trustable, mcc, mnc);
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public boolean isTrustable() {
        return trustable;
    }

    public void setTrustable(boolean trustable) {
        this.trustable = trustable;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    @Override
    public boolean equals(Object o) {
        // Also returns false for null, because instanceof fails on null.
        if (!(o instanceof MobileNetworkInfo)) {
            return false;
        }
        MobileNetworkInfo other = (MobileNetworkInfo) o;
        return mobile == other.mobile && trustable == other.trustable && mcc == other.mcc && mnc == other.mnc;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields equals uses, so equal objects hash alike; e.g. mobile, not
        // trustable, mcc 724, mnc 5 gives (31*961) + 724000 + 5 = 753796.
        return ((mobile ? 1 : 0) * 31 + (trustable ? 1 : 0)) * 31 * 31 + mcc * 1000 + mnc;
    }
}
