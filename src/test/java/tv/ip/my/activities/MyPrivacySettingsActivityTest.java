/*
 * Drives the privacy settings screen and the account calls behind it against the services server.
 * One test changes two privacy rules and reads them back on a screen with an empty cache. Others
 * cover a bodiless server answer through the HTTP client, logout, and account removal. Each test
 * signs in first, and screens are opened with an empty Intent through open.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.platform.http.HttpJsonClient;
import tv.ip.platform.http.ResponseListener;

@RunWith(RobolectricTestRunner.class)
public class MyPrivacySettingsActivityTest {

    private static Activity open() {
        return Robolectric.buildActivity(MyPrivacySettingsActivity.class, new Intent()).setup().get();
    }

    @Test
    public void rulesAreChangedOnTheServerAndReadBack() throws Exception {
        AppTestSupport.signIn("privada", "pw");
        Activity privacy = open();
        privacy.findViewById(R.id.btn_private_chat).performClick();
        // Item 1 of the private chat choices, read back below as friends_only.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        privacy.findViewById(R.id.btn_video_call).performClick();
        // Item 2 of the video call choices, read back below as not_allow.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Waits until the server's privacy list holds two entries, one for each changed rule.
        AppTestSupport.waitUntil(() -> ((JSONArray) MyProfileActivityTest.answer(
                l -> MyProfileActivityTest.services().getPrivacy(l))).length() == 2);

        // Another device: nothing cached, the rules come from the server.
        for (String key : new String[]{"privacy_private_chat_key", "privacy_video_call_key"}) {
            // Dropping the cached values makes the next screen fetch the rules from the server.
            MyDatabaseHelper.getInstance().removeConfigValue(key);
        }
        Activity again = open();
        // The wait is on video call, and private chat is checked after it; audio call was never
        // changed and shows from_all_users.
        AppTestSupport.waitUntil(() -> MyProfileActivityTest.text(again, R.id.txt_video_call)
                .equals(again.getString(R.string.not_allow)));
        assertEquals(again.getString(R.string.friends_only), MyProfileActivityTest.text(again, R.id.txt_private_chat));
        assertEquals(again.getString(R.string.from_all_users), MyProfileActivityTest.text(again, R.id.txt_audio_call));
    }

    /** The services' answer without a body (204) reaches the Volley client's listener as an empty body. */
    @Test
    public void anAnswerWithoutABodyIsASuccess() throws Exception {
        AppTestSupport.signIn("online", "pw");
        AtomicReference<Object> answer = new AtomicReference<>();
        // A PUT whose answer has no body; onSuccess keeps the body field of the response object.
        HttpJsonClient.getInstance().put("/people/privacy/online", new JSONObject().put("appear_online", false),
                new ResponseListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response, int tag) {
                        answer.set(response.opt("body"));
                    }

                    @Override
                    public void onError(VolleyError error, Object response, int tag) {
                        // An error is stored too, so the wait ends either way; its text is not {},
                        // so the assertion then fails.
                        answer.set(error);
                    }
                }, 0);
        AppTestSupport.waitUntil(() -> answer.get() != null);
        // The empty body arrives as an empty JSON object, whose text is {}.
        assertEquals("{}", answer.get().toString());
    }

    @Test
    public void logoutEndsAtTheStart() throws Exception {
        AppTestSupport.signIn("saindo", "pw");
        Activity privacy = open();
        // The remove-account button is hidden on this screen here.
        assertEquals(View.GONE, privacy.findViewById(R.id.btn_remove_account).getVisibility());
        privacy.findViewById(R.id.btn_logout).performClick();
        // Confirming the logout unregisters the app and starts MyInitActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> !AppController.getInstance().isRegistered());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyInitActivity.class.getName(), start.getComponent().getClassName());
        // The account stays: its password still signs in.
        AppTestSupport.signIn("saindo", "pw");
    }

    /** Removing the account (offered in debug builds only) deletes it on the server. */
    @Test
    public void removedAccountIsGoneFromTheServer() throws Exception {
        AppTestSupport.signIn("removida", "pw");
        // Removal is called on the services controller directly, since the screen's button is
        // hidden.
        AppController.getInstance().getServicesController().requestUnregister(true, true);
        AppTestSupport.waitUntil(() -> !AppController.getInstance().isRegistered());
        assertEquals(MyInitActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        // The nick is free again: another password makes a new account.
        AppTestSupport.signIn("removida", "outra");
    }
}
