/*
 * Shows the user's favourite channels by hosting a ChannelListFragment created with IS_FAVORITE
 * set. It switches a ViewAnimator between a title bar (child 0) and a search bar (child 1). Search
 * text is passed to the fragment through the MainFragmentsInterface that the fragment hands over
 * in onChannelFragmentAttach. Favourite-list load events and sponsor notices from the app
 * controller are forwarded to the fragment and to the base class. Until the fragment attaches,
 * that interface is null, and filter calls and load events are dropped.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import tv.ip.my.R;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.fragments.ChannelListFragment;

public class FavoriteChannelsActivity extends MyBaseActivity
{
    private ChannelListFragment channelListFragment;
    /**
     * Stays null until the fragment calls onChannelFragmentAttach, so every use checks for null.
     */
    private MyMainActivity.MainFragmentsInterface channelFragment;

    private EditText mSearchInput;
    private ViewAnimator mViewAnimator;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_favorite_channels);

        mViewAnimator = findViewById (R.id.view_animator);

        ImageButton btnBack = findViewById (R.id.btn_back);
        ImageButton btnClearSearch = findViewById (R.id.btn_clear_search);
        ImageButton btnCloseSearch = findViewById (R.id.btn_close_search);
        ImageButton btnOpenSearch = findViewById (R.id.btn_open_search);
        ImageButton btnOk = findViewById (R.id.btn_ok);

        // These click handlers use mSearchInput, which is assigned further down; that works
        // because the handlers only run after onCreate has finished.
        btnOpenSearch.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                //Open search bar
                mViewAnimator.setDisplayedChild (1);
                mSearchInput.requestFocus ();

                InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
                imm.showSoftInput (mSearchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        btnCloseSearch.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                //Close search bar
                mViewAnimator.setDisplayedChild (0);

                InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow (mSearchInput.getWindowToken (), 0);
            }
        });

        btnClearSearch.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // With text present, the first tap clears it and re-applies an empty filter; a
                // second tap on an empty field closes the search bar. Clearing also fires
                // onTextChanged, so the fragment receives applyFilter("", false) and then
                // applyFilter("", true).
                if (mSearchInput.getText ().length () > 0)
                {
                    mSearchInput.setText ("");

                    if (channelFragment != null)
                    {
                        channelFragment.applyFilter ("", true);
                    }
                }
                else
                {
                    //Close search bar
                    mViewAnimator.setDisplayedChild (0);

                    InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow (mSearchInput.getWindowToken (), 0);
                }
            }
        });

        btnBack.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                finish ();
            }
        });

        mSearchInput = findViewById (R.id.search_input);
        mSearchInput.setOnEditorActionListener (new TextView.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Submitting an empty field does nothing, and the keyboard stays open.
                if (mSearchInput.length () > 0)
                {
                    if (channelFragment != null)
                    {
                        channelFragment.applyFilter (mSearchInput.getText ().toString (), true);
                    }

                    //Close virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow (mSearchInput.getWindowToken (), 0);
                }

                // Returning false leaves the action to the default handling as well.
                return false;
            }
        });

        mSearchInput.addTextChangedListener (new TextWatcher ()
        {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                if (channelFragment != null)
                {
                    // Filters on every keystroke with false as the second argument; the submit and
                    // clear paths pass true.
                    channelFragment.applyFilter (s, false);
                }
            }

            @Override
            public void afterTextChanged (Editable s)
            {
            }
        });

        // The fragment reads IS_FAVORITE from its arguments, so they must be set before the
        // transaction adds it. A recreated screen (after a rotation) keeps the fragment that the
        // system restored.
        channelListFragment = (ChannelListFragment) getSupportFragmentManager ().findFragmentById (R.id.fragment_container);
        if (channelListFragment == null)
        {
            channelListFragment = new ChannelListFragment ();

            Bundle bundle = new Bundle ();
            bundle.putBoolean ("IS_FAVORITE", true);
            channelListFragment.setArguments (bundle);

            getSupportFragmentManager ()
                    .beginTransaction ()
                    .add (R.id.fragment_container, channelListFragment)
                    .commit ();
        }
    }

    @Override
    public void onChannelFragmentAttach (MyMainActivity.MainFragmentsInterface mainFragmentsInterface)
    {
        // Called by the fragment when it attaches; from then on, the search handlers and the load
        // event reach it.
        channelFragment = mainFragmentsInterface;
    }

    // Handle appController events
    @Override
    protected AppControllerEvents createAppEventsHandler ()
    {
        // Only these two events are overridden; any others keep the default behaviour of
        // AppControllerEvents.
        return new AppControllerEvents ()
        {
            @Override
            public void onFavoriteChannelList (boolean success)
            {
                // A list event that arrives before the fragment attaches is dropped rather than
                // queued.
                if (channelFragment != null)
                {
                    channelFragment.onChannelListLoaded (success);
                }
            }

            @Override
            public void showSponsoredNotification (boolean enabled,
                                                   boolean trustable,
                                                   String operator)
            {
                // Passes the values through to the base class's sponsor display, with true as the
                // last argument.
                showSponsorInfo (enabled, trustable, operator, true);
            }
        };
    }
}
