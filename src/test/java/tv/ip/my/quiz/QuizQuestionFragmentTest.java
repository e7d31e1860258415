/*
 * Robolectric tests of the question view during a running quiz, using the helpers from
 * QuizControllerTest and QuizApi as the host. Each test enters a channel of its own and joins a
 * quiz. It asks the two-option question from ask and taps an answer button found by index in
 * answers_view. The tests check that an answer is sent and locks the options, that a wrong answer
 * costs the only life or eliminates, that an unused life offer times out, that a late answer shows
 * the too-late dialog, and the share each option gets on the result.
 */
package tv.ip.my.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitUntil;
import static tv.ip.my.quiz.QuizControllerTest.dialogShows;
import static tv.ip.my.quiz.QuizControllerTest.enterChannel;
import static tv.ip.my.quiz.QuizControllerTest.joinQuiz;
import static tv.ip.my.quiz.QuizControllerTest.text;
import static tv.ip.my.quiz.QuizControllerTest.waitForStatus;

import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.QuizApi;
import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class QuizQuestionFragmentTest {

    /**
     * The answer buttons are the children of answers_view, in option order, so the child index is
     * the option index.
     */
    private static View answer(Fragment view, int index) {
        return ((ViewGroup) view.getView().findViewById(R.id.answers_view)).getChildAt(index);
    }

    /** A question of the quiz; "Brasília" is right. */
    private static Fragment ask(MyVideoActivity activity, int quizId) {
        // The correct argument is 1 and 30000 is passed as in the other tests, and the method
        // returns once the view asks for an answer.
        QuizApi.askQuestion(quizId, "Capital do Brasil?", Arrays.asList("Rio", "Brasília"), 1, 30000, false);
        return waitForStatus(activity, R.string.quiz_choose_answer);
    }

    @Test
    public void answerIsSent() throws Exception {
        MyVideoActivity activity = enterChannel("qanswer", "qanswers").get();
        int quizId = joinQuiz(activity, "qanswers", "");
        Fragment view = ask(activity, quizId);

        answer(view, 1).performClick();

        waitForStatus(activity, R.string.quiz_answer_sent);
        // Once the answer is sent, the options are disabled. The controller records index 1 for
        // the question whose id the fragment holds in its arguments.
        assertFalse(answer(view, 0).isEnabled());
        assertEquals(1, activity.getQuizController().getQuestion(view.getArguments().getInt("question_id")).getMyAnswerIndex());
    }

    @Test
    public void wrongAnswerSpendsALifeOrEliminates() throws Exception {
        MyVideoActivity activity = enterChannel("qlife", "qlifes").get();
        int quizId = joinQuiz(activity, "qlifes", "");
        // Option 0 is wrong, so the result offers the life. Using it drops the count from "1" to
        // "0".
        answer(ask(activity, quizId), 0).performClick();
        waitForStatus(activity, R.string.quiz_answer_sent);
        QuizApi.showResult(quizId);

        Fragment view = waitForStatus(activity, R.string.quiz_use_life_question);
        view.getView().findViewById(R.id.btn_use_life).performClick();
        waitForStatus(activity, R.string.quiz_life_used);
        assertEquals("0", text(quizView(activity), R.id.life_count_txt));

        // wrong again, with no life left
        answer(ask(activity, quizId), 0).performClick();
        waitForStatus(activity, R.string.quiz_answer_sent);
        QuizApi.showResult(quizId);
        waitForStatus(activity, R.string.quiz_eliminated);
        assertFalse(activity.getQuizController().isPlaying());
    }

    @Test
    public void unusedLifeRunsOutAndEliminates() throws Exception {
        MyVideoActivity activity = enterChannel("qtimeout", "qtimeouts").get();
        int quizId = joinQuiz(activity, "qtimeouts", "");
        // No answer is given at all, and the result still offers the life.
        ask(activity, quizId);
        QuizApi.showResult(quizId);
        waitForStatus(activity, R.string.quiz_use_life_question);

        // Advancing the main looper by 5000 ms without a tap lets the offer run out, which must
        // eliminate the user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        waitForStatus(activity, R.string.quiz_eliminated);
        assertFalse(activity.getQuizController().isPlaying());
    }

    @Test
    public void lateOrNotPlayingAnswerShowsTheTooLateDialog() throws Exception {
        MyVideoActivity activity = enterChannel("qlate", "qlates").get();
        int quizId = joinQuiz(activity, "qlates", "");
        // The result is sent before the tap, so the answer reaches a question that has already
        // closed. btn_close then dismisses the too-late dialog.
        Fragment view = ask(activity, quizId);
        // the answer crosses the result on its way
        QuizApi.showResult(quizId);
        answer(view, 1).performClick();
        waitUntil(() -> dialogShows(R.string.question_too_late_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();

        // eliminated by that result, the user answers the next question before it reaches the screen
        int next = QuizApi.askQuestion(quizId, "Outra?", Arrays.asList("a", "b"), 0, 30000, false);
        // sendAnswer is called on the controller with the id askQuestion returned, bypassing the
        // view. The refusal must reach onError and show the dialog again.
        final boolean[] failed = {false};
        activity.getQuizController().sendAnswer(next, 0, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType type) {
                failed[0] = true;
            }
        });
        waitUntil(() -> failed[0] && dialogShows(R.string.question_too_late_message));
    }

    @Test
    public void resultShowsEachOptionsShare() throws Exception {
        // The only player picks Brasília, so the shares are 0% and 100%. Each button shows the
        // option and its percent separated by two spaces.
        MyVideoActivity activity = enterChannel("qshare", "qshares").get();
        int quizId = joinQuiz(activity, "qshares", "");
        answer(ask(activity, quizId), 1).performClick();
        waitForStatus(activity, R.string.quiz_answer_sent);

        QuizApi.showResult(quizId);

        Fragment view = waitForStatus(activity, R.string.quiz_answer_right);
        assertEquals("Rio  0%", ((Button) answer(view, 0)).getText().toString());
        assertEquals("Brasília  100%", ((Button) answer(view, 1)).getText().toString());
    }

    /**
     * A local alias, since QuizControllerTest.quizView is not statically imported in this file.
     */
    private static Fragment quizView(MyVideoActivity activity) {
        return QuizControllerTest.quizView(activity);
    }
}
