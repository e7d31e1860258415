/*
 * Shows the conversation list screen by hosting a ConversationListFragment and switching the top
 * area between the toolbar and a search bar whose text filters that fragment. Other components can
 * drive the search bar through local broadcasts on "SEARCH_BAR_ACTIONS" carrying an int
 * "EXTRA_ACTION"; the receiver is registered in onCreate and unregistered in onDestroy. App
 * controller events are routed to the fragment: private chat messages and delivery or read
 * acknowledgements get targeted updates, while typing, recording and presence changes only trigger
 * a full refresh. Starting a new conversation opens MyUserListActivity for a result, then
 * MyPrivateMessageActivity for the chosen nick.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import tv.ip.my.R;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.fragments.ConversationListFragment;
import tv.ip.platform.NotificationParams;

public class MyConversationListActivity extends MyBaseActivity
{
    private static final String TAG = "MyConversationList";

    private Toolbar appBar;
    private ViewGroup mSearchBar;
    private EditText mSearchInput;
    private ConversationListFragment mConversationListFragment;

    /**
     * Request code passed by showUserListToResult; onActivityResult only acts on results carrying
     * this same code.
     */
    private static final int ACTION_CHOSE_USER = 1;
    /**
     * Any other action value, including the default 0 when the extra is missing, falls through the
     * switch and is ignored.
     */
    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final int action = intent.getIntExtra("EXTRA_ACTION", 0);

            // 1 = show search bar, 2 = show app bar, 3 = clear search
            switch (action)
            {
                case 1: showSearchBar(); break;
                case 2: showAppBar(); break;
                case 3: clearSearch(); break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");

        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        mKeepAppEventsOnBackground = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation_list);

        // Registering here and unregistering in onDestroy keeps the receiver active while the
        // activity is paused, so search bar commands still arrive then.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSearchReceiver,
                new IntentFilter("SEARCH_BAR_ACTIONS"));

        // This instance is the one every filter and update helper below talks to, so it must be
        // assigned before the text watcher or event handler can fire.
        mConversationListFragment = new ConversationListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mConversationListFragment).commit();

        mSearchBar = findViewById(R.id.search_bar);
        mSearchInput = findViewById(R.id.search_input);
        // Each keystroke hands the full current text to the fragment; typing "ana" calls setFilter
        // with "a", then "an", then "ana".
        mSearchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mConversationListFragment.setFilter(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        appBar = findViewById(R.id.app_bar);

        // The toolbar is configured only when the layout provides app_bar; its navigation icon
        // closes the screen instead of navigating up.
        if (appBar != null)
        {
            appBar.setTitle("Conversas");
            appBar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(appBar);

            appBar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }

        // This stays null if setSupportActionBar was skipped because app_bar was missing.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageButton btnCloseSearch = findViewById(R.id.btn_close_search);
        if (btnCloseSearch != null)
        {
            btnCloseSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showAppBar();
                }
            });
        }

        ImageButton btnClearSearch = findViewById(R.id.btn_clear_search);
        if (btnClearSearch != null)
        {
            btnClearSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearSearch();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returning to the screen always restores the toolbar and clears any leftover search, so
        // the full list is shown again.
        showAppBar();

        Log.d("CALLLOG", "MyUserListActivity: onResume");

        // The screen closes itself when the controller holds a channel but the user is not
        // currently inside it.
        if (mAppController.getChannel() != null && !mAppController.isInsideChannel())
        {
            Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSearchReceiver);
    }

    @Override
    protected AppControllerEvents createAppEventsHandler()
    {
        // Chat and CTCP notifications, status changes and presence events go to the fragment;
        // connection, version, MAS, offline and sponsor events are handed to the base activity's
        // shared handlers.
        return new AppControllerEvents()
        {
            @Override
            public void onNotification(NotificationParams params)
            {
                // Chat notifications with a conference id are ignored; only private conversations
                // update this list.
                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT)
                {
                    if (params.getConferenceId() == null)
                    {
                        updatePrivateMessages(params);
                    }
                }
                else if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CTCP)
                {
                    // The CTCP text is matched by substring, and the three acknowledgement markers
                    // from settings are checked first, so a text that holds both an ack marker and
                    // the typing marker is treated as a status update.
                    if (params.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgAck()) ||
                            params.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgReadAck()) ||
                            params.getText().contains(mAppController.getAppSettings().getCtcpPrivMsgReadRangeAck()))
                    {
                        updatePrivateMessagesStatus(params);
                    }
                    else if (params.getText().contains(AppSettings.CTRL_CTCP_TYPING))
                    {
                        updatePrivateMessagesTyping(params);
                    }
                    else if (params.getText().contains(AppSettings.CTRL_CTCP_RECORDING))
                    {
                        updatePrivateMessagesRecording(params);
                    }
                }
            }

            @Override
            public void onPrivateMessageStatusChange(long messageId, NotificationParams.NotificationStatus status, boolean readList)
            {
                // The enum's ordinal is sent as a plain int, so reordering NotificationStatus
                // changes the numbers the fragment receives.
                updatePrivateMessagesStatus(messageId, status.ordinal(), readList);
            }

            @Override
            public void onUserISON(String nick)
            {
                updatePrivateMessagesOnline(nick);
            }

            @Override
            public void onUserISOFF(String nick)
            {
                updatePrivateMessagesOffline(nick);
            }

            @Override
            public void onConnectionFailed()
            {
                appControllerEventsOnConnectionFailed();
            }

            @Override
            public void onDisconnected()
            {
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onDeprecatedAppVersionDetected()
            {
                MyConversationListActivity.this.deprecatedAppVersionDetected();
            }

            @Override
            public void onMASRequestStarted(NotificationParams params)
            {
                appControllerEventsOnMASRequestStarted(params);
            }

            @Override
            public void onMASRequestCompleted(NotificationParams params)
            {
                appControllerEventsOnMASRequestCompleted(params);
            }

            @Override
            public void onMASMissingAuthentication()
            {
                appControllerEventsOnMASMissingAuthentication();
            }

            @Override
            public void onOffline()
            {
                appControllerEventsOnOffline();
            }

            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator)
            {
                showSponsorInfo(enabled, trustable, operator, true);
            }
        };
    }

    /**
     * Hides the toolbar, shows the search bar, focuses the input and asks for the soft keyboard
     * with SHOW_IMPLICIT.
     */
    private void showSearchBar()
    {
        appBar.setVisibility(View.GONE);

        mSearchBar.setVisibility(View.VISIBLE);
        mSearchInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hiding the search bar also clears the search, so the list is never left filtered while the
     * toolbar is shown; the keyboard is dismissed using the search input's window token.
     */
    private void showAppBar()
    {
        mSearchBar.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);

        clearSearch();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
    }

    /**
     * Setting empty text already triggers onTextChanged with "", and the explicit setFilter call
     * resets the fragment even when the box was already empty and no text change fires.
     */
    private void clearSearch()
    {
        if (mSearchInput.getText().length() > 0)
        {
            mSearchInput.setText("");
        }

        mConversationListFragment.setFilter("");
    }

    /**
     * Each update helper checks the fragment for null before forwarding, so events arriving before
     * it is assigned are dropped.
     */
    private void updatePrivateMessages(NotificationParams params)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.updateConversation(params);
        }
    }

    private void updatePrivateMessagesStatus(NotificationParams params)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.updateConversationStatus(params);
        }
    }

    private void updatePrivateMessagesStatus(long messageId, int status, boolean readList)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.updateConversationStatus(messageId, status, readList);
        }
    }

    /**
     * Typing, recording and presence events carry params or a nick that these helpers never read;
     * they just redraw the whole list.
     */
    private void updatePrivateMessagesTyping(NotificationParams params)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.refreshView();
        }
    }

    private void updatePrivateMessagesRecording(NotificationParams params)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.refreshView();
        }
    }

    private void updatePrivateMessagesOffline(String nick)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.refreshView();
        }
    }

    private void updatePrivateMessagesOnline(String nick)
    {
        if (this.mConversationListFragment != null)
        {
            mConversationListFragment.refreshView();
        }
    }

    /**
     * Opens the user list in choose mode; the pick comes back to onActivityResult under
     * ACTION_CHOSE_USER.
     */
    public void showUserListToResult()
    {
        Intent intent = new Intent(this, MyUserListActivity.class);
        intent.putExtra("ACTION_CHOSE", true);
        startActivityForResult(intent, ACTION_CHOSE_USER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with a null or empty "nick" is ignored, so no private message screen opens.
        if (requestCode == ACTION_CHOSE_USER && resultCode == Activity.RESULT_OK)
        {
            // Chamado quando nova mensagem eh selecionada
            String nickDst = data.getStringExtra("nick");
            data.getStringExtra("name");

            if (nickDst != null && !nickDst.isEmpty())
            {
                Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", nickDst);
                startActivity(intent);
            }
        }
    }

}
