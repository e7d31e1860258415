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
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_MAS_SERVER_KEY, getServer().url("mas"));
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_CONTENT_SERVER_KEY, getServer().url("content"));
        super.onCreate();
    }
}
