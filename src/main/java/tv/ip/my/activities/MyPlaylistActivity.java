/*
 * Shows the user's cloud playlist as a drag-reorderable list and drives a remote playback session
 * through CloudStreamController. onCreate wires the views and the play, shuffle-play, stop, next
 * and previous buttons; onResume registers for player state changes, asks the controller for the
 * playlist and its files, and sets the buttons from the current state, while onPause unregisters.
 * The five wired buttons share one pattern: lock the controls, send one asynchronous request, then
 * unlock in both the success and the error callback. A drag records its start in onDrag, and
 * onDrop sends the dragged file's new order value, renumbering the local items once the server
 * answers. The list `listItems` backs the adapter and is handed back to the list view after every
 * change.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamController.ClsState;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.util.DynamicListView;
import tv.ip.my.util.StableArrayAdapter;

/**
 * Receives list drag callbacks and player state callbacks; the overridden setupClsControls,
 * lockClsControls and unlockClsControls carry the button logic.
 */
public class MyPlaylistActivity extends MyBaseActivity implements IClsEvents, DynamicListView.DynamicListViewListener, CloudStreamController.ClsPlayerEvents {

    private static final String TAG = "MyPlaylistActivity";
    private DynamicListView mListView;
    private StableArrayAdapter mAdapter;

    private String lastCommand = "";
    /**
     * Start index of the drag in progress, or -1 when none; onDrag sets it and onDrop always
     * resets it.
     */
    private int initialDragPosition = -1;

    private Toolbar mAppBar;

    private ImageButton mBtnClsPlay;
    private ImageButton mBtnClsPlayShuffle;
    private ImageButton mBtnClsPause;
    private ImageButton mBtnClsStop;
    private ImageButton mBtnClsPrev;
    private ImageButton mBtnClsNext;
    private ImageButton mBtnClsShuffle;

    private CloudStreamController mClsCtrl;

    /**
     * The one list behind the adapter; it is changed in place (clear, addAll, remove, setOrder) so
     * the adapter built on it sees every change, and it is passed to mListView.setMediaList after
     * each edit.
     */
    ArrayList<ClsMedia> listItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the flag is already in place during the base class's
        // creation steps.
        mKeepAppEventsOnBackground = true;
        super.onCreate(savedInstanceState);

        mClsCtrl = mAppController.getCloudStreamController();

        setContentView(R.layout.activity_playlist);

        // App Bar
        mAppBar = findViewById(R.id.app_bar);
        if (null != mAppBar) {
            mAppBar.setTitle("Playlist");
            setSupportActionBar(mAppBar);

            if (null != getSupportActionBar()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        mListView = findViewById(R.id.listView);
        registerForContextMenu(mListView);

        // CLS Controls
        mBtnClsPlay = findViewById(R.id.btn_cls_playlist_play);
        mBtnClsPlayShuffle = findViewById(R.id.btn_cls_playlist_play_shuffle);
        mBtnClsPause = findViewById(R.id.btn_cls_playlist_pause);
        mBtnClsStop = findViewById(R.id.btn_cls_playlist_stop);
        mBtnClsPrev = findViewById(R.id.btn_cls_playlist_prev);
        mBtnClsNext = findViewById(R.id.btn_cls_playlist_next);
        mBtnClsShuffle = findViewById(R.id.btn_cls_playlist_shuffle);

        mBtnClsPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clsPlay(false);
            }
        });
        mBtnClsPlayShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clsPlay(true);
            }
        });
        mBtnClsStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clsStop();
            }
        });
        mBtnClsNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clsNext();
            }
        });
        mBtnClsPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clsPrev();
            }
        });

        // Initial button visibility from the cached state; if none of these three states matches,
        // the layout's own visibility stays. setupClsControls, called from onResume, recomputes
        // all of this.
        if (mClsCtrl.isCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING)) {
            mBtnClsPlay.setVisibility(View.GONE);
            mBtnClsPlayShuffle.setVisibility(View.GONE);
            mBtnClsStop.setVisibility(View.VISIBLE);
        } else if (mClsCtrl.isCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            mBtnClsStop.setVisibility(View.VISIBLE);
            mBtnClsPlay.setVisibility(View.GONE);
            mBtnClsPlayShuffle.setVisibility(View.GONE);
        } else if (mClsCtrl.isCurrentClsState(ClsState.CLS_STATE_BOT_STOPPED)) {
            mBtnClsPlay.setVisibility(View.VISIBLE);
            mBtnClsPlayShuffle.setVisibility(View.VISIBLE);
            mBtnClsStop.setVisibility(View.GONE);
        }

        listItems = new ArrayList<ClsMedia>();
        // The adapter is built on the still-empty list; rows appear only after loadPlayListFiles
        // fills it.
        mAdapter = new StableArrayAdapter(this, R.layout.playlist_list_row, listItems, mListView);
        mListView.setListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so state changes redraw the buttons only
        // while the screen is visible.
        mClsCtrl.addPlayerListener(this);

        // Both loads are asynchronous, so the list and the lock state change in their callbacks;
        // setupClsControls below runs at once from the cached state.
        loadPlaylistInfo();
        loadPlayListFiles();

        setupClsControls();
    }

    @Override
    public void onPause() {
        super.onPause();

        mClsCtrl.removePlayerListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // acmi.position indexes the list view's media list, which is set to listItems once
            // files load; media is captured final for the two handlers.
            final ClsMedia media = mListView.getMediaList().get(acmi.position);

            MenuItem mItem = menu.add("Renomear");
            mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    renameMedia(media);

                    // Returning false lets the normal menu dispatch go on after the action.
                    return false;
                }
            });

            mItem = menu.add("Remover da playlist");
            mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    removeMedia(media);

                    return false;
                }
            });


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.btn_menu_add_playlist:
                // Opens the media library screen; returning false here still lets the activity
                // start.
                Intent it = new Intent(this, MyMediaLibraryListActivity.class);
                startActivity(it);
                return false;
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected AppControllerEvents createAppEventsHandler() {
        // Only the sponsored-notification event is handled on this screen.
        return new AppControllerEvents() {
            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
                showSponsorInfo(enabled, trustable, operator, true);
            }
        };
    }

    /**
     * Controls stay locked until the callback. When paused, resume is called and randomize is
     * ignored; in any other state play starts with the given randomize flag.
     */
    private void clsPlay(boolean randomize) {

        lockClsControls();

        if (mClsCtrl.isCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            // Both callbacks unlock, so the buttons never stay locked after an answer; an error
            // also shows its detailed message.
            mClsCtrl.resume(new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void object) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                    unlockClsControls();
                }
            });
        } else {
            mClsCtrl.play(randomize, new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void object) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                    unlockClsControls();
                }
            });
        }
    }

    /**
     * Same lock, request, unlock pattern as clsPlay, for stopping playback.
     */
    private void clsStop() {

        lockClsControls();

        mClsCtrl.stop(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void object) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * Same lock, request, unlock pattern, skipping to the next file.
     */
    private void clsNext() {

        lockClsControls();

        mClsCtrl.next(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void object) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * Same lock, request, unlock pattern, going back to the previous file.
     */
    private void clsPrev() {

        lockClsControls();

        mClsCtrl.prev(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void object) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    /**
     * Decides visibility only; enabled state of play, shuffle-play and stop is left to lock and
     * unlock. Everything starts hidden or dimmed, then stopped or paused shows play and
     * shuffle-play, and playing shows stop and enables previous and next. Any other state leaves
     * play, shuffle-play and stop hidden.
     */
    @Override
    public void setupClsControls() {

        Log.d("CLSLOG", "setupClsControls: state: " + mAppController.getCurrentState());

        mBtnClsPlay.setVisibility(View.GONE);
        mBtnClsPlayShuffle.setVisibility(View.GONE);
        mBtnClsStop.setVisibility(View.GONE);

        mBtnClsPrev.setAlpha(0.5f);
        mBtnClsNext.setAlpha(0.5f);
        mBtnClsPrev.setEnabled(false);
        mBtnClsNext.setEnabled(false);

        switch (mClsCtrl.getCurrentClsState()) {
            case CLS_STATE_BOT_STOPPED:
            case CLS_STATE_BOT_PLAYING_PAUSED:
                mBtnClsPlay.setVisibility(View.VISIBLE);
                mBtnClsPlayShuffle.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING:
                mBtnClsStop.setVisibility(View.VISIBLE);

                mBtnClsPrev.setAlpha(1f);
                mBtnClsNext.setAlpha(1f);
                mBtnClsPrev.setEnabled(true);
                mBtnClsNext.setEnabled(true);
                break;
        }
    }

    @Override
    public void lockClsControls() {
        mBtnClsPlay.setEnabled(false);
        mBtnClsPlayShuffle.setEnabled(false);
        mBtnClsStop.setEnabled(false);
        mBtnClsPrev.setEnabled(false);
        mBtnClsNext.setEnabled(false);

        mBtnClsPlay.setAlpha(0.5f);
        mBtnClsPlayShuffle.setAlpha(0.5f);
        mBtnClsStop.setAlpha(0.5f);
        mBtnClsPrev.setAlpha(0.5f);
        mBtnClsNext.setAlpha(0.5f);
    }

    @Override
    public void unlockClsControls() {
        try {

            // With an empty playlist the controls stay locked. If reading the media list throws,
            // the trace is printed and unlocking goes ahead.
            if (mListView.getMediaList().isEmpty()) return;

        } catch (Exception e) {
            e.printStackTrace();
        }

        mBtnClsPlay.setEnabled(true);
        mBtnClsPlayShuffle.setEnabled(true);
        mBtnClsStop.setEnabled(true);

        mBtnClsPlay.setAlpha(1f);
        mBtnClsPlayShuffle.setAlpha(1f);
        mBtnClsStop.setAlpha(1f);

        // Previous and next are enabled only while a file is playing.
        if (mClsCtrl.isCurrentClsState(ClsState.CLS_STATE_BOT_PLAYING)) {
            mBtnClsPrev.setEnabled(true);
            mBtnClsNext.setEnabled(true);

            mBtnClsPrev.setAlpha(1f);
            mBtnClsNext.setAlpha(1f);
        }
    }

    /**
     * The local list changes only after the server confirms the removal; remove matches the item
     * through ClsMedia equality.
     */
    public void removeMedia(final ClsMedia clsMedia) {
        mClsCtrl.removePlaylistFile(clsMedia.getId(), new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void object) {
                listItems.remove(clsMedia);

                mListView.setMediaList(listItems);
                mAdapter.notifyDataSetChanged();

                try {

                    // Removing the last file locks the controls, since there is nothing left to
                    // play.
                    if (mListView.getMediaList().isEmpty()) lockClsControls();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void renameMedia(final ClsMedia clsMedia) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Renomear arquivo");

        // Set up the input
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText txtName = new EditText(this);
        // Plain text input
        txtName.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts dp to pixels by screen density; at density 2.0, 24 dp gives 48 px and 6 dp
        // gives 12 px, with the cast cutting off any fraction.
        final float scale = getResources().getDisplayMetrics().density;
        final int margin24dp = (int) (24 * scale);
        final int margin6dp = (int) (6 * scale);
        lParams.setMargins(margin24dp, margin6dp, margin24dp, margin6dp);
        txtName.setLayoutParams(lParams);
        txtName.setText(clsMedia.getTitle());


        layout.addView(txtName, lParams);

        builder.setView(layout);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The title is changed on the object before the request is sent. Success only
                // redraws the list; a failure puts the old title back.
                final String oldTitle = clsMedia.getTitle();
                clsMedia.setTitle(txtName.getText().toString());

                // Sends the file's id with the title already set from the text field.
                mClsCtrl.updateLibraryFile(clsMedia.getId(), clsMedia.getTitle(), new SimpleResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void object) {

                        mListView.setMediaList(listItems);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(CloudStreamError error) {
                        clsMedia.setTitle(oldTitle);
                        Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Errors are shown as a toast with the detailed message.
     */
    private void loadPlaylistInfo() {

        mClsCtrl.getPlaylistInfo(new SimpleResponseListener<Playlist>() {
            @Override
            public void onSuccess(Playlist object) {
                //TODO: update playlist info
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces the list contents in place so the adapter keeps the same list; a non-empty result
     * unlocks the controls, an empty one locks them.
     */
    private void loadPlayListFiles() {

        mClsCtrl.requestPlaylistFiles(new SimpleResponseListener<List<ClsMedia>>() {
            @Override
            public void onSuccess(List<ClsMedia> object) {
                listItems.clear();
                listItems.addAll(object);

                mListView.setMediaList(listItems);
                mAdapter.notifyDataSetChanged();

                if (listItems.size() > 0) unlockClsControls();
                else lockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDrag(int position) {
        // Only remembered here; nothing is sent until the drop.
        initialDragPosition = position;
    }

    @Override
    public void onDrop(final int newPosition) {

        // Dropping on the start position sends nothing.
        if (newPosition == initialDragPosition) {
            initialDragPosition = -1;
            return;
        }

        // Expects listItems to already hold the dragged file at newPosition. Moved down, it takes
        // the order of the item now just above; moved up, of the item just below. With orders
        // 1,2,3,4,5 and the item at 1 dragged to 3, the list is 1,3,4,2,5 and newOrder is 4, taken
        // from position 2.
        long newOrder = newPosition > initialDragPosition ? listItems.get(newPosition-1).getOrder() : listItems.get(newPosition+1).getOrder();

        final ClsMedia file = listItems.get(newPosition);
        // The answer renumbers from this drag's own start: a next drag may begin before it comes.
        final int dragStart = initialDragPosition;
        initialDragPosition = -1;

        mClsCtrl.setPlaylistFileOrder(file.getId(), newOrder, new SimpleResponseListener<ClsMedia>() {
            @Override
            public void onSuccess(ClsMedia object) {
                // Answers for a different file are ignored; ids compare without regard to letter
                // case.
                if (file.getId().equalsIgnoreCase(object.getId())) {
                    long order = object.getOrder();

                    // Renumbers every item between the drop and the start from the server's order.
                    // In the example above the server returns 4, so positions 3, 2 and 1 get 4, 3
                    // and 2, giving 1,2,3,4,5. Moving up counts upward instead: dragging position
                    // 3 to 1 with answer 2 gives positions 1, 2 and 3 the orders 2, 3 and 4.
                    if (newPosition > dragStart) {
                        for (int i = newPosition; i >= dragStart; i--) {
                            listItems.get(i).setOrder(order);
                            order--;
                        }
                    } else {
                        for (int i = newPosition; i <= dragStart; i++) {
                            listItems.get(i).setOrder(order);
                            order++;
                        }
                    }

                    mListView.setMediaList(listItems);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(CloudStreamError error) {
                // Only a "version conflict" message, in any letter case, brings up the refresh
                // dialog. Any other error is shown, and the list is reloaded in the server's order.
                if (error.hasError() && error.getMessage().equalsIgnoreCase("version conflict")) {
                    // Clears any dialog already showing before mAlertDialog is replaced, so only
                    // one stays on screen.
                    dismissDialogs();
                    mAlertDialog = new AlertDialog.Builder(MyPlaylistActivity.this)
                            .setTitle("Playlist desatualizada")
                            .setMessage("A ação não foi completada porque a playlist foi modificada por outro usuário.")
                            .setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Refresh reloads both the playlist info and its files,
                                    // replacing the local order with the server's.
                                    loadPlaylistInfo();
                                    loadPlayListFiles();

                                    dialog.dismiss();
                                }
                            })
                            .create();

                    mAlertDialog.show();
                } else {
                    Toast.makeText(MyPlaylistActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                    // Reloading puts the list back in the server's order, undoing the local move
                    // the drag made.
                    loadPlayListFiles();
                }
            }
        });
    }

    @Override
    public void onPlayerStateChange(ClsState state) {
        setupClsControls();
    }
}
