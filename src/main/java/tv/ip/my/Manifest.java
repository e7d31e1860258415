/*
 * Holds the app's custom C2D_MESSAGE permission name as one constant.
 */
package tv.ip.my;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "tv.ip.cnmebox.permission.C2D_MESSAGE";
  }
}
