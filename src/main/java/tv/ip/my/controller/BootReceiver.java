package tv.ip.my.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.ip.my.activities.MyInitActivity;

/**
 * Starts the app from its launcher once the device has booted, when the labs' start-on-boot
 * switch is on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppController.getInstance().getAppSettings().needStartOnBoot()) {
            context.startActivity(new Intent(context, MyInitActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
