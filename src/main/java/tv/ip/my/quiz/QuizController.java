/*
 * Runs a live quiz from text commands. onReceiveCommand splits each "QUIZ <CMD> <json>" message
 * and routes it to handlers. These build QuizQuestion entries in questionMap, update shared fields
 * such as quizId, playersCount and quizState, and ask the QuizListener to show or close a fragment
 * under TAG_VIEW. A session is opened through QuizServicesController, and until its response
 * arrives quizState stays UNINITIALIZED, so incoming questions and results are parked in the
 * pending fields and a submitted answer is held in pendingAnswer. The session success callback
 * stores skey, replays the held answer and posts the parked screens to the main thread. Session
 * and answer requests are repeated on error code 0 or 500 and above, and a notification path
 * alerts the user while the activity is in the background.
 */
package tv.ip.my.quiz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class QuizController {

    /**
     * Every showQuizView and closeQuizView call in this class passes this same tag, for question,
     * result and final result fragments alike.
     */
    public static final String TAG_VIEW = "quiz_view";

    private QuizListener listener = null;
    private QuizServicesController svcCtrl;

    /**
     * Session key from the session response; it stays empty until that request succeeds, and
     * sendAnswer only contacts the server while it is non-empty.
     */
    private String skey = "";
    /**
     * 0 means no quiz is known yet; the question and result handlers compare it with the payload
     * quiz_id to decide whether a new session is needed.
     */
    private int quizId = 0;
    /**
     * Id of the most recent QUESTION command; a failed answer is sent again only while it still
     * targets this id.
     */
    private int lastQuestionId = 0;
    /**
     * -1 until a session response sets it from "lifes" (0 when absent); decrementLife lowers it
     * with no floor.
     */
    private int lifes = -1;
    /**
     * Default 5000; a session payload replaces it only with a value above 1000, so 800 keeps 5000
     * while 3000 becomes 3000.
     */
    private int lifesTimeout = 5000;
    private int playersCount = 0;
    /**
     * Starts true; cleared by a session response, a too-late session error, eliminate or
     * setPlaying.
     */
    private boolean playing = true;
    private boolean usedLifes = false; // indicates if lifes has already been used
    /**
     * Once blockQuiz sets this, onReceiveCommand drops every later command; nothing in this class
     * clears it.
     */
    private boolean blocked = false;
    private boolean isViewOpen = false;

    private QuizState quizState;
    private Map<Integer, QuizQuestion> questionMap;

    /**
     * Last answer submitted but not yet confirmed; it survives a missing session key or a failed
     * request so it can be replayed and still reported by isQuestionAnswered and
     * idQuestionAnswered.
     */
    private PendingAnswer pendingAnswer = null;
    /**
     * A question or result that arrived before the session was ready; 0 means nothing is parked,
     * and pendingQuestionTs is its arrival time in milliseconds.
     */
    private int pendingQuestionId = 0;
    private long pendingQuestionTs = 0;
    private int pendingResultId = 0;

    private final String channel;

    /**
     * If building the services controller throws, the exception is only logged and svcCtrl stays
     * null.
     */
    public QuizController(QuizListener listener, String publicKey, String privateKey, String nick, String channel, String quizServer) {
        Log.d("QUIZLOG", "QuizController constructor");
        this.listener = listener;

        questionMap = new ArrayMap<>();
        try {
            svcCtrl = new QuizServicesController(publicKey, privateKey, nick, channel, quizServer);
        } catch (Exception e) {
            Logger.logException(e);
        }
        this.quizState = QuizState.UNINITIALIZED;
        // The channel name doubles as the notification id seed.
        this.channel = channel;
    }


    /**
     * Messages are space separated: module, command, then JSON. For "QUIZ QUESTION
     * {"question_id":7}" there are three tokens, the command is QUESTION and json is everything
     * after "QUIZ QUESTION ". A message with two or fewer tokens is ignored.
     */
    public void onReceiveCommand(final String msg) {
        Log.d("QUIZLOG", "onReceiveCommand: " + msg);

        if (blocked) {
            return;
        }

        // starts with "QUIZ" token
        // 2 fields or more required
        String [] args = msg.split(" ");
        if (args.length > 2) {

            // "quiz" always determines this module
            // command is discarded if not quiz
            String module = args[0];
            // The module match ignores case, but the command switch below is case-sensitive, so
            // "quiz question" is accepted as a module and then has no effect.
            if (module.equalsIgnoreCase("QUIZ")) {
                String cmd = args[1];
                // The JSON is cut from the original message rather than rejoined from tokens, so
                // spaces inside it survive the split.
                String json = msg.replaceFirst(module + " " + cmd + " ", "");

                int action = -1;

                // An unknown command leaves action at -1 and passes through both switches without
                // effect.
                switch (cmd) {
                    case "START":
                        action = 0;
                        break;
                    case "SESSION":
                        action = 1;
                        break;
                    case "QUESTION":
                        action = 2;
                        break;
                    case "RESULT":
                        action = 3;
                        break;
                    case "FINISH":
                        action = 4;
                        break;
                    case "HIDE":
                        action = 5;
                        break;
                }

                switch (action) {
                    // START has no case body and falls through to SESSION, so both open a session
                    // from the JSON.
                    case 0:
                        // quiz start
                    case 1:
                        // session id
                        createSession(json);
                        break;
                    case 2:
                        // question
                        onQuestionReceived(json);
                        break;
                    case 3:
                        // answer and results
                        onResultReceived(json);
                        break;
                    case 4:
                        // results
                        onFinishReceived(json);
                        break;
                    case 5:
                        // hide
                        onHideReceived(json);
                        break;
                }
            }
        }
    }

    /**
     * Resets local quiz data at once, then requests a session; the response callbacks finish the
     * setup. It runs for START and SESSION, for question or result commands carrying a new
     * quiz_id, and for its own repeat after a server error.
     */
    private void createSession(final String json) {
        Log.d("QUIZLOG", "createSession: " + json);

        JSONObject bodyObj;
        try {
            bodyObj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.logException(e);
            return;
        }

        // Back in UNINITIALIZED, onQuestionReceived and onResultReceived park their screens until
        // the response sets INITIALIZED.
        quizState = QuizState.UNINITIALIZED;
        questionMap.clear();

        // A missing quiz_id yields 0.
        quizId = bodyObj.optInt("quiz_id");
        if (bodyObj.has("players")) {
            try {
                playersCount = bodyObj.getInt("players");
            } catch (JSONException e) {

                Logger.logException(e);
            }
        }

        if (bodyObj.has("lifes_timeout")) {
            try {
                int lifesTimeoutTemp = bodyObj.getInt("lifes_timeout");
                // The value is kept only above 1000; otherwise the previous timeout stays in
                // force.
                lifesTimeout = lifesTimeoutTemp > 1000 ? lifesTimeoutTemp : lifesTimeout;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        // answer_question defaults to -1 here, so the non-zero check below passes when it is
        // absent and the equality test alone decides.
        int questionId = bodyObj.optInt("question_id", 0);
        int answeredQuestionId = bodyObj.optInt("answer_question", -1);

        // session data may come complete
        if (questionId != 0) {
            // Session data may include the current question. This path also runs when
            // onQuestionReceived hands over a QUESTION payload with a new quiz_id, so that
            // question is stored even before the session exists.
            QuizQuestion q = new QuizQuestion();
            q.setResult(false);
            q.setDuration(bodyObj.optInt("duration"));
            q.setId(questionId);
            q.setText(bodyObj.optString("text"));
            q.setCanUseLife(!bodyObj.optBoolean("lifes_disallowed", false));

            if (answeredQuestionId != 0) {
                if (questionId == answeredQuestionId) {
                    q.setMyAnswerIndex(bodyObj.optInt("answer_option", -1));
                }
            }

            // Unlike onQuestionReceived and onResultReceived, this loop keeps empty option
            // strings.
            q.clearAnswerList();
            JSONArray options = bodyObj.optJSONArray("options");
            if (options != null) {
                for (int i = 0; i < options.length(); i++) {
                    String optionText = options.optString(i);
                    QuizQuestion.QuizAnswer answer = new QuizQuestion.QuizAnswer();
                    answer.setText(optionText);
                    answer.setIndex(i);
                    q.addAnswer(answer);
                }
            }

            questionMap.put(q.getId(), q);
        }

        svcCtrl.createSession(quizId, new ResponseListener() {
            @Override
            public void onSuccess(Object result, NotificationParams.NotificationType type) throws JSONException {

                // The response fields may sit directly in "body" or be nested under "data"; after
                // this step both shapes are read the same way.
                JSONObject bodyObj = ((JSONObject) result).optJSONObject("body");
                if (bodyObj.has("data")) {
                    bodyObj = bodyObj.getJSONObject("data");
                }

                // A non-empty skey is what lets sendAnswer and sendPendingAnswerIfNeeded reach the
                // server.
                skey = bodyObj.optString("skey", "");
                lifes = bodyObj.optInt("lifes", 0);
                playing = bodyObj.optBoolean("playing", false);
                usedLifes = bodyObj.optBoolean("used_lifes", false);

                int questionId = bodyObj.optInt("question_id", -1);
                int answeredQuestionId = bodyObj.optInt("answer_question", -1);
                int answerOption = bodyObj.optInt("answer_option", -1);

                // The server's record of the answer is applied only when it names the current
                // question with a non-negative option. For example, question_id 7, answer_question
                // 7 and answer_option 2 mark option 2 on question 7 if that question is in the
                // map.
                if (questionId > 0 && answeredQuestionId > 0 && questionId == answeredQuestionId) {
                    if (answerOption >= 0) {
                        QuizQuestion q = getQuestion(questionId);
                        if (q != null) {
                            q.setMyAnswerIndex(answerOption);
                        }
                    }
                }

                // From here on, new question and result commands show their views directly instead
                // of parking them.
                quizState = QuizState.INITIALIZED;

                try {
                    Log.d("QUIZLOG", "createSession response: " + bodyObj.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // The held answer goes first because it needs the skey just stored. Each step has
                // its own try so one failure does not skip the next.
                try {
                    sendPendingAnswerIfNeeded();
                } catch (Exception e) {
                    Logger.logException(e);
                }

                try {
                    showQuestionScreenIfNeeded();
                } catch (Exception e) {
                    Logger.logException(e);
                }

                try {
                    showResultScreenIfNeeded();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object result, NotificationParams.NotificationType type) {

                Log.e("QUIZLOG", "createSession error response");
                try {
                    if (result != null) {
                        List<Map<String, String>> errors = getErrors(result);

                        for (Map<String, String> e : errors) {
                            // A quiz_id "too-late" error still marks the session INITIALIZED but
                            // with playing false. Parked screens are then still shown, and later
                            // commands show their views directly.
                            if (e.get("field").equalsIgnoreCase("quiz_id") &&
                                    e.get("cause").equalsIgnoreCase("too-late")) {

                                // mark as not playing
                                quizState = QuizState.INITIALIZED;
                                playing = false;

                                if (listener != null) {
                                    try {
                                        listener.showQuizTooLateDialog();
                                    } catch (Exception e2) {
                                        Logger.logException(e2);
                                    }
                                }


                                try {
                                    showQuestionScreenIfNeeded();
                                } catch (Exception e2) {
                                    Logger.logException(e2);
                                }

                                try {
                                    showResultScreenIfNeeded();
                                } catch (Exception e2) {
                                    Logger.logException(e2);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }

                try {
                    Log.e("QUIZLOG", "createSession error response: " + (result != null ? result.toString() : ""));
                } catch (Exception e3) {
                    Logger.logException(e3);
                }

                // Error code 0, or 500 and above, starts createSession again with the same JSON on
                // a new thread, with no delay or attempt limit. Other codes and a null error end
                // here.
                try {
                    if (error != null) {
                        if (error.getCode() == 0 || error.getCode() >= 500) {
                            Log.e("QUIZLOG", "createSession again error code: " + error.getCode());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    createSession(json);
                                }
                            }).start();
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }

            }
        });

    }

    /**
     * Returns null for an id that is not in the map.
     */
    public QuizQuestion getQuestion(int id) {
        if (questionMap != null && questionMap.containsKey(id)) {
            return questionMap.get(id);
        } else {
            return null;
        }
    }

    public int getQuestionCount() {
        if (questionMap != null) {
            return questionMap.size();
        } else {
            return 0;
        }
    }

    /**
     * Replays a held answer only once a session key exists and only if it belongs to the current
     * quiz. sendAnswer then stores a fresh PendingAnswer, so the old one is replaced rather than
     * duplicated.
     */
    private void sendPendingAnswerIfNeeded() {
        if (!skey.isEmpty() && pendingAnswer != null) {
            if (pendingAnswer.quizId == quizId) {
                final int questionId = pendingAnswer.questionId;
                final int answerId = pendingAnswer.answerId;
                final ResponseListener listener = pendingAnswer.listener;

                sendAnswer(questionId, answerId, listener);
            }
        }
    }

    /**
     * Posted to the main looper because it changes the visible view. It consumes pendingQuestionId
     * and shows the question only if less than a third of its duration has passed since arrival,
     * using integer division. With duration 9000 and 2500 ms elapsed, 2500 < 3000 shows it; at
     * 3500 it is dropped.
     */
    private void showQuestionScreenIfNeeded() {
        Handler mainHandler = new Handler(AppController.getInstance().getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if(pendingQuestionId > 0) {

                    final QuizQuestion q = getQuestion(pendingQuestionId);
                    pendingQuestionId = 0;
                    if(q != null) {
                        long deltaT = System.currentTimeMillis() - pendingQuestionTs;
                        pendingQuestionTs = 0;
                        Logger.log("QUIZLOG", "showQuestionScreenIfNeeded: deltaT: " + deltaT);
                        Logger.log("QUIZLOG", "showQuestionScreenIfNeeded: question.getDuration() / 3: " + q.getDuration() / 3);
                        if(deltaT < q.getDuration() / 3) {
                            Logger.log("QUIZLOG", "showQuestionScreenIfNeeded: SHOW QUESTION SCREEN");
                            quizState = QuizState.IN_QUESTION;
                            // The parked question becomes the open question, as in the direct path
                            // of onQuestionReceived.
                            listener.showQuizView(QuizQuestionFragment.newInstance(q.getId()), TAG_VIEW, true);
                        }
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Same main-thread handoff for a parked result, with no elapsed-time check, so it is shown
     * however late the session arrives.
     */
    private void showResultScreenIfNeeded() {
        Handler mainHandler = new Handler(AppController.getInstance().getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if(pendingResultId > 0) {
                    final QuizQuestion q = getQuestion(pendingResultId);
                    pendingResultId = 0;
                    if(q != null) {
                        Logger.log("QUIZLOG", "showResultScreenIfNeeded: SHOW RESULT SCREEN");
                        quizState = QuizState.IN_QUESTION_RESULT;
                        listener.showQuizView(QuizQuestionFragment.newInstance(q.getId()), TAG_VIEW, true);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * A question counts as answered when a confirmed index (>= 0) is stored on it, or when the
     * unconfirmed pendingAnswer targets it. The question must be in questionMap, since getQuestion
     * returns null otherwise.
     */
    public boolean isQuestionAnswered(int questionId) {
        boolean answered = false;

        QuizQuestion q = getQuestion(questionId);
        answered = q.getMyAnswerIndex() >= 0;

        if(!answered) {
            if (pendingAnswer != null) {
                answered = pendingAnswer.questionId == questionId;
            }
        }

        return answered;
    }


    /**
     * Prefers the confirmed index, then the unconfirmed pending answer for this question, and
     * otherwise returns -1. The question must be in questionMap.
     */
    public int idQuestionAnswered(int questionId) {
        int myAnswerId = -1;

        QuizQuestion q = getQuestion(questionId);
        myAnswerId = q.getMyAnswerIndex();

        if(myAnswerId >= 0) {
            return getQuestion(questionId).getMyAnswerIndex();
        }

        if (pendingAnswer != null) {
            if (pendingAnswer.questionId == questionId) {
                myAnswerId = pendingAnswer.answerId;
            }
        }

        return myAnswerId;
    }

    /**
     * The answer is stored as pendingAnswer before anything else. When skey is still empty the
     * request is skipped, but the answer is replayed after the session succeeds. The return value
     * is always true, whether or not a request was made.
     */
    public boolean sendAnswer(final int questionId, final int answerId, final ResponseListener responseListener) {
        Log.d("QUIZLOG", "sendAnswer: questionId: " + questionId + " - answerId: " + answerId);

        pendingAnswer = new PendingAnswer(quizId, questionId, answerId, responseListener);

        if (skey != null && !skey.isEmpty())
            svcCtrl.sendAnswer(skey, questionId, answerId, new ResponseListener() {
                @Override
                public void onSuccess(Object result, NotificationParams.NotificationType type) throws JSONException {
                    // With the pending answer cleared, the answered checks rely on the index
                    // stored on the question just below.
                    pendingAnswer = null;

                    JSONObject bodyObj = ((JSONObject) result).optJSONObject("body");

                    try {
                        QuizQuestion q = getQuestion(questionId);
                        // The question must be in the map, or the resulting exception is caught
                        // and only logged, and the state is then left unchanged.
                        q.setMyAnswerIndex(answerId);
                        setQuizState(QuizState.QUESTION_ANSWERED);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                    try {
                        Log.d("QUIZLOG", "sendAnswer response: " + bodyObj.toString());
                    } catch (Exception e) {
                        // ignored
                    }

                    try {
                        responseListener.onSuccess(result, type);
                    } catch (Exception e) {
                        // ignored
                    }
                }

                @Override
                public void onError(@Nullable ResponseError error, @Nullable Object result, NotificationParams.NotificationType type) {

                    // error or result may be null here; the try swallows the resulting exception
                    // so logging never stops the handling below.
                    try {
                        Log.e("QUIZLOG", "sendAnswer error: " + error.getMessage());
                        Log.e("QUIZLOG", "sendAnswer response: " + result.toString());
                    } catch (Exception e) {
                        // ignored
                    }

                    if (result != null) {
                        try {
                            List<Map<String, String>> errors = getErrors(result);

                            // Only the first matching error shows a dialog: a quiz_id "too-late"
                            // and an skey "not-playing" both lead to the question too-late dialog
                            // and end the loop.
                            for (Map<String, String> e : errors) {
                                if (e.get("field").equalsIgnoreCase("quiz_id") &&
                                        e.get("cause").equalsIgnoreCase("too-late")) {
                                    if (listener != null) {
                                        try {
                                            listener.showQuestionTooLateDialog();
                                        } catch (Exception e2) {
                                            // ignored
                                        }
                                    }
                                    break;
                                }
                                if (e.get("field").equalsIgnoreCase("skey") &&
                                        e.get("cause").equalsIgnoreCase("not-playing")) {
                                    if (listener != null) {
                                        try {
                                            listener.showQuestionTooLateDialog();
                                        } catch (Exception e2) {
                                            // ignored
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }

                    // The caller's listener receives every error after the dialog check, including
                    // errors that are retried below.
                    try {
                        responseListener.onError(error, result, type);
                    } catch (Exception e) {
                        // ignored
                    }

                    try {
                        if (error != null && (error.getCode() == 0 || error.getCode() >= 500)) {
                            // A retry happens only while still playing and while questionId is
                            // still lastQuestionId, so retries stop once the next question
                            // arrives. pendingAnswer stays set after an error, so the answer is
                            // still reported as given.
                            if (playing && questionId == lastQuestionId) {
                                Log.e("QUIZLOG", "sendAnswer again error code: " + error.getCode());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendAnswer(questionId, answerId, responseListener);
                                    }
                                }).start();
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                }
            });

        return true;
    }

    /**
     * Sends the current skey as it is, even before a session has provided one, and always returns
     * true.
     */
    public boolean useLife(ResponseListener listener){
        Log.d("QUIZLOG", "useLive");
        svcCtrl.useLife(skey, listener);
        return true;
    }

    public void showQuestionNotification(WeakReference<Context> weak_context, String title, String text) {
        // Nothing is posted while the activity is in the foreground. The context is read from the
        // weak reference several times, so it must stay alive for the whole call.
        if (listener.isActivityInForeground()) {
            return;
        }

        Intent intent = new Intent(weak_context.get(), MyMainActivity.class);

        Random rn = new Random();
        // A random request code gives each PendingIntent its own identity, and FLAG_ONE_SHOT lets
        // it be used once.
        PendingIntent contentIntent = PendingIntent.getActivity(weak_context.get(), rn.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) weak_context.get().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "quiz_notification_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            //Notification channel should only be created for devices running Android 26
            // (Oreo) or higher.

            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, weak_context.get().getString(R.string.quiz_notification_channel), importance);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }


        NotificationCompat.Builder bldr = new NotificationCompat.Builder(weak_context.get(), channelId)
                .setSmallIcon(R.drawable.ic_logo_white_36dp)
                .setColor(AppController.getColor(weak_context.get(), R.color.mainColor))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        bldr.setContentTitle(title);
        // These calls set the category and priority, which older platforms read in place of
        // channel importance, and set the tap action and body text.
        bldr.setCategory("event");
        bldr.setDefaults(Notification.DEFAULT_ALL);
        bldr.setPriority(NotificationCompat.PRIORITY_HIGH);
        bldr.setContentIntent(contentIntent);
        bldr.setContentText(text);


        // Without a manager nothing is posted and the builder work above is discarded.
        if (notificationManager == null)
            return;

        try{
            // The id comes from the channel name, so each new quiz notification replaces the
            // previous one.
            notificationManager.notify(channel.hashCode(), bldr.build());
        } catch(Exception ex) {
            // ignored
        }
    }


    /**
     * Requests results for the current quizId, which is 0 if no quiz id was ever received.
     */
    public void getResult(ResponseListener listener) {
        svcCtrl.getResult(quizId, listener);
    }

    /**
     * Clears the questions so later lookups return null; skey, quizId, lifes and the pending
     * fields are kept.
     */
    public void finish() {
        Log.d("QUIZLOG", "finish");
        questionMap.clear();
        quizState = QuizState.FINISHED;
    }

    public String getSkey() {
        return skey;
    }

    public int getQuizId() {
        return quizId;
    }

    public int getLifes() {
        return lifes;
    }

    public boolean usedLifes() {
        return usedLifes;
    }

    public int getPlayersCount() {
        return playersCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void eliminate() {
        playing = false;
    }

    public QuizState getQuizState() {
        return quizState;
    }

    public void setQuizState(QuizState quizState) { this.quizState = quizState; }

    /**
     * Besides FINISHED, this sets blocked, which makes onReceiveCommand ignore all later commands.
     */
    public void blockQuiz() {
        this.blocked = true;
        quizState = QuizState.FINISHED;
    }

    public boolean isBlocked() { return blocked; }

    public boolean isViewOpen() { return this.isViewOpen;}

    public void setViewOpen(boolean isViewOpen) {
        this.isViewOpen = isViewOpen;
    }

    public int getLifesTimeout() { return lifesTimeout; }

    public String getChannel() {
        return channel;
    }

    /**
     * No lower bound: starting from 0 it goes to -1.
     */
    public void decrementLife() {
        lifes--;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setUsedLifes(boolean usedLifes) {
        this.usedLifes = usedLifes;
    }

    public PendingAnswer getPendingAnswer() { return pendingAnswer; }

    // region PRIVATE TAG HANDLING FUNCTIONS
    private void onQuestionReceived(final String json) {
        // Handles QUESTION. A quiz_id that is new, or the first one seen, starts a session with
        // this same JSON. That resets the map and the state to UNINITIALIZED at once, so the
        // question below is always parked in that case.
        Log.d("QUIZLOG", "onQuestionReceived: " + json);
        JSONObject bodyObj;
        try {
            bodyObj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.logException(e);
            return;
        }

        int quizIdTemp = bodyObj.optInt("quiz_id", -1);
        // A missing or non-positive quiz_id keeps the current session.
        if(quizIdTemp > 0) {
            if(quizId == 0 || quizId != quizIdTemp) {
                createSession(json);
            }
        }

        QuizQuestion q = new QuizQuestion();
        q.setResult(false);
        q.setDuration(bodyObj.optInt("duration"));
        q.setCanUseLife(!bodyObj.optBoolean("lifes_disallowed", false));
        q.setId(bodyObj.optInt("question_id"));
        q.setText(bodyObj.optString("text"));

        // Recorded for the retry check in sendAnswer's error callback.
        lastQuestionId = q.getId();

        q.clearAnswerList();
        JSONArray options = bodyObj.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                String optionText = options.optString(i);
                // Option parsing stops at the first empty text, so ["A","","C"] yields only A;
                // each index matches its position in the array.
                if (optionText.isEmpty()) {
                    break;
                }

                QuizQuestion.QuizAnswer answer = new QuizQuestion.QuizAnswer();
                answer.setText(optionText);
                answer.setIndex(i);
                q.addAnswer(answer);
            }
        }

        questionMap.put(q.getId(), q);

        // The player count is refreshed from any command that carries it.
        if (bodyObj.has("players")) {
            try {
                playersCount = bodyObj.getInt("players");
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        // A new question cancels anything parked earlier, so only the latest screen can be shown
        // once the session is ready.
        pendingQuestionId = 0;
        pendingQuestionTs = 0;
        pendingResultId = 0;

        // show question view
        if(quizState == QuizState.UNINITIALIZED) {
            // Parked with its arrival time so showQuestionScreenIfNeeded can drop it if the
            // session comes back too late.
            pendingQuestionId = q.getId();
            pendingQuestionTs = System.currentTimeMillis();
        } else {
            quizState = QuizState.IN_QUESTION;
            listener.showQuizView(QuizQuestionFragment.newInstance(q.getId()), TAG_VIEW, true);
        }

    }

    private void onResultReceived(final String json) {
        // Handles RESULT. The stored question is reused so the user's answer index survives the
        // rebuild; an unknown id starts from a fresh question with index -1.
        Log.d("QUIZLOG", "onResultReceived: " + json);
        JSONObject bodyObj;
        try {
            bodyObj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.logException(e);
            return;
        }

        int quizIdTemp = bodyObj.optInt("quiz_id", -1);
        if(quizIdTemp > 0) {
            if(quizId == 0 || quizId != quizIdTemp) {
                createSession(json);
            }
        }

        int myAnswerId = -1;
        QuizQuestion q = getQuestion(bodyObj.optInt("question_id"));
        if (q != null) {
            myAnswerId = q.getMyAnswerIndex();
        } else {
            q = new QuizQuestion();
        }

        q.setResult(true);
        q.setId(bodyObj.optInt("question_id"));
        q.setText(bodyObj.optString("text"));
        q.setMyAnswerIndex(myAnswerId);

        // A missing "correct" yields 0, which marks the first option as correct.
        q.setCorrectAnswerIndex(bodyObj.optInt("correct"));
        JSONArray options = bodyObj.optJSONArray("options");
        JSONArray stats = bodyObj.optJSONArray("stats");

        q.clearAnswerList();
        // Answers are listed only when both options and stats are present; otherwise the question
        // ends with an empty answer list.
        if (options != null && stats != null) {

            // iterate through stats to get total
            int total = 0;
            for (int i = 0; i < stats.length(); i++) {
                total += stats.optInt(i, 0);
            }

            for (int i = 0; i < options.length(); i++) {
                String optionText = options.optString(i);
                if (optionText.isEmpty()) {
                    break;
                }

                QuizQuestion.QuizAnswer answer = new QuizQuestion.QuizAnswer();
                answer.setText(optionText);
                // Options beyond the end of the stats array get a count of 0.
                answer.setCount(stats.optInt(i));
                answer.setIndex(i);
                answer.setCorrect(q.getCorrectAnswerIndex() == answer.getIndex());
                // The percentage is the count over the sum of stats, truncated, so stats [3,1]
                // give 75 and 25. When all stats are 0, 0/0 gives NaN and the int cast turns it
                // into 0.
                float percent = (float) answer.getCount() / total * 100;
                answer.setPercent((int) percent);
                q.addAnswer(answer);
            }
        }

        questionMap.put(q.getId(), q);

        if (bodyObj.has("players")) {
            try {
                playersCount = bodyObj.getInt("players");
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        pendingQuestionId = 0;
        pendingQuestionTs = 0;
        pendingResultId = 0;

        // show question result view
        if(quizState == QuizState.UNINITIALIZED) {
            // A parked result carries no timestamp; showResultScreenIfNeeded shows it whenever the
            // session arrives.
            pendingResultId = q.getId();
        } else {
            quizState = QuizState.IN_QUESTION_RESULT;
            listener.showQuizView(QuizQuestionFragment.newInstance(q.getId()), TAG_VIEW, true);
        }
    }

    private void onHideReceived(final String json) {
        Log.d("QUIZLOG", "onHideReceived: " + json);

        // Cancels parked screens. The view stays open while a question is awaiting an answer or
        // the elimination screen is showing, and is closed in every other state.
        pendingQuestionId = 0;
        pendingQuestionTs = 0;
        pendingResultId = 0;

        try {
            if(quizState != QuizState.IN_QUESTION && quizState != QuizState.IN_ELIMINATED_SCREEN) {
                listener.closeQuizView(QuizController.TAG_VIEW, true);
            }
        } catch (Exception e2) {
            Logger.logException(e2);
        }
    }


    private void onFinishReceived(final String json) {
        Log.d("QUIZLOG", "onFinishReceived: " + json);
        JSONObject bodyObj;
        try {
            bodyObj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.logException(e);
            return;
        }

        // Unlike the other handlers, a new quiz_id is only adopted and no session is opened. The
        // final view is shown whatever the current quizState, and the raw JSON goes to
        // QuizResultFragment.
        int quizIdTemp = bodyObj.optInt("quiz_id", -1);
        if(quizIdTemp > 0) {
            if(quizId == 0 || quizId != quizIdTemp) {
                quizId = quizIdTemp;
            }
        }

        if (bodyObj.has("players")) {
            try {
                playersCount = bodyObj.getInt("players");
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        quizState = QuizState.IN_QUIZ_RESULT;

        pendingQuestionId = 0;
        pendingQuestionTs = 0;
        pendingResultId = 0;

        try {
            listener.showQuizView(QuizResultFragment.newInstance(json), TAG_VIEW, true);
        } catch (Exception e) {
            Logger.logException(e);
        }


    }
    // endregion

    // region PUBLIC INTERFACES
    public enum QuizState {
        /**
         * The command handlers park screens only while UNINITIALIZED, and onHideReceived keeps the
         * view open in IN_QUESTION and IN_ELIMINATED_SCREEN.
         */
        UNINITIALIZED,      // session not created yet
        INITIALIZED,        // session is ready
        IN_QUESTION,        // showing question to answer
        QUESTION_ANSWERED,  // question has already been answered
        IN_QUESTION_RESULT, // showing question results
        IN_ELIMINATED_SCREEN, // showing elimination screen
        IN_QUIZ_RESULT,      // showing final quiz results
        FINISHED            // quiz finished or blocked
    }

    public interface QuizListener {

        /**
         * The controller calls the listener to show or close fragments, to show the two too-late
         * dialogs, and to check foreground state before posting a notification.
         */
        boolean isActivityInForeground();

        QuizController getQuizController();

        void showQuizTooLateDialog();

        void showQuestionTooLateDialog();

        void finishQuiz();

        void showQuizView(Fragment fragment, String tag, boolean animRight);

        void closeQuizView(String tag, boolean animRight);
    }
    // endregion

    // region API ERROR HANDLING FUNCTIONS
    public List<Map<String, String>> getErrors(Object result){
        // Parses result.toString() as JSON and turns each object in its "errors" array into field,
        // cause and value strings. Absent keys become empty strings, so the callers'
        // equalsIgnoreCase checks never get null for them. Unparseable input or a missing array
        // gives an empty list.
        List<Map<String, String>> errorMap = new ArrayList<>();

        JSONObject jsonResult = null;
        try {
            jsonResult = new JSONObject(result.toString());
        } catch (Exception e) {
            Logger.logException(e);
        }

        if(jsonResult != null){
            JSONArray errors = jsonResult.optJSONArray("errors");
            if(errors != null) {
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.optJSONObject(i);
                    if (error != null) {
                        Map<String, String> e = new ArrayMap<>();
                        e.put("field", error.optString("field", ""));
                        e.put("cause", error.optString("cause", ""));
                        e.put("value", error.optString("value", ""));
                        errorMap.add(e);
                    }
                }
            }

        }

        return errorMap;
    }
    // endregion

    // region PRIVATE INNER CLASSES
    private class PendingAnswer {
        /**
         * quizId is captured at submit time so sendPendingAnswerIfNeeded skips answers given in an
         * earlier quiz; listener is the caller's callback, reused when the answer is replayed.
         */
        int quizId = 0;
        int questionId = 0;
        int answerId = 0;
        ResponseListener listener;

        public PendingAnswer(int quizId, int questionId, int answerId, ResponseListener listener) {
            this.quizId = quizId;
            this.questionId = questionId;
            this.answerId = answerId;
            this.listener = listener;
        }
    }
    // endregion
}
