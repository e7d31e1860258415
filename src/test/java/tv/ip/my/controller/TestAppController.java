package tv.ip.my.controller;

import android.support.v4.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import stubserver.ChatServer;
import stubserver.QuizApi;
import stubserver.StubServer;
import tv.ip.my.database.MyDatabaseHelper;

/**
 * The application under Robolectric (which picks Test + the manifest's application class): starts
 * the replacement server of stubs/ and points the app at it through its own server settings. Each
 * test gets a new application, and with it empty servers.
 */
public class TestAppController extends AppController {
    private static StubServer sServer;

    public static synchronized StubServer getServer() {
        return sServer;
    }

    @Override
    public void onCreate() {
        synchronized (TestAppController.class) {
            if (sServer != null) {
                sServer.stop();
            }
            try {
                sServer = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        ChatServer.get().reset();
        QuizApi.reset();
        forgetFileProviderRoots();
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_MAS_SERVER_KEY, sServer.url("mas"));
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_CONTENT_SERVER_KEY, sServer.url("content"));
        super.onCreate();
    }

    /** FileProvider keeps its roots for the life of the process; each test has other folders. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
