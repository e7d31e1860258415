/*
 * Runs as an Android service that clients bind to, getting a direct reference to it through
 * MainServiceBinder. On creation it cancels the TRANSMISSION notification. From Android O on, each
 * start command promotes it to the foreground using that same id and the app's main notification.
 * It returns START_NOT_STICKY, so the system does not recreate it after killing it. When the user
 * removes the app's task, it shuts the engine down through AppController.
 */
package tv.ip.my.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import tv.ip.my.util.Logger;

public class MyMainService extends Service {
    private final IBinder mBinder = new MainServiceBinder();
    private AlarmManager alarmMgr = null;
    private PendingIntent alarmIntent = null;

    @Override
    public void onCreate() {
        Logger.log("DESTROYLOG", "MyMainService onCreate");
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The enum ordinal serves as the notification id, the same id startForeground uses below,
        // so any notification already shown under it is cleared.
        notificationManager.cancel(AppController.NotificationId.TRANSMISSION.ordinal());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("DESTROYLOG", "MyMainService onStarCommand(): Received id " + startId + ": " + intent);

        // The superclass result is only logged; START_NOT_STICKY is returned instead.
        int ret = super.onStartCommand(intent, flags, startId);

        Logger.log("DESTROYLOG", "MyMainService onStarCommand(): ret " + ret);

        // from Android O on, run as a foreground service with the main notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(AppController.NotificationId.TRANSMISSION.ordinal(), AppController.getMainNotification(this));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.log("DESTROYLOG", "MyMainService onTaskRemoved(): rootIntent " + rootIntent);
        // Removing the task stops the engine, although the service itself is not stopped here.
        AppController.getInstance().terminateEngine();
    }

    @Override
    public void onDestroy() {
        Logger.log("DESTROYLOG", "MyMainService onDestroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("DESTROYLOG", "MyMainService onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("DESTROYLOG", "MyMainService onUnbind");
        return super.onUnbind(intent);
    }

    public class MainServiceBinder extends Binder {
        public MyMainService getService() {
            // Return this instance of MainService
            // so clients can call public methods
            Logger.log("DESTROYLOG", "MyMainService MainServiceBinder getService()");
            return MyMainService.this;
        }
    }
}
