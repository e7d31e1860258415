/*
 * Shows one quiz question or its result over the channel video, taking the question from the
 * QuizController by the id passed through newInstance. As a question, the options are enabled only
 * for a playing user who has not answered; a countdown shows the seconds left and disables them at
 * the end, and a tap sends the chosen index. As a result, it colors the chosen and correct
 * options, then confirms, offers a life under a second countdown, or eliminates. offeringLife
 * makes close() eliminate a user who leaves during the offer, and network callbacks reach the
 * views only while the fragment is attached.
 */
package tv.ip.my.quiz;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

/**
 * One quiz question: the options to answer while its time runs; or its result, with the share of
 * players that chose each option. A player who got it wrong is eliminated, unless a life is spent
 * in time to go on.
 */
public class QuizQuestionFragment extends QuizBaseFragment {

    /**
     * Bundle key for the question id; the id is resolved to a QuizQuestion by the controller in
     * onCreate.
     */
    private static final String ARG_QUESTION_ID = "question_id";

    private QuizQuestion question;
    private TextView txtStatus;
    private TextView txtTimer;
    private TextView lifeCountTxt;
    private View lifeCountView;
    private Button btnUseLife;
    /**
     * Filled in answer-list order in onCreateView; markAnswer treats an answer index as a position
     * in this list, so indices must follow the order of getAnswerList.
     */
    private final List<Button> answerButtons = new ArrayList<>();
    /**
     * The running countdown, for either the answer time or the life offer. At most one exists,
     * because each start cancels the previous one, and it is cancelled when the view is destroyed
     * or the screen closes.
     */
    private CountDownTimer timer;
    /** A life is on offer: leaving the screen without spending it eliminates the player. */
    private boolean offeringLife;

    /**
     * The system recreates fragments through this constructor, so the question id travels in the
     * arguments, not in a field.
     */
    public QuizQuestionFragment() {
        // Required empty public constructor
    }

    public static QuizQuestionFragment newInstance(int questionId) {
        QuizQuestionFragment fragment = new QuizQuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_QUESTION_ID, questionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to id 0.
        int questionId = getArguments() != null ? getArguments().getInt(ARG_QUESTION_ID) : 0;
        // controller is set in onAttach, which runs before onCreate; past this point the class
        // uses it directly only on paths where question is non-null.
        question = controller != null ? controller.getQuestion(questionId) : null;

        if (question != null) {
            // A notification is posted on each creation, titled as a question or an answer by
            // isResult, with the question text.
            controller.showQuestionNotification(new WeakReference<>(getContext()),
                    getString(question.isResult() ? R.string.quiz_notification_answer_title : R.string.quiz_notification_question_title),
                    question.getText());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quiz_question, container, false);
        v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The close button hands removal to the activity through the listener rather
                    // than removing the fragment itself.
                    listener.closeQuizView(QuizController.TAG_VIEW, true);
                }
            }
        });
        TextView txtQuestion = v.findViewById(R.id.txt_question);
        txtStatus = v.findViewById(R.id.txt_status);
        txtTimer = v.findViewById(R.id.txt_timer);
        lifeCountTxt = v.findViewById(R.id.life_count_txt);
        lifeCountView = v.findViewById(R.id.life_count_view);
        TextView peopleCountTxt = v.findViewById(R.id.people_count_txt);
        btnUseLife = v.findViewById(R.id.btn_use_life);
        LinearLayout answersView = v.findViewById(R.id.answers_view);

        // With no question, only a placeholder text is shown: no options, no timer, and the other
        // views keep their layout defaults.
        if (question == null) {
            txtQuestion.setText(R.string.quiz_question_missing);
            return v;
        }

        txtQuestion.setText(question.getText());
        peopleCountTxt.setText(String.valueOf(controller.getPlayersCount()));
        updateLifeCount();

        for (final QuizQuestion.QuizAnswer answer : question.getAnswerList()) {
            Button button = (Button) inflater.inflate(R.layout.quiz_answer_button, answersView, false);
            if (question.isResult()) {
                // In a result each option shows its share; e.g. text "Blue" with percent 40 reads
                // "Blue  40%", %% printing a literal percent sign.
                button.setText(String.format(Locale.getDefault(), "%s  %d%%", answer.getText(), answer.getPercent()));
            } else {
                button.setText(answer.getText());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the answer's own index, not the button's position; the two agree when
                    // indices follow list order.
                    answer(answer.getIndex());
                }
            });
            answersView.addView(button);
            answerButtons.add(button);
        }

        if (question.isResult()) {
            showResult();
        } else {
            showQuestion();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so its ticks no longer write to views of the destroyed layout.
        cancelTimer();
        super.onDestroyView();
    }

    @Override
    public boolean close(boolean isQuizView) {
        cancelTimer();
        if (offeringLife) {
            offeringLife = false;
            controller.eliminate();
        }
        return true;
    }

    /* Question -------------------------------------------------------------------------------------*/

    private void showQuestion() {
        // When the question was already answered, for instance when the screen is rebuilt, the
        // earlier choice from the controller is marked and the options stay disabled; a user who
        // is not playing only watches.
        boolean answered = controller.isQuestionAnswered(question.getId());
        boolean canAnswer = controller.isPlaying() && !answered;
        setAnswersEnabled(canAnswer);
        if (answered) {
            markAnswer(controller.idQuestionAnswered(question.getId()), R.drawable.quiz_answer_chosen);
            txtStatus.setText(R.string.quiz_answer_sent);
        } else if (!controller.isPlaying()) {
            txtStatus.setText(R.string.quiz_watching);
        } else {
            txtStatus.setText(R.string.quiz_choose_answer);
        }

        cancelTimer();
        // A negative duration is clamped to 0, which finishes at once; ticks every 250 ms keep the
        // seconds label close to real time.
        timer = new CountDownTimer(Math.max(0, question.getDuration()), 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Seconds are rounded up: 4,001 ms left shows 5, 4,000 shows 4 and 1 shows 1, so 0
                // appears only in onFinish.
                txtTimer.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                txtTimer.setText("0");
                setAnswersEnabled(false);
                // Time over is shown only to a playing user who did not answer; an answered or
                // watching user keeps the earlier status.
                if (controller.isPlaying() && !controller.isQuestionAnswered(question.getId())) {
                    txtStatus.setText(R.string.quiz_time_over);
                }
            }
        }.start();
    }

    /**
     * Disables every option before the request, so a second tap cannot send another answer, and
     * marks the choice at once; the callbacks only change the status text.
     */
    private void answer(int index) {
        setAnswersEnabled(false);
        markAnswer(index, R.drawable.quiz_answer_chosen);
        txtStatus.setText(R.string.quiz_answer_sending);
        controller.sendAnswer(question.getId(), index, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // showStatus posts to the main thread and drops the update once the fragment is
                // detached.
                showStatus(R.string.quiz_answer_sent);
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType type) {
                showStatus(R.string.quiz_answer_failed);
            }
        });
    }

    /* Result ---------------------------------------------------------------------------------------*/

    private void showResult() {
        setAnswersEnabled(false);
        // Either index may be -1, mine when the user gave no answer; markAnswer ignores -1.
        int mine = question.getMyAnswerIndex();
        int correct = question.getCorrectAnswerIndex();
        // The wrong pick is marked first, then the correct one; e.g. mine 2 and correct 0 colors
        // both, while mine -1 colors only option 0.
        if (mine >= 0 && mine != correct) {
            markAnswer(mine, R.drawable.quiz_answer_wrong);
        }
        markAnswer(correct, R.drawable.quiz_answer_right);

        // The order decides the outcome. A watcher is told only that, and a matching answer is
        // confirmed. A miss gets a life offer when the question allows lives, the user has one and
        // has not used lives yet, and is eliminated otherwise.
        if (!controller.isPlaying()) {
            txtStatus.setText(R.string.quiz_watching);
        } else if (mine == correct) {
            txtStatus.setText(R.string.quiz_answer_right);
        } else if (question.canUseLife() && controller.getLifes() > 0 && !controller.usedLifes()) {
            offerLife();
        } else {
            eliminate();
        }
    }

    /** A wrong (or no) answer: a life may be spent until the quiz's lives timeout runs out. */
    private void offerLife() {
        // The quiz state moves to the eliminated screen while the offer stands; spending a life
        // and elimination both set it back to the question result.
        controller.setQuizState(QuizController.QuizState.IN_ELIMINATED_SCREEN);
        offeringLife = true;
        txtStatus.setText(R.string.quiz_use_life_question);
        btnUseLife.setVisibility(View.VISIBLE);
        btnUseLife.setEnabled(true);
        btnUseLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button, the timer and offeringLife are cleared before the request, so
                // neither the timeout nor close() can eliminate while it is in flight; the
                // callbacks decide.
                btnUseLife.setEnabled(false);
                cancelTimer();
                offeringLife = false;
                controller.useLife(new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                        // The controller's count and used flag are updated on the callback's
                        // thread, and the new count is saved in the app settings; only the view
                        // changes are posted to the main thread.
                        controller.decrementLife();
                        controller.setUsedLifes(true);
                        controller.setQuizState(QuizController.QuizState.IN_QUESTION_RESULT);
                        AppController.getInstance().getAppSettings().setLivesCount(controller.getLifes());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnUseLife.setVisibility(View.GONE);
                                txtStatus.setText(R.string.quiz_life_used);
                                updateLifeCount();
                            }
                        });
                    }

                    @Override
                    public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType type) {
                        // The controller is told directly, so the user is eliminated even when the
                        // posted view update is dropped because the fragment has left.
                        controller.eliminate();
                        controller.setQuizState(QuizController.QuizState.IN_QUESTION_RESULT);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                eliminate();
                            }
                        });
                    }
                });
            }
        });

        cancelTimer();
        // The offer lasts the controller's lives timeout; if it runs out without a spend, the user
        // is eliminated.
        timer = new CountDownTimer(controller.getLifesTimeout(), 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                txtTimer.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                txtTimer.setText("0");
                eliminate();
            }
        }.start();
    }

    /**
     * Clears offeringLife first, so a later close() does not eliminate again; the views are
     * null-checked since they exist only after onCreateView.
     */
    private void eliminate() {
        offeringLife = false;
        controller.eliminate();
        controller.setQuizState(QuizController.QuizState.IN_QUESTION_RESULT);
        if (btnUseLife != null) {
            btnUseLife.setVisibility(View.GONE);
        }
        if (txtStatus != null) {
            txtStatus.setText(R.string.quiz_eliminated);
        }
    }

    /* Helpers --------------------------------------------------------------------------------------*/

    private void updateLifeCount() {
        // A negative life count hides the counter; 0 still shows it.
        if (controller.getLifes() >= 0) {
            lifeCountView.setVisibility(View.VISIBLE);
            lifeCountTxt.setText(String.valueOf(controller.getLifes()));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }
    }

    private void setAnswersEnabled(boolean enabled) {
        for (Button button : answerButtons) {
            button.setEnabled(enabled);
        }
    }

    private void markAnswer(int index, int drawable) {
        // Out-of-range indices, including -1 for no answer, are ignored.
        if (index >= 0 && index < answerButtons.size()) {
            answerButtons.get(index).setBackground(ContextCompat.getDrawable(answerButtons.get(index).getContext(), drawable));
        }
    }

    /** From a network callback: shown only while the screen is there. */
    private void showStatus(final int text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (txtStatus != null) {
                    txtStatus.setText(text);
                }
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // Runnables that arrive after the fragment has left its activity are dropped, so nothing
        // touches the views of a detached fragment.
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
