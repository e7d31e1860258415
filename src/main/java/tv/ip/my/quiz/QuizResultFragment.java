/*
 * Shows the end-of-quiz winners list and resolves display names for the rows on screen. onCreate
 * asks the controller for the result. The response handler fills userList with one row per winner
 * nick, plus a trailing blank-nick row, and puts the header on row 0. It then refreshes the
 * adapter on the UI thread. Names are filled in only for the visible index range, first from the
 * local database and then from a basic-profile request, and each request that returns a name
 * triggers another refresh. Detaching the fragment sets the quiz state to FINISHED.
 */
package tv.ip.my.quiz;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class QuizResultFragment extends QuizBaseFragment {

    /**
     * Both the adapter and the list are built in onCreate before the result request is sent, so
     * the response callback always finds them set.
     */
    private ListAdapter adp;
    private ListView listView;
    private List<MyUser> userList;
    private List<Button> answerButtons = new ArrayList<>();

    private String dataReceived;
    private boolean answered = false;
    private ImageButton btnClose;
    private int type = 1, questionId = 0;
    /**
     * Reward text taken from the result body; when it is empty, the reward view in the header row
     * is hidden.
     */
    private String reward = "";
    /**
     * Set once any winner nick equals the signed-in user's nick, ignoring case; it turns on the
     * "you win" view in the header row.
     */
    private boolean isWinner = false;
    /**
     * Inclusive range of row indices whose names should be resolved; the scroll listener updates
     * it, and the result callback seeds it.
     */
    private int mListStartItem = 0, mListEndItem = 0;

    public QuizResultFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the given string into the fragment arguments under the key "data", so it survives the
     * framework re-creating the fragment.
     */
    public static QuizResultFragment newInstance(String data) {
        QuizResultFragment fragment = new QuizResultFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adp = new ListAdapter();
        userList = new ArrayList<>();

        // The request goes out before any view exists; the list is refreshed later from the
        // response callback, not here.
        loadWinners();

        // The context is passed wrapped in a WeakReference, so the notification call does not hold
        // the fragment's context strongly.
        if (controller != null) {
            controller.showQuestionNotification(new WeakReference<>(getContext()),
                    getString(R.string.quiz_notification_result_title),
                    getString(R.string.quiz_notification_result_message));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quiz_result, container, false);
        btnClose = v.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                   if (listener != null) {
                       listener.closeQuizView(QuizController.TAG_VIEW, true);
                   }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });

        TextView lifeCountTxt = v.findViewById(R.id.life_count_txt);
        TextView peopleCountTxt = v.findViewById(R.id.people_count_txt);
        View lifeCountView = v.findViewById(R.id.life_count_view);

        // A negative life count hides the whole life counter view; zero or more is shown as a
        // number.
        if (controller.getLifes() >= 0) {
            lifeCountTxt.setText(String.valueOf(controller.getLifes()));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }
        peopleCountTxt.setText(String.valueOf(controller.getPlayersCount()));

        listView = v.findViewById(R.id.list_view);
        listView.setAdapter(adp);
        // Covers the case where the result arrived before the view was created, so rows already in
        // userList appear at once.
        adp.notifyDataSetChanged();
        // onScroll only records the visible range; name lookups wait until scrolling goes idle, so
        // a fling does not start one lookup per row that passes by.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadVisibleUserInfo();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mListStartItem = firstVisibleItem;
                // Last visible index, inclusive: with firstVisibleItem 5 and 8 rows visible it is
                // 12.
                mListEndItem = (firstVisibleItem + visibleItemCount) - 1;

            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        // Runs whenever the fragment leaves its activity, whether through the close button or any
        // other way.
        controller.setQuizState(QuizController.QuizState.FINISHED);
        super.onDetach();
    }

    private void loadWinners() {
        ResponseListener resultResponseListener = new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                // The result may be wrapped as body.data or sit directly in body; both shapes
                // reach the same parsing below.
                JSONObject body = ((JSONObject) response).optJSONObject("body");
                if (body.has("data")) {
                    body = body.getJSONObject("data");
                }
                reward = body.optString("reward", "");
                String userNick = AppController.getInstance().getAppSettings().getUserInfo().getNick();

                // Each winner becomes a row holding only its nick; its name is filled in later by
                // loadUserInfo.
                JSONArray winners = body.getJSONArray("winners");
                for (int i = 0; i < winners.length(); i++) {
                    String winnerNick = winners.getString(i);
                    if (!isWinner && winnerNick.equalsIgnoreCase(userNick)) {
                        isWinner = true;
                    }
                    userList.add(new MyUser(winnerNick));
                }
                // The blank-nick row is always appended, so row 0 exists to carry the header even
                // with no winners. Example: winners ["a","b"] give three rows, with the header on
                // the "a" row; an empty winners array gives only the blank row, which then shows
                // the header.
                userList.add(new MyUser(""));
                userList.get(0).setHasHeader(true);

                try {
                    Log.d("QUIZLOG", "createSession response: " + body.toString());
                } catch (Exception e) {
                    // Do nothing
                }
                try {
                    // The network callback runs off the main thread, so the refresh is posted to
                    // the UI thread; if the fragment has no activity, the resulting exception is
                    // swallowed and the list is not refreshed.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adp.notifyDataSetChanged();

                            // Seeds the visible range before any scroll event: with more than 10
                            // rows the end is index 10; otherwise it is the last row, e.g. 3 rows
                            // give an end of 2.
                            if (userList.size() > 10) {
                                mListEndItem = 10;
                            } else {
                                mListEndItem = userList.size() - 1;
                            }

                            loadVisibleUserInfo();
                        }

                    });
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType notificationType) {
                try {
                    Log.e("QUIZLOG", "loadWinners error: " + error.getMessage());
                    Log.e("QUIZLOG", "loadWinners response: " + response.toString());
                } catch (Exception e) {
                    // Do nothing
                }

                try {
                    // Retries only while the activity is alive and the error code is 0 or 500 and
                    // above; each retry calls loadWinners on a new thread, which sends a fresh
                    // request with a new listener.
                    if (getActivity() != null && !getActivity().isFinishing()
                            && (error != null && (error.getCode() == 0 || error.getCode() >= 500))) {
                        Log.e("QUIZLOG", "loadWinners again error code: " + error.getCode());

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadWinners();
                            }
                        });
                        thread.start();
                    }
                } catch (Exception ex2) {
                    // Log exception
                    Logger.logException(ex2);
                }
            }
        };

        if (controller != null) {
            controller.getResult(resultResponseListener);
        }
    }

    private void loadVisibleUserInfo() {
        Log.d("QUIZLOG", "loadVisibleUserInfo: mListStartItem: " + mListStartItem + " - mListEndItem: " + mListEndItem);
        // The range is inclusive; each call either returns early, copies a name from the database,
        // or starts an async lookup, so this single refresh covers the database hits.
        for (int iUser = mListStartItem; iUser <= mListEndItem; iUser++) {
            loadUserInfo(adp.getItem(iUser));
        }
        adp.notifyDataSetChanged();
        Log.d("QUIZLOG", "loadVisibleUserInfo END");
    }

    private void loadUserInfo(final MyUser user) {
        if (user.getNick().isEmpty()) {
            // This is the last item without user
            return;
        }

        Log.d("QUIZLOG", "loadUserAvatar: " + user.getNick());

        // A non-empty name means this row was already resolved earlier, so scrolling back over it
        // costs nothing.
        if (user.getName() != null && !user.getName().isEmpty()) {
            // Don't fetch again...
            Log.d("QUIZLOG", "loadUserAvatar: Name NOT empty: " + user.getName());
            return;
        }

        // Check the user name on local db
        MyUser userDB = MyDatabaseHelper.getInstance().getUser(user.getNick());
        if (userDB != null && userDB.getName() != null && !userDB.getName().isEmpty()) {
            // Already exists... So... just update the name
            user.setName(userDB.getName());
            Log.d("QUIZLOG", "loadUserAvatar: Name from DB: " + user.getName());
            return;
        }

        // On success the name is written both to the row and to the local database, so later
        // scrolls and later sessions take the database branch instead of the network.
        AppController.getInstance().getMyServicesController().getUserBasicProfile(user.getNick(), new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                Log.d("QUIZLOG", "loadUserAvatar: onSuccess" + user.getNick());
                JSONObject o = (JSONObject) response;
                // Only a JSON object body is read; any other body type leaves the row showing its
                // nick.
                Class<?> body = o.get("body").getClass();
                if (body == JSONObject.class) {
                    String name = o.getJSONObject("body").optString("name", "");
                    if (!name.isEmpty()) {
                        // Update the name of the current user row
                        user.setName(name);
                        // Update the name of the user on local database
                        MyDatabaseHelper.getInstance().setName(user.getNick(), name);
                        Log.d("QUIZLOG", "loadUserAvatar: Name from Services: " + user.getName());

                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        adp.notifyDataSetChanged();
                                    } catch (Exception e) {

                                    }
                                }

                            });
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Renders userList. Row 0 also carries the header block with the reward, the no-winners notice
     * and the win notice; other rows hide it.
     */
    private class ListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return userList != null ? userList.size() : 0;
        }

        @Override
        public MyUser getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyUser item = getItem(position);

            final Holder holder;

            // First let's verify the convertView is null
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.quiz_winner_list_row, null);
                // Now we can fill the layout with the right values
                holder = new Holder();
                holder.name = convertView.findViewById(R.id.listText);
                holder.nick = convertView.findViewById(R.id.listSubText);
                holder.avatar = convertView.findViewById(R.id.listIcon);
                holder.header = convertView.findViewById(R.id.header);
                holder.userview = convertView.findViewById(R.id.parent_view);
                holder.reward = convertView.findViewById(R.id.reward_txt);
                holder.noWinners = convertView.findViewById(R.id.no_winner_txt);
                holder.youWin = convertView.findViewById(R.id.txt_you_win);

                // The Holder is stored as the view's tag, so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // With no winners, the only row is the blank one: its user part is hidden, but the
            // header below still shows.
            if (item.getNick().isEmpty()) {
                holder.userview.setVisibility(View.GONE);
            } else {
                holder.userview.setVisibility(View.VISIBLE);
            }

            // Shows the nick until loadUserInfo sets a name.
            holder.name.setText(item.getName() != null ? item.getName() : item.getNick());
            holder.nick.setText(item.getNick());
            holder.nick.setVisibility(View.VISIBLE);
            holder.nick.setLines(1);
            if (item.hasHeader()) {
                holder.header.setVisibility(View.VISIBLE);

                if (reward.isEmpty()) {
                    holder.reward.setVisibility(View.GONE);
                } else {
                    holder.reward.setVisibility(View.VISIBLE);
                    holder.reward.setText(reward);
                }

                // A count of 1 or less means only the trailing blank row exists, i.e. nobody won.
                if (getCount() <= 1) {
                    holder.noWinners.setVisibility(View.VISIBLE);
                } else {
                    holder.noWinners.setVisibility(View.GONE);
                }

                if (isWinner) {
                    holder.youWin.setVisibility(View.VISIBLE);
                } else {
                    holder.youWin.setVisibility(View.GONE);
                }

                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            // The avatar URI is built from the nick alone, so it does not depend on name
            // resolution.
            holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(item.getNick())));

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return convertView;
        }

        private class Holder {
            TextView name;
            TextView nick;
            SimpleDraweeView avatar;
            View header;
            View userview;
            TextView reward;
            TextView noWinners;
            TextView youWin;
        }
    }
}
