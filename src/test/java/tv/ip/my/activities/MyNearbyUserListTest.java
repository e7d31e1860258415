/*
 * Checks the nearby-people list against the services server. The signed-in user sends a location
 * through the app, while other users set theirs directly on the server. The tests then assert the
 * list's distance labels, its order, pull-to-refresh and paging. Positions are built from
 * kilometre offsets converted to degrees with KM_PER_DEGREE.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static tv.ip.my.AppTestSupport.waitUntil;
import static tv.ip.my.activities.MyUserListActivityTest.pullToRefresh;
import static tv.ip.my.activities.MyUserListActivityTest.row;
import static tv.ip.my.activities.MyUserListActivityTest.text;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.ServerUser;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.MyUser;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class MyNearbyUserListTest {
    /** Kilometres per degree of latitude on the server's sphere. */
    private static final double KM_PER_DEGREE = 6371.0 * Math.PI / 180;

    /** The signed-in user's location, as the app sends it. */
    private static void sendMyLocation(double latitude, double longitude) {
        AtomicBoolean sent = new AtomicBoolean();
        // Only success is handled; the wait ends once the server has accepted the location, so the
        // list is measured from it.
        AppController.getInstance().getMyServicesController().setLocation(latitude, longitude, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                sent.set(true);
            }
        });
        waitUntil(sent::get);
    }

    private static void locate(String nick, double latitude, double longitude) throws Exception {
        // Signs in as another user on the server side and PUTs that user's coordinates, without
        // touching the app's session.
        ServerUser.signIn(nick, null).people("PUT", "location",
                new JSONObject().put("latitude", latitude).put("longitude", longitude));
    }

    private static MyNearbyUserList open() {
        return Robolectric.buildActivity(MyNearbyUserList.class,
                new Intent(RuntimeEnvironment.getApplication(), MyNearbyUserList.class)).setup().get();
    }

    @Test
    public void nearbyPeopleShowTheirDistanceAndRefresh() throws Exception {
        AppTestSupport.signIn("nua", "pw");
        sendMyLocation(-23.5, -46.6);
        // Offsets are kilometres along the meridian; the labels asserted below show the screen's
        // rounding, with 0.23 km shown as a 300 m and 2.9 km as a 2 km.
        locate("nuclose", -23.5 + 0.23 / KM_PER_DEGREE, -46.6);
        locate("nufar", -23.5 - 2.9 / KM_PER_DEGREE, -46.6);

        MyNearbyUserList activity = open();
        ListView list = activity.findViewById(R.id.listView);
        // The count is only a lower bound, and rows are found by nick, so other nearby users do
        // not upset the checks.
        waitUntil(() -> list.getAdapter().getCount() >= 2);
        assertEquals("a 300 m", text(row(list, "nuclose"), R.id.txt_info));
        assertEquals("a 2 km", text(row(list, "nufar"), R.id.txt_info));

        // A degree of longitude shrinks by cos(latitude); at 23.5° that factor is ≈ 0.917, so 1.5
        // km east is 1.5 / 111.19 / 0.917 ≈ 0.0147 degrees.
        locate("nunew", -23.5, -46.6 + 1.5 / KM_PER_DEGREE / Math.cos(Math.toRadians(23.5)));
        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer));
        waitUntil(() -> list.getAdapter().getCount() >= 3);
        // At 1.5 km, nunew lies between nuclose (0.23 km) and nufar (2.9 km), so in distance order
        // it is item 1.
        assertEquals("nunew", ((MyUser) list.getAdapter().getItem(1)).getNick());
        assertEquals("a 1 km", text(row(list, "nunew"), R.id.txt_info));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        AppTestSupport.signIn("nub", "pw");
        sendMyLocation(10, 10);
        // Thirty-one users sit 0.001° apart northward (about 111 m each), so nupage31 is the
        // farthest and the first page of 30 leaves it for the second.
        for (int i = 1; i <= 31; i++) {
            locate("nupage" + i, 10 + i * 0.001, 10);
        }
        MyNearbyUserList activity = open();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 30);
        // Selecting the last of the 30 rows reaches the end of the list, and that loads the next
        // page.
        list.setSelection(29);
        waitUntil(() -> list.getAdapter().getCount() > 30);
        assertEquals("nupage31", ((MyUser) list.getAdapter().getItem(30)).getNick());

        // After a refresh the end of the list pages again.
        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer));
        // A refresh brings the list back to a single page of 30, and reaching its end must load
        // more again.
        waitUntil(() -> list.getAdapter().getCount() == 30);
        list.setSelection(29);
        waitUntil(() -> list.getAdapter().getCount() > 30);
    }
}
