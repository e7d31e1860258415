// Stand-in for the app's servers, for local runs and tests: the live quiz API under the accounts
// server ("/mas/quiz/..."): sessions, answers, lives and results, kept in memory; and the quiz host
// (startQuiz, askQuestion, showResult, finishQuiz, hideQuiz) that runs a quiz in a channel by sending
// the "QUIZ <CMD> <json>" commands to it through the in-process chat server (ChatServer), which also
// tells whose quiz token ("sha1:<device id>:<UPPERHEX(SHA1(password))>") is whose. Durations are in ms.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizApi implements StubServer.Api {

    /** The nick the quiz commands come from. */
    public static final String HOST_NICK = "quiz";
    /** The lives each player starts a quiz with. */
    public static final int START_LIFES = 1;

    private static final Pattern RESULT = Pattern.compile("quiz/(\\d+)/result");
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Integer, Quiz> QUIZZES = new LinkedHashMap<>();
    private static final Map<String, Player> PLAYERS_BY_SKEY = new LinkedHashMap<>();
    private static int nextQuizId = 1;
    private static int nextQuestionId = 1;

    private static class Quiz {
        int id;
        String channel;
        String reward;
        int lifesTimeout;
        boolean finished;
        final List<Question> questions = new ArrayList<>();
        final Map<String, Player> players = new LinkedHashMap<>();

        Question current() {
            return questions.isEmpty() ? null : questions.get(questions.size() - 1);
        }

        int playing() {
            int count = 0;
            for (Player p : players.values()) {
                if (p.playing) {
                    count++;
                }
            }
            return count;
        }
    }

    private static class Question {
        int id;
        String text;
        List<String> options;
        int correct;
        int duration;
        boolean lifesDisallowed;
        long openedAt;
        boolean resultShown;
        long resultAt;

        boolean open(long now) {
            return !resultShown && now <= openedAt + duration;
        }
    }

    private static class Player {
        String nick;
        String skey;
        Quiz quiz;
        int lifes = START_LIFES;
        boolean playing = true;
        boolean usedLifes;
        int eliminatedAt;
        final Map<Integer, Integer> answers = new LinkedHashMap<>();
    }

    /** The API that the other paths under the same prefix go to (the accounts). */
    private final StubServer.Api accounts;

    public QuizApi(StubServer.Api accounts) {
        this.accounts = accounts;
    }

    @Override
    public StubServer.Reply handle(StubServer.Request request) {
        if (!request.path.startsWith("quiz/")) {
            return accounts.handle(request);
        }
        synchronized (LOCK) {
            if (request.is("POST", "quiz/session")) {
                return session(request);
            } else if (request.is("POST", "quiz/answer")) {
                return answer(request);
            } else if (request.is("POST", "quiz/life")) {
                return life(request);
            }
            Matcher m = RESULT.matcher(request.path);
            if (request.method.equalsIgnoreCase("GET") && m.matches()) {
                return result(Integer.parseInt(m.group(1)));
            }
        }
        return null;
    }

    /* The API --------------------------------------------------------------------------------------*/

    /** Joins a quiz; a player who joins again gets the same session. Too late once the first question closed. */
    private StubServer.Reply session(StubServer.Request request) {
        String nick = nickOfToken(request.query.get("mas_token"));
        if (nick == null) {
            return error(401, "mas_token", "invalid", null);
        }
        Quiz quiz = QUIZZES.get(intField(request, "quiz_id"));
        if (quiz == null) {
            return error(404, "quiz_id", "not-found", request.field("quiz_id"));
        }
        long now = System.currentTimeMillis();
        Player player = quiz.players.get(key(nick));
        if (player == null) {
            Question first = quiz.questions.isEmpty() ? null : quiz.questions.get(0);
            if (quiz.finished || (first != null && !first.open(now))) {
                return error(400, "quiz_id", "too-late", String.valueOf(quiz.id));
            }
            player = new Player();
            player.nick = nick;
            player.quiz = quiz;
            player.skey = randomHex(16);
            quiz.players.put(key(nick), player);
            PLAYERS_BY_SKEY.put(player.skey, player);
        }
        Question current = quiz.current();
        Integer option = current == null ? null : player.answers.get(current.id);
        return StubServer.Reply.ok(Json.object(
                "skey", player.skey,
                "lifes", player.lifes,
                "playing", player.playing,
                "used_lifes", player.usedLifes,
                "question_id", current == null ? 0 : current.id,
                "answer_question", option == null ? 0 : current.id,
                "answer_option", option == null ? -1 : option));
    }

    /** Answers the open question, once; too late after its time, refused to an eliminated player. */
    private StubServer.Reply answer(StubServer.Request request) {
        Player player = PLAYERS_BY_SKEY.get(request.query.get("skey"));
        if (player == null) {
            return error(401, "skey", "invalid", null);
        }
        Question question = player.quiz.current();
        int questionId = intField(request, "question_id");
        if (question == null || question.id != questionId || !question.open(System.currentTimeMillis())) {
            return error(400, "quiz_id", "too-late", String.valueOf(player.quiz.id));
        }
        if (!player.playing) {
            return error(400, "skey", "not-playing", null);
        }
        int option = intField(request, "option");
        if (option < 0 || option >= question.options.size()) {
            return error(400, "option", "invalid", request.field("option"));
        }
        if (!player.answers.containsKey(question.id)) {
            player.answers.put(question.id, option);
        }
        return StubServer.Reply.ok(Json.object("question_id", question.id, "option", player.answers.get(question.id)));
    }

    /** Spends a life to go on after the last result eliminated the player, within the lives timeout. */
    private StubServer.Reply life(StubServer.Request request) {
        Player player = PLAYERS_BY_SKEY.get(request.query.get("skey"));
        if (player == null) {
            return error(401, "skey", "invalid", null);
        }
        Question question = player.quiz.current();
        if (player.lifes <= 0 || player.usedLifes) {
            return error(400, "skey", "no-lifes", null);
        }
        if (player.playing || question == null || !question.resultShown || question.lifesDisallowed
                || player.eliminatedAt != question.id
                || System.currentTimeMillis() > question.resultAt + player.quiz.lifesTimeout) {
            return error(400, "skey", "too-late", null);
        }
        player.lifes--;
        player.usedLifes = true;
        player.playing = true;
        player.eliminatedAt = 0;
        return StubServer.Reply.ok(Json.object("lifes", player.lifes, "playing", true, "used_lifes", true));
    }

    /** The reward and the players still in the game (the winners, once it is finished). */
    private StubServer.Reply result(int quizId) {
        Quiz quiz = QUIZZES.get(quizId);
        if (quiz == null) {
            return error(404, "quiz_id", "not-found", String.valueOf(quizId));
        }
        List<String> winners = new ArrayList<>();
        for (Player p : quiz.players.values()) {
            if (p.playing) {
                winners.add(p.nick);
            }
        }
        return StubServer.Reply.ok(Json.object("reward", quiz.reward == null ? "" : quiz.reward,
                "winners", winners, "finished", quiz.finished));
    }

    /* The quiz host ------------------------------------------------------------------------------*/

    /** Opens a quiz in a channel ("QUIZ START"); returns its id, or 0 when the channel does not exist. */
    public static int startQuiz(String channel, String reward, int lifesTimeoutMs) {
        synchronized (LOCK) {
            Quiz quiz = new Quiz();
            quiz.id = nextQuizId++;
            quiz.channel = channel;
            quiz.reward = reward;
            quiz.lifesTimeout = lifesTimeoutMs;
            if (!send(quiz, "START", Json.object("quiz_id", quiz.id, "players", 0, "lifes_timeout", lifesTimeoutMs))) {
                return 0;
            }
            QUIZZES.put(quiz.id, quiz);
            return quiz.id;
        }
    }

    /** Asks a question, open for durationMs ("QUIZ QUESTION"); returns its id, or 0 for no such quiz. */
    public static int askQuestion(int quizId, String text, List<String> options, int correctIndex, int durationMs,
                                  boolean lifesDisallowed) {
        synchronized (LOCK) {
            Quiz quiz = QUIZZES.get(quizId);
            if (quiz == null || quiz.finished) {
                return 0;
            }
            Question q = new Question();
            q.id = nextQuestionId++;
            q.text = text;
            q.options = new ArrayList<>(options);
            q.correct = correctIndex;
            q.duration = durationMs;
            q.lifesDisallowed = lifesDisallowed;
            q.openedAt = System.currentTimeMillis();
            quiz.questions.add(q);
            send(quiz, "QUESTION", Json.object("quiz_id", quiz.id, "question_id", q.id, "text", q.text,
                    "options", q.options, "duration", q.duration, "lifes_disallowed", q.lifesDisallowed,
                    "players", quiz.playing()));
            return q.id;
        }
    }

    /**
     * Closes the current question and shows its result ("QUIZ RESULT": the correct option and how
     * many chose each); the players who did not answer it right are eliminated, unless they then
     * spend a life.
     */
    public static void showResult(int quizId) {
        synchronized (LOCK) {
            Quiz quiz = QUIZZES.get(quizId);
            Question q = quiz == null ? null : quiz.current();
            if (q == null || q.resultShown) {
                return;
            }
            q.resultShown = true;
            q.resultAt = System.currentTimeMillis();
            List<Integer> stats = new ArrayList<>(Collections.nCopies(q.options.size(), 0));
            for (Player p : quiz.players.values()) {
                Integer option = p.answers.get(q.id);
                if (option != null) {
                    stats.set(option, stats.get(option) + 1);
                }
                if (p.playing && (option == null || option != q.correct)) {
                    p.playing = false;
                    p.eliminatedAt = q.id;
                }
            }
            send(quiz, "RESULT", Json.object("quiz_id", quiz.id, "question_id", q.id, "text", q.text,
                    "correct", q.correct, "options", q.options, "stats", stats, "players", quiz.playing()));
        }
    }

    /** Ends the quiz ("QUIZ FINISH"): the players still in the game are the winners. */
    public static void finishQuiz(int quizId) {
        synchronized (LOCK) {
            Quiz quiz = QUIZZES.get(quizId);
            if (quiz == null) {
                return;
            }
            quiz.finished = true;
            send(quiz, "FINISH", Json.object("quiz_id", quiz.id, "players", quiz.playing()));
        }
    }

    /** Takes the quiz screen away ("QUIZ HIDE"). */
    public static void hideQuiz(int quizId) {
        synchronized (LOCK) {
            Quiz quiz = QUIZZES.get(quizId);
            if (quiz != null) {
                send(quiz, "HIDE", Json.object("quiz_id", quiz.id));
            }
        }
    }

    /** Forgets every quiz. */
    public static void reset() {
        synchronized (LOCK) {
            QUIZZES.clear();
            PLAYERS_BY_SKEY.clear();
        }
    }

    /* Helpers --------------------------------------------------------------------------------------*/

    private static boolean send(Quiz quiz, String command, Map<String, Object> data) {
        return ChatServer.get().sendChannelCtcp(HOST_NICK, quiz.channel, "QUIZ " + command + " " + Json.write(data));
    }

    /** The nick of "sha1:<device id>:<UPPERHEX(SHA1(password))>", as the chat server knows it. */
    private static String nickOfToken(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals("sha1")) {
            return null;
        }
        return ChatServer.get().nickForPasswordHash(parts[2]);
    }

    private static StubServer.Reply error(int status, String field, String cause, String value) {
        return new StubServer.Reply(status, Json.object("errors",
                Collections.singletonList(Json.object("field", field, "cause", cause, "value", value))));
    }

    private static int intField(StubServer.Request request, String key) {
        String value = request.field(key);
        if (value == null) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    private static String key(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }
}
