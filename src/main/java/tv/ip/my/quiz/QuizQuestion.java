package tv.ip.my.quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz question, or its result (the correct option and how many chose each one).
 */
public class QuizQuestion {

    /** One option of a question. */
    public static class QuizAnswer {
        private String text;
        private int index;
        private int count;
        private int percent;
        private boolean correct;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /** How many players chose it. */
        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getPercent() {
            return percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }
    }

    private int id;
    private String text;
    /** In ms. */
    private int duration;
    private boolean result;
    private boolean canUseLife;
    private int myAnswerIndex = -1;
    private int correctAnswerIndex = -1;
    private final List<QuizAnswer> answerList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** A result (the correct option and the stats), not a question to answer. */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /** Whether a player who got it wrong may spend a life to go on. */
    public boolean canUseLife() {
        return canUseLife;
    }

    public void setCanUseLife(boolean canUseLife) {
        this.canUseLife = canUseLife;
    }

    /** The option the user chose; -1 when none. */
    public int getMyAnswerIndex() {
        return myAnswerIndex;
    }

    public void setMyAnswerIndex(int myAnswerIndex) {
        this.myAnswerIndex = myAnswerIndex;
    }

    public int getCorrectAnswerIndex() {
        return correctAnswerIndex;
    }

    public void setCorrectAnswerIndex(int correctAnswerIndex) {
        this.correctAnswerIndex = correctAnswerIndex;
    }

    public List<QuizAnswer> getAnswerList() {
        return answerList;
    }

    public void clearAnswerList() {
        answerList.clear();
    }

    public void addAnswer(QuizAnswer answer) {
        answerList.add(answer);
    }
}
