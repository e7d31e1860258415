/*
 * Decides where a launch of the app goes. It drops a launcher start on a task that is already
 * running, sends unregistered users and non-guests without a user name to registration, and
 * otherwise opens the main screen. A close_app preference, set by the incoming-call screen, makes
 * the next pass through loadMainActivity finish without opening anything. Glass builds load their
 * activities by class name.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.UserInfo;

public class MyInitActivity extends AppCompatActivity{
    private AppController mAppController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uri);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Log.d("INITLOG", "MyInitActivity: isTaskRoot: "+isTaskRoot());

        Intent intent = getIntent();

        String intentAction = intent.getAction();
        Log.d("INITLOG", "MyInitActivity: intentAction: "+intentAction);

        mAppController = AppController.getInstance();

        Log.d("INITLOG", "MyInitActivity: getCurrentState: "+mAppController.getCurrentState());

        // When all four hold, finishing here leaves the existing task's screens in place instead
        // of restarting the routing below.
        if (!(isTaskRoot()) //Check if we're actually the bottom of the stack
                && mAppController.getCurrentState() != AppController.AppState.UNKNOW //Check if the app is opening from cold start
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER) //CHeck if it has the category of a launchar icon
                && intentAction != null && intentAction.equals(Intent.ACTION_MAIN) //And if it's a main action
                ) {
            Log.d("INITLOG", "MyInitActivity: finish");

            finish();
            return;
        }

        // Credentials are set before routing. A registered non-guest whose user name is null or
        // empty is still sent to registration.
        if (isRegistered()){
            mAppController.setCredentials();

            if (!(mAppController.isGuest()) && (mAppController.getAppSettings().getUserInfo().getUserName() == null || mAppController.getAppSettings().getUserInfo().getUserName().isEmpty())){
                loadRegistrationActivity();
            }else{
                loadMainActivity();
            }
        } else{
            loadRegistrationActivity();
        }
    }

    /**
     * User info is refreshed from the stored configuration before it is read; a null result counts
     * as not registered.
     */
    private boolean isRegistered(){
        mAppController.getUserConf().updateUserInfo(this, mAppController.getAppSettings());
        UserInfo userInfo = mAppController.getAppSettings().getUserInfo();
        return (userInfo != null && userInfo.isRegistered());
    }

    /**
     * The SIP_CHANNEL extra is used only when SINGLE_AUTH_EXTRA is present; otherwise the result
     * is null.
     */
    private String getChannelIntent(){
        return (getIntent().hasExtra("SINGLE_AUTH_EXTRA") ? getIntent().getStringExtra("SIP_CHANNEL") : null);
    }

    private void loadMainActivity(){
        SharedPreferences pref = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);

        // The flag is removed before finishing, so it affects only one launch.
        if (pref.getBoolean("close_app", false)){
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("close_app");
            editor.apply();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            finish();
            return;
        }

        String channel = getChannelIntent();
        // A literal "null" string is treated like a missing channel.
        if (channel != null && !channel.equalsIgnoreCase("null"))
            AppController.getInstance().setChannel(channel);

        try {
            Intent intent;

            // On glass the class is looked up by name; if it is missing, nothing starts but this
            // screen still finishes. CLEAR_TASK with NEW_TASK makes the main screen the only
            // activity in a new task.
            if (AppSettings.IsGlass()){
                Class mGlassClass = Class.forName("tv.ip.my.activities.GlassMainActivity");
                intent = new Intent(this, mGlassClass);
            }else{
                intent = new Intent(this, MyMainActivity.class);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        finish();
    }

    private void loadRegistrationActivity(){
        try{
            Intent intent;

            if (AppSettings.IsGlass()){
                Class mGlassClass = Class.forName("tv.ip.my.activities.GlassRegistrationActivity");
                intent = new Intent(this, mGlassClass);
            }else{
                intent = new Intent(this, MyRegistrationActivity.class);
            }
            // The launching intent's extras are copied so registration sees the same launch data;
            // unlike the main path, the task is not cleared.
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtras(getIntent());
            startActivity(intent);
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        finish();
    }
}
