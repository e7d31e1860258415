/*
 * Searches users by the typed text, shows the results as a paged list, and opens a profile
 * fragment when a row, name or avatar is tapped. Typing schedules sendQuery through timerHandler
 * after a pause, and the keyboard search action posts it at once. sendQuery resets the paging and
 * calls requestUserQuery, which asks the services controller for PAGE_LIMIT users starting at
 * offset mPage * PAGE_LIMIT. Scrolling to the end of a full list fetches the next page for the
 * same search. Each response is applied on the UI thread, where a stale mSearchId drops it and
 * mIgnoreResult, set by clearSearch, keeps its rows out of the list.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.MyUser;
import tv.ip.platform.NotificationParams;

public class MySearchUserList extends MyBaseActivity {
    private static final String TAG = "MySearchUserList";
    /**
     * Serves as the page size of each request and also as the minimum list length before scroll
     * paging can start.
     */
    private static final int PAGE_LIMIT = 30;

    private ListView listView;
    private ProgressBar mProgress, mProgressBottom;
    /**
     * This is the adapter's own backing list. Rows are added and removed only on the UI thread,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<MyUser> listItems;
    private UserAdapter adapter;
    private EditText editText;
    /**
     * Created with the activity on the UI thread, so it runs sendQuery there. It holds at most one
     * pending sendQuery, because each post first removes any earlier one.
     */
    private Handler timerHandler = new Handler();
    private View mSearchBg;
    private TextView mTxtSearchBg;
    private ImageView mImgSearchBg;

    /**
     * mPage is the zero-based page of the current search. preLast is the list end at which paging
     * last fired.
     */
    private int mPage = 0, preLast = 0;
    /**
     * Set by clearSearch and reset by sendQuery. While it is true, responses still update the
     * progress and background views but add no rows.
     */
    private boolean mIgnoreResult = false;
    /**
     * Raised by each new search: an answer to an earlier search's request is dropped.
     */
    private int mSearchId = 0;

    /*
        Classe holder para reaproveitar as views das linhas do adapter
     */
    private static class Holder {
        SimpleDraweeView avatar;
        TextView name;
        TextView nick;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user_list);
        listView = findViewById(R.id.listView);
        mProgress = findViewById(R.id.progress);
        mProgressBottom = findViewById(R.id.progress_bottom);
        mSearchBg = findViewById(R.id.search_bg);
        mTxtSearchBg = findViewById(R.id.txt_search_bg);
        mImgSearchBg = findViewById(R.id.img_search_bg);
        ImageButton btnClearSearch = findViewById(R.id.btn_clear_search);
        ImageButton btnCloseSearch = findViewById(R.id.btn_close_search);

        if(btnCloseSearch != null) {
            btnCloseSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if(btnClearSearch != null) {
            btnClearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("EARCHLOG", "btnClearSearch: onClick");
                    clearSearch();
                }
            });
        }

        initList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped row's user is read from the adapter by position, and that user's nick
                // opens the profile.
                MyUser user = adapter.getItem(position);
                showProfile(user.getNick());
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final int lastItem = firstVisibleItem + visibleItemCount;

                // Example: with first 20, visible 10 and total 30, lastItem is 30, which matches
                // the total and reaches PAGE_LIMIT. Page 1 is then requested at offset 30, and
                // preLast becomes 30, so later scroll events at the same end do not repeat it
                // until the list grows.
                if(lastItem == totalItemCount && totalItemCount >= PAGE_LIMIT) {
                    Log.d("EARCHLOG", "onScroll: bottom");
                    if(preLast!=lastItem){ //to avoid multiple calls for last item
                        Log.d("EARCHLOG", "onScroll: last");
                        preLast = lastItem;

                        // The bottom padding goes back to 16dp. It grows to 60dp only while a
                        // next-page request shows mProgressBottom.
                        listView.setPadding(0, 0, 0, (int)(16 * getResources().getDisplayMetrics().density));

                        // With an empty field, preLast still moves but no page is requested and
                        // mPage is not advanced.
                        if(editText.length() > 0) {
                            Log.d("EARCHLOG", "onScroll: length > 0");
                            mPage++;
                            requestUserQuery(editText.getText().toString());

                            mProgressBottom.setVisibility(View.VISIBLE);
                            listView.setPadding(0, 0, 0, (int)(60 * getResources().getDisplayMetrics().density));
                        }
                    }
                }
            }
        });

        editText = findViewById(R.id.search_input);

        if(editText != null) {
            editText.setHint(R.string.find_people);
            editText.setImeActionLabel("Buscar", EditorInfo.IME_ACTION_SEARCH);
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("EARCHLOG", "onEditorAction");
                // A pending delayed query is cancelled so that pressing search does not also fire
                // the debounced one later.
                timerHandler.removeCallbacks(sendQuery);

                if (editText.length() > 0) {
                    Log.d("EARCHLOG", "onEditorAction: length > 0");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    timerHandler.removeCallbacks(sendQuery);
                    // The query is posted without a delay, so it runs right after this action
                    // returns.
                    timerHandler.post(sendQuery);
                    return true;
                } else {
                    // Returning false with an empty field leaves the key to default handling.
                    return false;
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("EARCHLOG", "onTextChanged");
                timerHandler.removeCallbacks(sendQuery);

                if (s.length() > 0) {
                    Log.d("EARCHLOG", "onTextChanged: length > 0");
                    // Each keystroke restarts the 2200 ms delay, so a query goes out only after
                    // typing pauses that long.
                    timerHandler.postDelayed(sendQuery, 2200);
                } else {
                    Log.d("EARCHLOG", "onTextChanged: length == 0");
                    // Emptying the field, by typing or by setText, resets the results through
                    // clearSearch.
                    clearSearch();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("CALLLOG", "MyUserListActivity: onResume");

        // The screen closes on resume when a channel is set but the controller reports it is not
        // inside it.
        if (mAppController.getChannel() != null && !mAppController.isInsideChannel()) {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An open profile fragment is popped first. Only when none is open does Back close the
        // search.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    // criação da lista que será exibida
    private void initList() {
        Log.d("EARCHLOG", "initList");
        // The same list instance stays bound to the adapter for the activity's lifetime. Later
        // code only clears it or appends to it.
        listItems = new ArrayList<>();

        adapter = new UserAdapter(this, listItems);
        listView.setAdapter(adapter);

    }

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        // Every event except onNotification is passed on to the matching MyBaseActivity method.
        // Search results arrive through the ResponseListener in requestUserQuery.
        return new AppControllerEvents(){
            @Override
            public void onNotification(NotificationParams notification) {
                // should handle notification here
                NotificationParams.NotificationType notificationType = notification.getType();
                if(notificationType == NotificationParams.NotificationType.NOTIFICATION_QUERY_USER) {
                }
            }

            @Override
            public void onConnectionFailed() {
                appControllerEventsOnConnectionFailed();
            }

            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onDeprecatedAppVersionDetected() {
                deprecatedAppVersionDetected();
            }

            @Override
            public void onMASRequestStarted(NotificationParams params) {
                appControllerEventsOnMASRequestStarted(params);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams params) {
                appControllerEventsOnMASRequestCompleted(params);
            }

            @Override
            public void onMASMissingAuthentication() {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onOffline() {
                appControllerEventsOnOffline();
            }

            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
                showSponsorInfo(enabled, trustable, operator, true);
            }
        };
    }

    // limpa a barra e o resultado da busca
    public void clearSearch() {
        Log.d("EARCHLOG", "clearSearch");
        // setText("") fires the TextWatcher, whose empty branch calls clearSearch again. On that
        // nested call the field is already empty, so this check stops further recursion.
        if (editText.getText().length() > 0) {
            Log.d("EARCHLOG", "clearSearch: length > 0");
            editText.setText("");
        }

        mPage = 0;
        // Responses that arrive after clearing still reach the UI runnable with a matching
        // mSearchId, so this flag is what keeps their rows out. The next sendQuery lowers it
        // again.
        mIgnoreResult = true;

        listItems.clear();
        adapter.notifyDataSetChanged();
        mSearchBg.setVisibility(View.VISIBLE);

        mProgress.setVisibility(View.GONE);
        mProgressBottom.setVisibility(View.GONE);

        // The idle prompt and icon are restored, replacing any no-result message left from the
        // last search.
        mTxtSearchBg.setText(getResources().getString(R.string.search_view_bg));
        mImgSearchBg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_search_80dp));

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showProfile(String nick) {
        // The fragment is added over R.id.root and put on the back stack, so onBackPressed pops it
        // instead of closing the search.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, ProfileFragment.newInstance(nick))
                .addToBackStack("profile_fragment")
                .commit();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    // requisição para o servidor
    private void requestUserQuery(final String query) {
        Log.d("EARCHLOG", "requestUserQuery");
        // The search id is captured when the request is made. A later sendQuery raises mSearchId,
        // and the check on the UI thread then discards this response.
        final int searchId = mSearchId;
        ResponseListener responseListener = new ResponseListener() {
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                // Parsing happens on the callback's thread into the local users list. The shared
                // listItems is touched only inside the runOnUiThread block.
                final JSONArray jsonArray = ((JSONObject)response).getJSONArray("body");
                final ArrayList<MyUser> users = new ArrayList<>();
                if (jsonArray != null) {
                    for(int i = 0; i < jsonArray.length(); i++){
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);

                            if(json!=null) {
                                // getString throws when nick is missing, and the catch below skips
                                // that entry alone. The name falls back to the nick and the avatar
                                // id is optional.
                                MyUser user = new MyUser(json.getString("nick"));

                                if(json.has("name")) {
                                    user.setName(json.getString("name"));
                                } else {
                                    user.setName(user.getNick());
                                }

                                if(json.has("avatar_id")) {
                                    user.setAvatarId(json.getString("avatar_id"));
                                }

                                users.add(user);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("EARCHLOG", "requestUserQuery: onSuccess: response != null");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stale response returns before it changes any view, including the
                            // progress spinners.
                            if (searchId != mSearchId) {
                                return;
                            }
                            // An empty page shrinks the bottom padding. Only on the first page
                            // does it show the no-result background. An empty later page just ends
                            // paging visually.
                            if(jsonArray.length() == 0) {
                                Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0");

                                listView.setPadding(0, 0, 0, (int)(16 * getResources().getDisplayMetrics().density));

                                if(mPage == 0) {
                                    Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0 && page == 0");
                                    mSearchBg.setVisibility(View.VISIBLE);
                                    mTxtSearchBg.setText(getResources().getString(R.string.search_view_no_result));
                                    mImgSearchBg.setImageDrawable(ContextCompat.getDrawable(MySearchUserList.this, R.drawable.ic_error_outline_black_big));
                                }

                            }

                            // The rows join the adapter's list here, on the UI thread.
                            if (!mIgnoreResult) {
                                listItems.addAll(users);
                            }

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            adapter.notifyDataSetChanged();
                            mProgress.setVisibility(View.GONE);
                            mProgressBottom.setVisibility(View.GONE);
                        }
                    });
                }

            }
        };

        // The background is hidden before each request, so a response for page 0 can show it again
        // only when that page is empty.
        mSearchBg.setVisibility(View.GONE);
        // Example: with mPage 2, this asks for 30 users starting at offset 60.
        mAppController.getMyServicesController().getUserQuery(query, PAGE_LIMIT, mPage * PAGE_LIMIT, responseListener);

    }

    /**
     * A new search always restarts at page 0 with an empty list and accepts results again, only
     * its own. The list is cleared before the request is issued.
     */
    Runnable sendQuery = new Runnable(){
        public void run() {
            Log.d("EARCHLOG", "sendQuery");
            mIgnoreResult = false;
            mSearchId++;
            mPage = 0;
            // Resetting preLast lets scroll paging fire again once the new list reaches PAGE_LIMIT
            // rows.
            preLast = 0;
            listItems.clear();
            adapter.notifyDataSetChanged();
            mProgress.setVisibility(View.VISIBLE);
            requestUserQuery(editText.getText().toString());
        }
    };

    @Override
    public void onProfileClose() {

    }

    private class UserAdapter extends ArrayAdapter<MyUser> implements Filterable {

        public UserAdapter(Context context, ArrayList<MyUser> users) {
            // The resource id 0 is never used for inflation, because getView inflates
            // person_list_row itself.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyUser user = getItem(position);

            Holder holder;
            // A new row is inflated only when no recycled view is given. Recycled rows reuse the
            // Holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);
                holder = new Holder();
                holder.name = convertView.findViewById(R.id.listText);
                holder.nick = convertView.findViewById(R.id.listSubText);
                holder.avatar = convertView.findViewById(R.id.listIcon);

                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.name.setText(user.getName());
            holder.nick.setText(user.getNick());
            holder.nick.setVisibility(View.VISIBLE);

            // The click listeners are set again on every bind, so a recycled row opens the profile
            // of the user it currently shows.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(user.getNick());
                }
            });

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(user.getNick());
                }
            });

            // The avatar thumbnail URI is built from the nick through the app settings, whether or
            // not the user has an avatar id.
            holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNick())));

            return convertView;
        }
    }
}
