/*
 * Receives share intents and notification or deep-link URIs and turns them into state on the
 * AppController singleton and flags in the app's SharedPreferences. It then hands off to
 * MyInitActivity and finishes without keeping a screen. The share handlers copy incoming content
 * into cache files and record "action_send", "mime" and the resulting path or text. The URI branch
 * picks a channel, call mode, invite or screen to open. Both parts run in onCreate before the
 * launch, so whatever they store is already saved when MyInitActivity starts, unless the intent
 * carries the invite-cancel extra, in which case nothing is launched.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;
import tv.ip.my.util.FileUtils;
import tv.ip.permission.Permission;

public class MyUriActivity extends AppCompatActivity {

    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("INITLOG", "MyUriActivity");
        Log.d("CALLLOG", "MyUriActivity: onCreate");

        setContentView(R.layout.activity_uri);

        // Lets this activity show over the lock screen, dismiss the keyguard and wake the display,
        // so a tapped notification or link is handled while the device is locked.
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        getWindow().addFlags(flags);


        Intent intent = getIntent();
        Uri notificationUri = intent.getData();


        String action = intent.getAction();
        String type = intent.getType();

        // Only "text/plain" is matched exactly and the others are prefix checks, so "image/png"
        // goes to handleSendImage while "text/html" falls through to the invalid-file toast.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(intent);
            } else if (type.startsWith("video/")) {
                handleSendVideo(intent);
            } else if (type.startsWith("audio/")) {
                handleSendAudio(intent);
            } else if (type.startsWith("application/pdf")) {
                handleSendDocument(intent);
            } else {
                Toast.makeText(MyUriActivity.this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent);
            } else {
                Toast.makeText(MyUriActivity.this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            }
        }


        boolean openApp = true;

        // A cancel request still runs the URI handling below, so the invite's notification is
        // cleared and marked read, but it stops the app from being launched at the end.
        boolean cancel = intent.getBooleanExtra("EXTRA_INVITE_CANCEL", false);
        if (cancel) {
            openApp = false;
        }

        if (notificationUri != null) {
            // Branches test substrings of the whole URI string and the first match wins, so a URI
            // containing both "friend" and "privmsg" is handled as a friend notification.
            if (notificationUri.toString().contains("share/channel") ||
                notificationUri.toString().contains("share/call") ||
                notificationUri.toString().contains("share/videocall")) {

                List<String> pathSegments = notificationUri.getPathSegments();
                // Index 1 is the channel and index 2 the password: a path /channel/room/pw gives
                // segments [channel, room, pw], so the channel is "room" and the password "pw".
                // With two segments only the channel is set, and any other count sets no channel.
                if (pathSegments.size() == 3) {

                    //user enviou o canal e a senha do canal
                    if (AppController.getInstance().getChannel() != null && !AppController.getInstance().getChannel().equalsIgnoreCase(pathSegments.get(1))) {
                        AppController.getInstance().closeVideoActivity();
                        AppController.getInstance().setCurrentState(AppController.AppState.MAIN);
                    }
                    AppController.getInstance().setChannel(pathSegments.get(1));

                    SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The password is only kept in preferences under last_password and is not
                    // passed to AppController here.
                    editor.putString("last_password", pathSegments.get(2));
                    editor.apply();

                } else if (pathSegments.size() == 2) {

                    //user enviou o canal sem a senha
                    if (AppController.getInstance().getChannel() != null && !AppController.getInstance().getChannel().equalsIgnoreCase(pathSegments.get(1))) {
                        AppController.getInstance().closeVideoActivity();
                        AppController.getInstance().setCurrentState(AppController.AppState.MAIN);
                    }

                    AppController.getInstance().setChannel(pathSegments.get(1));
                }

                //a url de chamada de audio vem de share/call
                //a url de videochamada vem de share/videocall
                if (notificationUri.toString().contains("share/call")) {
                    AppController.getInstance().setCameraEnabled(false);
                    AppController.getInstance().setAudioOnly(true);
                } else if (notificationUri.toString().contains("share/videocall")) {
                    AppController.getInstance().setCameraEnabled(true);
                    AppController.getInstance().setAudioOnly(false);
                }

            } else {

                if (notificationUri.toString().contains("share/invite")) {

                    // The invite reference is the last path segment, handed unchanged to
                    // setFriend.
                    String ref = notificationUri.getLastPathSegment();
                    AppController.getInstance().setFriend(ref);

                } else if (notificationUri.toString().contains("friend")) {

                    //amigo novo
                    SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("open_friends_notificationss", true);
                    editor.apply();
                    Log.d("INITLOG", "MyUriActivity open_notifications (friend)");

                } else if (notificationUri.toString().contains("transmission")) {

                        //call
                        String notificationId = intent.getStringExtra("EXTRA_INVITE_ID");

                        String channelName = notificationUri.getQueryParameter("channel");
                        SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        String password = notificationUri.getQueryParameter("pwd");
                        // When cancelling, channel, password and call mode are left untouched and
                        // only the notification cleanup below runs.
                        if (!cancel) {
                            AppController.getInstance().setChannel(channelName);
                            // A missing parameter or the literal text "null" in any case counts as
                            // no password, and any earlier last_password is kept.
                            if (password != null && !password.equalsIgnoreCase("null"))
                                    editor.putString("last_password", password);

                            // The stored invite decides the call mode: audio calls disable the
                            // camera, video calls enable it, and an unknown id or other type
                            // leaves the mode as it was.
                            Invite invite = MyDatabaseHelper.getInstance().getInvite(notificationId);
                            if (invite != null) {
                                if (invite.getType() == Invite.TYPE_AUDIO_CALL) {
                                    AppController.getInstance().setCameraEnabled(false);
                                    AppController.getInstance().setAudioOnly(true);
                                } else if (invite.getType() == Invite.TYPE_VIDEO_CALL) {
                                    AppController.getInstance().setCameraEnabled(true);
                                    AppController.getInstance().setAudioOnly(false);
                                }
                            }
                        }
                        if (notificationId != null) {
                            //Clear notification
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // The notification is cancelled by the id string's hashCode, so it
                            // matches only a notification posted with that same integer id.
                            notificationManager.cancel(notificationId.hashCode());
                            MyDatabaseHelper.getInstance().setInviteStatus(notificationId, Invite.STATUS_READ);
                            editor.putString("notification_id", notificationId);
                            Log.d("INVITELOG", "MyUriActivity: notification_id: " + notificationId);

                            // The invite is read again after being marked read, and for audio or
                            // video call invites the call notification is closed with the cancel
                            // flag passed along.
                            Invite invite = MyDatabaseHelper.getInstance().getInvite(notificationId);
                            if (invite != null && (invite.getType() == Invite.TYPE_AUDIO_CALL || invite.getType() == Invite.TYPE_VIDEO_CALL))
                                AppController.getInstance().closeCallNotification(cancel);
                        }
                        // One apply() saves both the password and the notification id written in
                        // the branches above.
                        editor.apply();
                } else if (notificationUri.toString().contains("privmsg")) {

                    // The "target" query parameter is stored unchanged under open_privmsg.
                    String talkWithUser = notificationUri.getQueryParameter("target");
                    SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("open_privmsg", talkWithUser);
                    editor.apply();
                    Log.d("INITLOG", "MyUriActivity open_privmsg");

                } else if (notificationUri.toString().contains("conversations")) {

                    SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("open_conversations", true);
                    editor.apply();
                    Log.d("INITLOG", "MyUriActivity open_conversations");
                }
            }
        }

        if (openApp) {
            // Started with ACTION_MAIN and CATEGORY_LAUNCHER, so MyInitActivity receives the same
            // action and category as a launcher start.
            Intent launchIntent = new Intent(this, MyInitActivity.class);

            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setAction(Intent.ACTION_MAIN);
            startActivity(launchIntent);
        }

        // finish() runs in every case, including when nothing matched, so this activity does not
        // stay on the back stack.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("CALLLOG", "MyUriActivity: onNewIntent");
    }

    void handleSendText(Intent intent) {
        // Text sharing needs a registered user but no storage permission; a null EXTRA_TEXT stores
        // nothing.
        if (!AppController.getInstance().isRegistered()) return;

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("action_send", true);
            editor.putString("mime", intent.getType());
            editor.putString("shared_text", sharedText);
            editor.apply();
        }
    }

    void handleSendImage(Intent intent) {
        if (!AppController.getInstance().isRegistered()) return;
        // The permission check comes before the sharing toast, so a refused permission shows only
        // the failure message.
        if (!hasPermissions()) return;
        showStartShareMessage();

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // The stream is copied to a temporary file, passed to saveResizedImage with 1280 by
            // 1280 and the user's nick, and the copy is then deleted; the returned string, not the
            // cache path, is stored as shared_uri.
            File cacheFile = FileUtils.createTempFileFromUri(this, imageUri, "cacheFile.tmp");
            if (cacheFile != null) {
                String strUri = FileUtils.saveResizedImage(this, cacheFile.getPath(), 1280, 1280, AppController.getInstance().getAppSettings().getUserInfo().getNick());
                cacheFile.delete();

                SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("action_send", true);
                editor.putString("mime", intent.getType());
                editor.putString("shared_uri", strUri);
                editor.apply();
            }
        }
    }

    void handleSendDocument(Intent intent) {
        if (!AppController.getInstance().isRegistered()) return;
        if (!hasPermissions()) return;
        showStartShareMessage();

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The extension comes from the MIME type: "application/pdf" gives "pdf" and a cache file
        // named cacheFile.pdf. An unknown type yields null and an invalid-file toast after the
        // sharing toast has already appeared.
        String extension = mime.getExtensionFromMimeType(intent.getType());
        if (extension == null) {
            Toast.makeText(MyUriActivity.this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            File cacheFile = FileUtils.createTempFileFromUri(this, uri, "cacheFile." + extension);
            if (cacheFile != null) {
                SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("action_send", true);
                editor.putString("mime", intent.getType());
                editor.putString("shared_uri", cacheFile.getPath());
                editor.apply();
            }
        }
    }

    void handleSendAudio(Intent intent) {
        if (!AppController.getInstance().isRegistered()) return;
        if (!hasPermissions()) return;
        showStartShareMessage();

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Same extension lookup as handleSendDocument, so the cache file keeps the audio type's
        // extension and its own path is what gets recorded.
        String extension = mime.getExtensionFromMimeType(intent.getType());
        if (extension == null) {
            Toast.makeText(MyUriActivity.this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            File cacheFile = FileUtils.createTempFileFromUri(this, uri, "cacheFile." + extension);
            if (cacheFile != null) {
                SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("action_send", true);
                editor.putString("mime", intent.getType());
                editor.putString("shared_uri", cacheFile.getPath());
                editor.apply();
            }
        }
    }

    void handleSendVideo(Intent intent) {
        if (!AppController.getInstance().isRegistered()) return;
        if (!hasPermissions()) return;
        showStartShareMessage();

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            // Videos are copied to cacheFile.mp4 whatever their subtype, and the copy's path is
            // stored directly.
            File cacheFile = FileUtils.createTempFileFromUri(this, uri, "cacheFile.mp4");
            if (cacheFile != null) {
                SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("action_send", true);
                editor.putString("mime", intent.getType());
                editor.putString("shared_uri", cacheFile.getPath());
                editor.apply();
            }
        }
    }

    void handleSendMultipleImages(Intent intent) {
        if (!AppController.getInstance().isRegistered()) return;
        if (!hasPermissions()) return;
        showStartShareMessage();

        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // A HashSet collects the results, so equal strings collapse into one entry. Items
            // whose copy fails are skipped, and if none succeed nothing is written.
            Set<String> images = new HashSet<>();
            for (Uri uri : imageUris) {
                File cacheFile = FileUtils.createTempFileFromUri(this, uri, "cacheFile.tmp");
                if (cacheFile != null) {
                    String strUri = FileUtils.saveResizedImage(this, cacheFile.getPath(), 1280, 1280, AppController.getInstance().getAppSettings().getUserInfo().getNick());
                    images.add(strUri);
                    cacheFile.delete();
                }
            }

            if (images.isEmpty()) return;

            SharedPreferences prefs = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("action_send", true);
            editor.putString("mime", intent.getType());
            // Stored as a string set under "shared_uris", a different key from the single-item
            // "shared_uri".
            editor.putStringSet("shared_uris", images);
            editor.apply();
        }
    }

    private void showStartShareMessage() {
        // Shown through the application context from AppController rather than this activity,
        // which finishes right after onCreate.
        Toast.makeText(AppController.getInstance().getContext(), "Compartilhando com " + getString(R.string.app_name) + ". Aguarde!", Toast.LENGTH_LONG).show();
    }

    private boolean hasPermissions() {
        // Both read and write storage permissions must already be granted; this only checks them,
        // never requests them, and shows a failure toast when either is missing.
        if (!Permission.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) || !Permission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(AppController.getInstance().getContext(), "O compartilhamento falhou! Permissão de acesso ao armazenamento não concedida.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
