/*
 * Robolectric tests of the result view shown when a quiz finishes, covering the winners row with
 * reward, name, nick, avatar and the "you win" mark, and the row shown when nobody wins. winners
 * plays a single question in a channel named after the nick, lets its result through, finishes the
 * quiz and waits for the result list to have rows. When a name is given, nameOnServer first sets
 * it on the accounts server, so the row must show the server's name.
 */
package tv.ip.my.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.ip.my.AppTestSupport.waitUntil;
import static tv.ip.my.quiz.QuizControllerTest.enterChannel;
import static tv.ip.my.quiz.QuizControllerTest.joinQuiz;
import static tv.ip.my.quiz.QuizControllerTest.quizView;
import static tv.ip.my.quiz.QuizControllerTest.waitForStatus;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.QuizApi;
import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.TestAppController;
import tv.ip.my.controller.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class QuizResultFragmentTest {

    /** Plays one question, answering option (1 is right), and finishes the quiz. */
    private static ListView winners(String nick, int option, String name) throws Exception {
        // A channel named nick + "-quiz" keeps each test's quiz apart.
        MyVideoActivity activity = enterChannel(nick, nick + "-quiz").get();
        if (name != null) {
            nameOnServer(name);
        }
        int quizId = joinQuiz(activity, nick + "-quiz", "R$ 100");
        QuizApi.askQuestion(quizId, "Capital do Brasil?", Arrays.asList("Rio", "Brasília"), 1, 30000, true);
        Fragment question = waitForStatus(activity, R.string.quiz_choose_answer);
        ((ViewGroup) question.getView().findViewById(R.id.answers_view)).getChildAt(option).performClick();
        waitForStatus(activity, R.string.quiz_answer_sent);
        QuizApi.showResult(quizId);
        // The finish is sent only once the controller is in IN_QUESTION_RESULT, so it always
        // follows a result the app has handled.
        waitUntil(() -> activity.getQuizController().getQuizState() == QuizController.QuizState.IN_QUESTION_RESULT);

        QuizApi.finishQuiz(quizId);

        // The wait lasts until the current quiz view is a QuizResultFragment whose list has at
        // least one laid-out row, because rows can appear after the fragment does.
        waitUntil(() -> quizView(activity) instanceof QuizResultFragment && quizView(activity).getView() != null
                && ((ListView) quizView(activity).getView().findViewById(R.id.list_view)).getChildCount() > 0);
        return quizView(activity).getView().findViewById(R.id.list_view);
    }

    /** The user's name as the accounts server keeps it (set from another device). */
    private static void nameOnServer(String name) throws Exception {
        // The signed-in device id and password serve as credentials. The JSON goes by POST to
        // /users/details on the "mas" server, and 204 confirms the change.
        UserInfo user = AppController.getInstance().getAppSettings().getUserInfo();
        JSONObject body = new JSONObject().put("device_id", user.getDeviceId()).put("password", user.getPassword())
                .put("name", name);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                TestAppController.getServer().url("mas") + "/users/details").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is written and its stream closed before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, connection.getResponseCode());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void winnersShowRewardNamesAndYouWin() throws Exception {
        // Option 1 is right, so rwinner is the winner and the row carries the name set on the
        // server.
        ListView list = winners("rwinner", 1, "Ana Vencedora");
        // The wait allows the name from the accounts server to reach the row before it is read.
        waitUntil(() -> text(list.getChildAt(0), R.id.listText).equals("Ana Vencedora"));
        View row = list.getChildAt(0);

        assertEquals("R$ 100", text(row, R.id.reward_txt));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_you_win).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.no_winner_txt).getVisibility());
        assertEquals("rwinner", text(row, R.id.listSubText));
        String avatar = AppController.getInstance().getAppSettings().getUserAvatarThumbUri("rwinner");
        // The avatar is checked through the string form of the image controller, which must
        // contain the thumbnail URI the settings build for rwinner.
        assertTrue(String.valueOf(((SimpleDraweeView) row.findViewById(R.id.listIcon)).getController()).contains(avatar));
    }

    @Test
    public void noWinners() throws Exception {
        // Option 0 is wrong, so there is no winner and the only row is the no-winner row.
        View row = winners("rloser", 0, null).getChildAt(0);

        assertEquals(View.VISIBLE, row.findViewById(R.id.no_winner_txt).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txt_you_win).getVisibility());
    }
}
