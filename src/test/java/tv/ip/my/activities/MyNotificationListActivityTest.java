package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.ServerUser;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.MyServicesController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.my.gcm.MyFcmListenerServiceTest;
import tv.ip.my.model.Invite;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationListActivityTest {

    /** Bia invites Ana to watch her live channel and calls her, through the services server. */
    private static void biaInvitesAna() throws Exception {
        int[] answers = {0};
        ResponseListener counted = new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                answers[0]++;
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
            }
        };
        AppTestSupport.signIn("nl_bia", "pw-nl_bia");
        MyServicesController services = AppController.getInstance().getMyServicesController();
        long now = AppController.getInstance().getCurrentTimeMillis();
        services.inviteUsersToChannel(Collections.singletonList("nl_ana"), "nl_bia-p", "chave", "Show", now, counted);
        services.inviteUsersToCall(Collections.singletonList("nl_ana"), false, 71, "nl_bia-c", null, null, true, now + 1, counted);
        waitUntil(() -> answers[0] == 2);
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_text)).getText().toString().startsWith(text)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void aNewFollowersPushIsListedUnderFriendsThroughTheFriendLink() throws Exception {
        AppTestSupport.signIn("nl_caio", "pw");
        ServerUser.signIn("nl_dani", "Dani").people("PUT", "users/nl_caio/follow", null);
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(MyFcmListenerServiceTest.push("follow", "p1"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        waitUntil(() -> notifications.size() == 1);

        Robolectric.buildActivity(MyUriActivity.class,
                shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
        Robolectric.buildActivity(MyMainActivity.class).setup();
        MyNotificationListActivity activity = Robolectric.buildActivity(MyNotificationListActivity.class,
                MyConversationListActivityTest.started(MyNotificationListActivity.class)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_filter_friend);
        ListView list = activity.findViewById(R.id.list_notifications);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(row(list, "Dani começou a seguir você"));
    }

    @Test
    public void acceptsALiveInviteAndRefusesACall() throws Exception {
        ChatPeer.signInApp("nl_ana");
        ChatPeer bia = new ChatPeer("nl_bia");
        biaInvitesAna();
        AppTestSupport.signIn("nl_ana", "pw-nl_ana");
        // Firebase tells that pushes were dropped: the pending ones are fetched.
        Robolectric.setupService(MyFcmListenerService.class).onDeletedMessages();
        waitUntil(() -> MyDatabaseHelper.getInstance().getAllInvites().size() == 2);

        MyNotificationListActivity activity = Robolectric.buildActivity(MyNotificationListActivity.class,
                MyConversationListActivityTest.openedFromMainScreen(R.id.btn_notifications, MyNotificationListActivity.class))
                .setup().get();
        ListView list = activity.findViewById(R.id.list_notifications);

        row(list, "nl_bia ligou").findViewById(R.id.btn_refuse).performClick();
        assertEquals("USERBUSY\u0001", bia.await("\u0001"));
        assertEquals(View.GONE, row(list, "nl_bia ligou").findViewById(R.id.actions).getVisibility());

        row(list, "nl_bia está ao vivo").findViewById(R.id.btn_accept).performClick();
        assertEquals("nl_bia-p", shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_CHANNEL"));
        assertEquals("chave", activity.getSharedPreferences("MyIPTVPrefsFile", 0).getString("last_password", null));
        assertEquals(Invite.STATUS_READ, MyDatabaseHelper.getInstance().getAllInvites().get(1).getStatus());
    }

    @Test
    public void aRotatedScreenKeepsOneListAndItsFilter() throws Exception {
        AppTestSupport.signIn("nl_eva", "pw");
        MyNotificationListActivity activity = Robolectric.buildActivity(MyNotificationListActivity.class)
                .setup().recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.chat_fragment)).getChildCount());
        shadowOf(activity).clickMenuItem(R.id.menu_filter_call);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_box).getVisibility());
    }
}
