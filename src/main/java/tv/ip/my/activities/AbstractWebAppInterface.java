package tv.ip.my.activities;

import android.content.Context;

/**
 * The JavaScript bridge a web screen gives its page (added with WebView.addJavascriptInterface);
 * the subclass marks each method @JavascriptInterface.
 */
public abstract class AbstractWebAppInterface {
    protected final Context mContext;

    public AbstractWebAppInterface(Context c) {
        mContext = c;
    }

    /** A JSON object the page asks the app for, by name. */
    public abstract String getObject(String name);

    /** A JSON object the page hands to the app, by name. */
    public abstract void sendObject(String name, String object);

    /** The page asks to close the screen. */
    public abstract void close();

    public abstract String getNick();
}
