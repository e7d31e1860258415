package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubserver.ChatServer;
import tv.ip.my.R;

@RunWith(RobolectricTestRunner.class)
public class MyGroupMessageStatusActivityTest {

    private static String text(View row, int viewId) {
        View view = row.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsWhoReadAndWhoReceivedAGroupMessage() throws Exception {
        ChatPeer.signInApp("gs_ana");
        ChatPeer bia = new ChatPeer("gs_bia");
        ChatPeer caio = new ChatPeer("gs_caio");
        ChatServer.get().setGroup("gs_group", Arrays.asList("gs_ana", "gs_bia", "gs_caio"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPrivateMessageActivity.class)
                .putExtra("EXTRA_TARGET_USER", "gs_group").putExtra("EXTRA_IS_GROUP", true);
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, intent).setup().get();
        ListView messages = chat.findViewById(R.id.list_messages);
        ((TextView) chat.findViewById(R.id.txt_message)).setText("Oi grupo");
        chat.findViewById(R.id.btn_send).performClick();

        String seq = bia.await("\u0005").replace(" Oi grupo", "");
        caio.await("\u0005");
        bia.ctcp("gs_ana", "PRIVMSGACK " + seq);
        caio.ctcp("gs_ana", "PRIVMSGACK " + seq);
        caio.ctcp("gs_ana", "PRIVMSGREADACK " + seq);
        waitUntil(() -> "Lida".equals(MyPrivateMessageActivityTest.bubble(messages, 0, R.id.txt_status)));

        // A long press selects the message; its status opens the list of members.
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.bubble).performLongClick();
        chat.findViewById(R.id.btn_status_selection).performClick();
        MyGroupMessageStatusActivity status = Robolectric.buildActivity(MyGroupMessageStatusActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView members = status.findViewById(R.id.listView);

        assertEquals(2, members.getAdapter().getCount());
        View first = members.getAdapter().getView(0, null, members);
        View second = members.getAdapter().getView(1, null, members);
        assertEquals(Arrays.asList("Lida por", "gs_caio"), Arrays.asList(text(first, R.id.title), text(first, R.id.listText)));
        assertEquals(Arrays.asList("Entregue a", "gs_bia"), Arrays.asList(text(second, R.id.title), text(second, R.id.listText)));
    }
}
