package tv.ip.my.quiz;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The base of the quiz screens that the channel screen shows over the video: it takes the
 * activity as the QuizListener and reaches the quiz through it.
 */
public abstract class QuizBaseFragment extends Fragment {

    protected QuizController.QuizListener listener;
    protected QuizController controller;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (QuizController.QuizListener) context;
        controller = listener.getQuizController();
    }

    /**
     * The screen is about to be removed (isQuizView: it is a quiz view, with its animation).
     * Returns whether it may be removed now.
     */
    public boolean close(boolean isQuizView) {
        return true;
    }
}
