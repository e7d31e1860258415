package tv.ip.my.controller;

import java.io.IOException;

import stubserver.ChatServer;
import stubserver.QuizApi;
import stubserver.StubServer;
import tv.ip.my.database.MyDatabaseHelper;

/**
 * The application under Robolectric (which picks Test + the manifest's application class): starts
 * the replacement server of stubs/ once and points the app at it through its own server setting.
 */
public class TestAppController extends AppController {
    private static StubServer sServer;

    public static synchronized StubServer getServer() {
        if (sServer == null) {
            try {
                sServer = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    @Override
    public void onCreate() {
        // Each test gets a new application: the in-process chat and quiz servers start empty too.
        ChatServer.get().reset();
        QuizApi.reset();
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_MAS_SERVER_KEY, getServer().url("mas"));
        super.onCreate();
    }
}
