package tv.ip.my;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.ip.cnmebox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cnmeBox";
  public static final int VERSION_CODE = 243;
  public static final String VERSION_NAME = "0.17.9";
  public static final String FILE_PROVIDER_AUTHORITY = "tv.ip.cnmebox.fileprovider";
  public static final String DOCUMENTS_AUTHORITY = "tv.ip.cnmebox.documents";
  public static final boolean BOX_MODE = true;
  public static final boolean GLASS_MODE = false;
  public static final boolean HAS_SPONSOR = false;
  public static final boolean HIDE_CREATE_LIVE = false;
  public static final boolean HIDE_WEBCHAT = false;
}
