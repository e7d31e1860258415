/*
 * Checks the favourite channels screen: a followed user with a live channel shows as one row of
 * nick and channel, and clicking that row enters the channel as the chat server sees it. A second
 * test recreates the screen and counts the fragment container's children.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class FavoriteChannelsActivityTest {

    @Test
    public void listsFavouritesAndOpensOne() throws Exception {
        AppTestSupport.account("astro2", "pw");
        AppTestSupport.signIn("fa2", "pw");
        MyCreateChannelActivityTest.follow("astro2");
        // The followed user enters its channel on the chat server, so there is a live channel for
        // the list to show.
        ChatServer.get().connect("astro2", "pw", text -> { }).enterChannel("astro2-p", null);

        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        main.findViewById(R.id.btn_favorite_channels).performClick();
        FavoriteChannelsActivity favorites = MyVideoActivityTest.follow(FavoriteChannelsActivity.class).get();
        AppTestSupport.waitUntil(() -> MyVideoActivityTest.rows(favorites, R.id.listView)
                .equals(Collections.singletonList("astro2 astro2-p")));

        ListView list = favorites.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        MyVideoActivityTest.follow(MyVideoActivity.class);
        // Success is judged on the server side, by the viewer's nick among the channel's members.
        AppTestSupport.waitUntil(() -> ChatServer.get().members("astro2-p").contains("fa2"));
    }

    @Test
    public void aRotatedScreenKeepsOneList() throws Exception {
        AppTestSupport.signIn("fa3", "pw");
        // recreate() plays a configuration change; more than one child in the container would mean
        // the list fragment was added again.
        FavoriteChannelsActivity favorites = Robolectric.buildActivity(FavoriteChannelsActivity.class)
                .setup().recreate().get();
        assertEquals(1, ((ViewGroup) favorites.findViewById(R.id.fragment_container)).getChildCount());
    }
}
