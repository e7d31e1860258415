/*
 * Robolectric tests of the quiz flow inside a channel screen, with the stub ChatServer and QuizApi
 * acting as the quiz host. Its static helpers are shared with QuizQuestionFragmentTest and
 * QuizResultFragmentTest. enterChannel signs in and opens MyVideoActivity on a channel, and
 * joinQuiz starts a quiz and waits until the controller holds a session key. waitForStatus polls
 * the current quiz view's status text. The tests cover a question that arrives before the session
 * opens, a late join, a retry after a server error, result percentages, and hiding the quiz
 * followed by a notification while in the background.
 */
package tv.ip.my.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import stubserver.ChatServer;
import stubserver.QuizApi;
import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class QuizControllerTest {

    /** A signed-in user in a channel screen, as MyBaseActivity.requestEnterChannel opens it. */
    static ActivityController<MyVideoActivity> enterChannel(final String nick, final String channel) throws Exception {
        // The wait on channel membership ensures the user is in the channel before any quiz
        // command is sent to it.
        AppTestSupport.signIn(nick, "secret");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class)
                .putExtra("EXTRA_CHANNEL", channel);
        ActivityController<MyVideoActivity> screen = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        waitUntil(() -> ChatServer.get().members(channel).contains(nick));
        return screen;
    }

    /** Starts a quiz in the channel and waits until the user's session is open. */
    static int joinQuiz(MyVideoActivity activity, String channel, String reward) {
        // The session counts as open once getSkey() is non-empty. The controller is null-checked
        // first because the wait can run before any controller exists.
        int quizId = QuizApi.startQuiz(channel, reward, 5000);
        waitUntil(() -> activity.getQuizController() != null && !activity.getQuizController().getSkey().isEmpty());
        return quizId;
    }

    static Fragment quizView(MyVideoActivity activity) {
        // Question and result views share the tag TAG_VIEW, so this returns whichever quiz view is
        // current, or null when none is.
        return activity.getSupportFragmentManager().findFragmentByTag(QuizController.TAG_VIEW);
    }

    /** Waits for a quiz view whose status reads text. */
    static Fragment waitForStatus(MyVideoActivity activity, int text) {
        // text is a string resource id, resolved once here. The fragment and its view are
        // null-checked on each poll because the fragment can be attached before its view is
        // created.
        String expected = activity.getString(text);
        waitUntil(() -> quizView(activity) != null && quizView(activity).getView() != null
                && text(quizView(activity), R.id.txt_status).equals(expected));
        return quizView(activity);
    }

    static String text(Fragment fragment, int id) {
        // Throws if the fragment has no view or lacks the id, so callers check for the view before
        // calling it.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Whether the dialog on screen shows the text. */
    static boolean dialogShows(int text) {
        // Only the most recent dialog counts, and it must still be showing. Its whole view tree is
        // searched for the resource text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && hasText(dialog.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(text));
    }

    /**
     * A depth-first walk over the view tree that stops at the first TextView whose text equals the
     * given string exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first notification posted on the channel id quiz_notification_channel, or null,
     * so other notifications are ignored.
     */
    private static Notification quizNotification(NotificationManager manager) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("quiz_notification_channel".equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void joinShowsTheQuestionThatCameFirst() throws Exception {
        // startQuiz and askQuestion are sent back to back, without joinQuiz's wait, so the
        // question reaches the app before the session opens. The view must still show it, with a
        // life count of "1".
        MyVideoActivity activity = enterChannel("quizjoin", "quizroom").get();
        // the question comes right behind the start, before the session is open
        int quizId = QuizApi.startQuiz("quizroom", "R$ 100", 5000);
        QuizApi.askQuestion(quizId, "Capital do Brasil?", Arrays.asList("Rio", "Brasília"), 1, 30000, false);

        Fragment view = waitForStatus(activity, R.string.quiz_choose_answer);
        assertEquals("Capital do Brasil?", text(view, R.id.txt_question));
        assertEquals("1", text(view, R.id.life_count_txt));
    }

    @Test
    public void lateJoinShowsTheTooLateDialog() throws Exception {
        // A separate host session, with a handler that ignores incoming text, puts the quiz in the
        // channel before the test user exists.
        ChatServer.Session host = ChatServer.get().connect("quizhost", "secret", text -> { });
        host.enterChannel("quizlate", null);
        int quizId = QuizApi.startQuiz("quizlate", "", 5000);
        QuizApi.askQuestion(quizId, "Já foi?", Arrays.asList("Sim", "Não"), 0, 1, false);
        Thread.sleep(20);

        // The question has already been asked before quizlater enters, and only the result is sent
        // afterwards, so the user meets a quiz already under way.
        MyVideoActivity activity = enterChannel("quizlater", "quizlate").get();
        QuizApi.showResult(quizId);

        // A user who joined too late sees the too-late dialog and then watches instead of playing.
        waitUntil(() -> dialogShows(R.string.quiz_too_late_message));
        // the result that brought the user in is shown to a viewer
        waitForStatus(activity, R.string.quiz_watching);
    }

    @Test
    public void aRequestTheServerFailsOnceIsSentAgain() throws Exception {
        // a quiz server that answers the first request with 503
        AtomicInteger requests = new AtomicInteger();
        // A local HttpServer on a free port (0) answers the first request with 503 and later ones
        // with 200 and the 2-byte body "{}". Two requests and the outcome "answered" show exactly
        // one retry that ended in success.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 503 : 200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The controller is built by hand and calls the local server directly, with no activity
        // involved.
        new QuizServicesController("device", "secret", "nick", "canal", "http://127.0.0.1:" + server.getAddress().getPort())
                .getResult(1, new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                        outcome.set("answered");
                    }

                    @Override
                    public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                        // The error code is stored instead of a marker, so a failure shows up as a
                        // code in the assertion.
                        outcome.set(error.getCode());
                    }
                });
        waitUntil(() -> outcome.get() != null);
        server.stop(0);
        assertEquals("answered", outcome.get());
        assertEquals(2, requests.get());
    }

    @Test
    public void sharesAreTruncatedPercentages() throws Exception {
        MyVideoActivity activity = enterChannel("quizshare", "quizshares").get();
        int quizId = joinQuiz(activity, "quizshares", "");
        QuizController quiz = activity.getQuizController();

        // Results are fed to the controller as the chat command text "QUIZ RESULT {json}", where
        // stats are answer counts per option. Question 7 has 1+2+0 = 3 answers, so the shares are
        // 100/3 = 33 and 200/3 = 66 (truncated, not 67) and 0. Question 8 has no answers, and its
        // share must come out 0.
        quiz.onReceiveCommand("QUIZ RESULT {\"quiz_id\":" + quizId + ",\"question_id\":7,\"text\":\"?\",\"correct\":1,"
                + "\"options\":[\"a\",\"b\",\"c\"],\"stats\":[1,2,0]}");
        quiz.onReceiveCommand("QUIZ RESULT {\"quiz_id\":" + quizId + ",\"question_id\":8,\"text\":\"?\",\"correct\":0,"
                + "\"options\":[\"a\",\"b\"],\"stats\":[0,0]}");

        int[] shares = new int[3];
        // Each share is stored by getIndex, so the order of the answer list does not affect the
        // check.
        for (QuizQuestion.QuizAnswer answer : quiz.getQuestion(7).getAnswerList()) {
            shares[answer.getIndex()] = answer.getPercent();
        }
        assertEquals("[33, 66, 0]", Arrays.toString(shares));
        // correct 1 in the command marks option "b", at index 1.
        assertTrue(quiz.getQuestion(7).getAnswerList().get(1).isCorrect());
        assertEquals(0, quiz.getQuestion(8).getAnswerList().get(0).getPercent());
    }

    @Test
    public void hideClosesTheViewAndAQuestionInTheBackgroundNotifies() throws Exception {
        // The ActivityController is kept so the test can later move the screen to the background.
        ActivityController<MyVideoActivity> screen = enterChannel("quizhide", "quizhides");
        MyVideoActivity activity = screen.get();
        int quizId = joinQuiz(activity, "quizhides", "");
        QuizApi.askQuestion(quizId, "Primeira?", Arrays.asList("a", "b"), 0, 30000, false);
        Fragment question = waitForStatus(activity, R.string.quiz_choose_answer);

        // while the user may still answer, the view stays
        QuizApi.hideQuiz(quizId);
        // An always-true wait gives the hide sent above time to be handled. The view must stay
        // because the question is still open for an answer.
        waitUntil(() -> true);
        assertNotNull(quizView(activity));

        ((ViewGroup) question.getView().findViewById(R.id.answers_view)).getChildAt(0).performClick();
        // After an answer and its result, a second hide must close the view.
        waitForStatus(activity, R.string.quiz_answer_sent);
        QuizApi.showResult(quizId);
        waitForStatus(activity, R.string.quiz_answer_right);
        QuizApi.hideQuiz(quizId);
        waitUntil(() -> quizView(activity) == null);

        // pause and stop put the channel screen in the background, so the next question must
        // appear as a notification.
        screen.pause().stop();
        QuizApi.askQuestion(quizId, "Segunda?", Arrays.asList("a", "b"), 0, 30000, false);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> quizNotification(manager) != null);
        Notification notification = quizNotification(manager);
        assertEquals(activity.getString(R.string.quiz_notification_question_title),
                shadowOf(notification).getContentTitle().toString());
        assertEquals("Segunda?", shadowOf(notification).getContentText().toString());
        // The notification opens MyMainActivity. Building that activity from the saved intent and
        // draining every activity it starts shows that it leads on to MyVideoActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyMainActivity.class.getName(), opens.getComponent().getClassName());
        // the main screen takes the user back to the channel
        ShadowActivity main = shadowOf(Robolectric.buildActivity(MyMainActivity.class, opens).setup().get());
        List<String> started = new ArrayList<>();
        // The loop drains started intents until none is left, because other screens may be started
        // before the channel screen.
        for (Intent next = main.getNextStartedActivity(); next != null; next = main.getNextStartedActivity()) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.contains(MyVideoActivity.class.getName()));
    }
}
