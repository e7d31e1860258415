/*
 * Shows a list of users, chosen by intent extras as followers, following, blocked, friends or
 * forward targets, and lets the user open a profile, return one chosen user, or return a checked
 * set of nicks as a JSON array. initList rebuilds both lists and the adapter, then loadUsers fills
 * listAll from the local database, normalises and sorts it, and copies it into listItems, which
 * the adapter displays. Search text runs the adapter's filter, which always searches listAll and
 * replaces the adapter's contents. A relations notification from the server rebuilds the list.
 * Online-status changes and profile fetches trigger a debounced redraw.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.Conversation;
import tv.ip.my.model.Group;
import tv.ip.my.model.MyUser;
import tv.ip.my.util.ChatUtils;
import tv.ip.platform.NotificationParams;

/**
 * One screen serves every list mode; mType picks the data source in loadUsers and the title in
 * onCreate.
 */
public class MyUserListActivity extends MyBaseActivity{
	private static final String TAG = "MyUserListActivity";

	private SwipeRefreshLayout swipeContainer;
	private ListView listView;
	/**
	 * The list handed to the adapter, which the ArrayAdapter shows and mutates through clear and
	 * addAll.
	 */
	private ArrayList<MyUser> listItems;
	/**
	 * The full unfiltered set for the current load. The filter searches it, and returnWithUserList
	 * reads selections from it.
	 */
	private ArrayList<MyUser> listAll;
	private UserAdapter adapter;
	private int mType;
	private ViewAnimator mViewAnimator;
	private EditText editText;
	private String lastFilter;
	private boolean isActionChose;
	private boolean isMultipleChose;
	/**
	 * Zero means there is no cap on how many users can be checked.
	 */
	private int multipleChoseLimit = 0;
	/**
	 * Nicks to pre-check in multiple mode. It becomes null when the extras lack USERLIST, and
	 * loadUsers checks for that.
	 */
	List<String> initialSelection = new ArrayList<String>();
	/**
	 * Counts checks made through the row buttons. loadUsers resets it to 0, so users pre-checked
	 * from initialSelection are not counted.
	 */
	private int numSelectedUsers = 0;
	private String multipleChoseLimitReachedMessage = "";
	/**
	 * True until the first initList completes; only then does loadUsers ask the server for
	 * relations.
	 */
	private boolean firstLoader = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as the title when there are no extras, or when mType matches no case and no
		// EXTRA_TITLE was given.
		String messageText = "Usu\u00e1rios";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mType = extras.getInt("EXTRA_TYPE", 0);
			isActionChose = extras.getBoolean("ACTION_CHOSE", false);
			isMultipleChose = extras.getBoolean("ACTION_CHOSE_MULTIPLE", false);
			multipleChoseLimit = extras.getInt("ACTION_CHOSE_MULTIPLE_LIMIT", 0);
			multipleChoseLimitReachedMessage = extras.getString("ACTION_CHOSE_MULTIPLE_LIMIT_REACHED_MESSAGE", "");
			// getStringArrayList returns null when the key is absent, replacing the empty default
			// list.
			initialSelection = extras.getStringArrayList("USERLIST");
			String title = extras.getString("EXTRA_TITLE", null);
			if (title == null) {
				// The mode-based title is used only when the caller did not pass EXTRA_TITLE.
				switch (mType) {
				case MyProfileActivity.TYPE_FOLLOWERS:
					messageText = getString(R.string.followers);
					break;
				case MyProfileActivity.TYPE_FOLLOWING:
					messageText = getString(R.string.following);
					break;
				case MyProfileActivity.TYPE_BLOCKED:
					messageText = getString(R.string.blocked);
					break;
				case MyProfileActivity.TYPE_FRIENDS:
					messageText = getString(R.string.friends);
					break;
				case MyProfileActivity.TYPE_FORWARD:
					messageText = getString(R.string.forward_to);
					break;
				default:
					break;
				}
			}
			else {
				messageText = title;
			}
		}
		
		setContentView(R.layout.activity_user_list);

		((TextView) findViewById(R.id.txt_title)).setText(messageText);

		swipeContainer = findViewById(R.id.swipeContainer);
        // Add a listener to refresh your list
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// This makes loadUsers also request relations from the server in modes 0 and 4, as
            	// the first load does. initList resets it to false, so the reload triggered by
            	// NOTIFICATION_GET_USER_RELATIONS_FROM does not request again.
            	firstLoader = true;
                initList();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.accentColor);
		
		listView = findViewById(R.id.listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter, so the position refers to the filtered list
				// currently shown.
				final MyUser user = adapter.getItem(position);
				if (user == null) {
					return;
				}

				// In multiple mode a row tap never selects; checking is done by the row's own
				// buttons, and groups have no profile to open.
				if (isMultipleChose) {
					if (!user.isGroup()) {
						showProfile(user.getNick());
					}
					return;
				}
				
				if (isActionChose) {
					// Forwarding asks for confirmation first. The dialog names the target by
					// display name, falling back to nick when the name is null.
					if (mType == MyProfileActivity.TYPE_FORWARD) {
						String displayName = user.getName() == null ? user.getNick() : user.getName();
						mAlertDialog = new AlertDialog.Builder(MyUserListActivity.this).setTitle(R.string.share_confirmation_dialog_title)
								.setMessage(String.format(Locale.getDefault(), getString(R.string.share_confirmation_dialog_message), displayName))
								.setPositiveButton(R.string.forward,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												returnWithUser(user);
											}
										}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
					}
					else {
						returnWithUser(user);
					}
				}
				else {
					showProfile(user.getNick());
				}
			}
		});
		
		mViewAnimator = findViewById(R.id.view_animator);
		ImageButton btn_back = findViewById(R.id.btn_back);
		ImageButton btn_clear_search = findViewById(R.id.btn_clear_search);
		ImageButton btn_close_search = findViewById(R.id.btn_close_search);
		ImageButton btn_open_search = findViewById(R.id.btn_open_search);
		ImageButton btn_ok = findViewById(R.id.btn_ok);
		ImageButton btn_ok2 = findViewById(R.id.btn_ok2);
		FrameLayout search_view_parent = findViewById(R.id.search_view_parent);

		// Multiple mode shows the OK buttons and pulls the search bar in from the right by 56dp
		// converted to pixels. For example, density 2.0 gives a 112 px margin.
		if (isMultipleChose) {
			btn_ok.setVisibility(View.VISIBLE);
			btn_ok2.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) search_view_parent.getLayoutParams();
			lp.rightMargin = (int) (56 * getResources().getDisplayMetrics().density);
			search_view_parent.setLayoutParams(lp);
		}


		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnWithUserList();
			}
		});
		
		btn_ok2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnWithUserList();
			}
		});


		btn_open_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child 1 of the animator is the search bar and child 0 is the title bar.
				mViewAnimator.setDisplayedChild(1);
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});


		btn_close_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearch();
				mViewAnimator.setDisplayedChild(0);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});

		btn_clear_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A first press empties the search text. A press with no text closes the search
				// bar and hides the keyboard.
				if(editText.getText().length()>0){
					clearSearch();
				}else{
					mViewAnimator.setDisplayedChild(0);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The list loads before editText is bound; nothing on the load path touches the search
		// field.
		initList();

		editText = findViewById(R.id.search_input);

		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			// Every keystroke refilters asynchronously. lastFilter is kept so getView can
			// highlight the matching text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
				lastFilter = s.toString();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, TAG + ": onResume");
		// Leaves the list when the controller holds a channel that the user is not inside.
		if (mAppController.getChannel() != null && !mAppController.isInsideChannel()) {
			Log.d(TAG, TAG + ": onResume: mAppController.getChannel() != null");
			finish();
		}
	}

	@Override
	public void onProfileClose() {
		// In followers mode the list is left untouched. Otherwise it reloads, except in multiple
		// mode where a reload would drop the checked state, and the search is cleared.
		if (mType != MyProfileActivity.TYPE_FOLLOWERS) {
			if (!isMultipleChose) {
				initList();
			}
			clearSearch();
		}
	}

	@Override
	public void onBackPressed() {
		// Profile fragments are added to the back stack by showProfile, so back closes an open
		// profile before closing the screen.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	/**
	 * Asks the server for relations. The answer arrives as NOTIFICATION_GET_USER_RELATIONS_FROM,
	 * which triggers initList.
	 */
	private void loadFollowers() {
		mAppController.getUserRelations();
	}
	
	/**
	 * Each call makes fresh lists and a fresh adapter, dropping any filter results. firstLoader is
	 * cleared only after loadUsers has read it.
	 */
	private void initList() {
		listItems = new ArrayList<MyUser>();
		listAll = new ArrayList<MyUser>();
		adapter = new UserAdapter(MyUserListActivity.this, listItems);
		listView.setAdapter(adapter);
		loadUsers();
		firstLoader = false;
	}
	
	/**
	 * Fills listAll for the current mode, normalises and sorts it, and in forward mode puts
	 * conversations in front. It then copies everything into listItems.
	 */
	private void loadUsers() {
		List<MyUser> conversationUsers = new ArrayList<MyUser>();
		switch (mType) {
		case MyProfileActivity.TYPE_FOLLOWERS:
			//carrega os usuarios disponiveis
			listAll.addAll(MyDatabaseHelper.getInstance().getAllFollowerUsers());
			if (firstLoader) {
				loadFollowers();
			}
			break;

		case MyProfileActivity.TYPE_FOLLOWING:
			//carrega os usuarios disponiveis
			listAll.addAll(MyDatabaseHelper.getInstance().getAllFollowingUsers());
			break;
			
		case MyProfileActivity.TYPE_BLOCKED:
			//carrega os usuarios disponiveis
			listAll.addAll(MyDatabaseHelper.getInstance().getAllBlockedUsers());
			break;

		case MyProfileActivity.TYPE_FRIENDS:
			listAll.addAll(MyDatabaseHelper.getInstance().getAllFriendUsers());
			if (firstLoader) {
				loadFollowers();
			}
			break;
			
		case MyProfileActivity.TYPE_FORWARD:
			// Following users without a chat go into listAll. Each existing conversation becomes a
			// separate synthetic entry below.
			listAll.addAll(MyDatabaseHelper.getInstance().getAllFollowingUsersWithoutChatting());
			List<Conversation> conversations = MyDatabaseHelper.getInstance().getAllConversations();
			for (Conversation c : conversations) {
				try {
					// Locked groups are skipped. A conversation whose group is missing from the
					// database is still listed.
					if (c.isGroup()) {
						Group group = MyDatabaseHelper.getInstance().getGroup(c.getTargetUser());
						if (group != null) {
							if (group.isLocked()) {
								continue;
							}
						}
					}
					MyUser u = new MyUser();
					u.setNick(c.getTargetUser());
					u.setName(c.getName());
					u.setTimestamp(c.getTimestamp());
					u.setGroup(c.isGroup());
					// Type 2 marks conversation entries and fixTypes sets type 1 on contacts.
					// Headers in getView and publishResults are derived from these values.
					u.setType(2);
					conversationUsers.add(u);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}

		// These three steps touch only listAll, before conversations are merged. Conversation
		// entries therefore keep type 2 and the database order, and their names are not filled in.
		// fixNames must precede sortList because the comparator calls getName().toLowerCase().
		fixTypes(1);
		fixNames();
		sortList();

		// Each user may start a profile request in updateUserInfo. Initial selection is applied
		// only in multiple mode.
		for (MyUser u : listAll) {
			updateUserInfo(u);
			if (isMultipleChose && initialSelection != null) {
				u.setSelected(initialSelection.contains(u.getNick()));
			}
		}
		
		// The first contact and the first conversation get headers, then the conversations are
		// inserted at the front. With 2 conversations and 3 contacts, positions 0 and 2 show
		// headers.
		if (mType == MyProfileActivity.TYPE_FORWARD) {
			if (listAll.size() > 0) {
				listAll.get(0).setHasHeader(true);
			}
			if (conversationUsers.size() > 0) {
				conversationUsers.get(0).setHasHeader(true);
			}
			listAll.addAll(0, conversationUsers);
		}
		
		// listItems is still empty from initList at this point, so the adapter now shows exactly
		// listAll.
		listItems.addAll(listAll);
		numSelectedUsers = 0;
		setRefreshing(false);
		
	}

	@Override
	protected AppControllerEvents createAppEventsHandler() {
		return new AppControllerEvents() {
			@Override
			public void onNotification(NotificationParams params) {
				// Only the relations notification is handled. firstLoader is already false here,
				// so the rebuild does not request relations again.
				switch (params.getType()) {
					case NOTIFICATION_GET_USER_RELATIONS_FROM:
						initList();
						break;
				}
			}

			@Override
			public void onUserISOFF(String nick) {
				notifyAdapterDataSetChanged();
			}

			@Override
			public void onUserISON(String nick) {
				notifyAdapterDataSetChanged();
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

	/**
	 * Shows the caller's limit message. Any exception from showing the dialog is swallowed.
	 */
	private void lockSelection() {
		Log.d(TAG, "lockSelection");
		try {
			mAlertDialog = new AlertDialog.Builder(MyUserListActivity.this).setMessage(multipleChoseLimitReachedMessage)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
		} catch (Exception e) { }
	}

	private void unlockSelection() {
		Log.d(TAG, "lockSelection");
	}
	
	/**
	 * Null or empty names become the nick, so sorting and the name line always have text.
	 */
	private void fixNames() {
		for (MyUser u : listAll) {
			if (u.getName() == null || u.getName().isEmpty()) {
				u.setName(u.getNick());
			}
		}
	}
	
	/**
	 * Sets the same type on every entry in listAll.
	 */
	private void fixTypes(int type) {
		for (MyUser u : listAll) {
			u.setType(type);
		}
	}
	
	/**
	 * Sorts by name, case-insensitively, with lower-casing in the default locale. It needs
	 * non-null names, which fixNames provides.
	 */
	private void sortList() {
		Collections.sort(listAll, new Comparator<MyUser>() {
			@Override
			public int compare(MyUser t1, MyUser t2) {
				return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
			}
		});
		
	}
	
	/**
	 * Setting empty text fires the watcher. The filter then matches every entry, because any
	 * string contains the empty string.
	 */
	public void clearSearch() {
		if (editText.getText().length() > 0) {
			editText.setText("");
		}
	}

	/**
	 * The profile fragment is stacked over the root view; onBackPressed pops it, and this hides
	 * the keyboard.
	 */
	public void showProfile(String nick) {
		getSupportFragmentManager().beginTransaction().add(R.id.root, ProfileFragment.newInstance(nick))
				.addToBackStack("profile_fragment").commit();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}
	
	/**
	 * A null user ends the screen as cancelled. Otherwise the nick, name and group flag go back as
	 * extras.
	 */
	private void returnWithUser(final MyUser user) {
		Intent myIntent = new Intent();
		if (user != null) {
			myIntent.putExtra("nick", user.getNick());
			myIntent.putExtra("name", user.getName());
			myIntent.putExtra("IS_GROUP", user.isGroup());
			setResult(Activity.RESULT_OK, myIntent);
		}
		else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
	
	/**
	 * Reads listAll rather than the shown list, so checked users hidden by the current filter are
	 * still returned. A checked group adds its members' nicks, and a nick can appear more than
	 * once.
	 */
	private void returnWithUserList() {
		JSONArray users = new JSONArray();
		for (MyUser u : listAll) {
			if (u.isSelected()) {
				if (u.isGroup()) {
					List<MyUser> groupUsers = MyDatabaseHelper.getInstance().getAllGroupUsers(u.getNick());
					for (MyUser gu : groupUsers) {
						users.put(gu.getNick());
					}
				}
				else {
					users.put(u.getNick());
				}
			}
		}

		// With nothing checked the screen stays open and shows a message instead of returning.
		if (users.length() == 0) {
			try {
				mAlertDialog = new AlertDialog.Builder(MyUserListActivity.this).setMessage(R.string.missing_selection_dialog_message)
						.setPositiveButton(R.string.close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}
		else {
			Intent myIntent = new Intent();
			if (users.length() > 0) {
				myIntent.putExtra("users", users.toString());
			}
			setResult(Activity.RESULT_OK, myIntent);
			finish();
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class Holder {
		TextView name;
		TextView nick;
		SimpleDraweeView avatar;
		ImageButton checked;
		ImageButton unchecked;
		ImageView imgOnlineBadge;
		ViewGroup header;
		ViewGroup headerMargin;
		TextView headerTitle;
	}
	
	/**
	 * Displays rows for MyUser items and supplies a filter that matches against listAll.
	 */
	private class UserAdapter extends ArrayAdapter<MyUser> implements Filterable {
		Filter myFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint)  {
				Log.d(TAG, "performFiltering: " + constraint);
				FilterResults filterResults = new FilterResults();
				ArrayList<MyUser> tempList= new ArrayList<MyUser>();
				Log.d(TAG, "performFiltering: listItems.size(): " + listItems.size());
				//constraint is the result from text you want to filter against.
				if (constraint != null && listAll != null) {
					int length = listAll.size();
					int i = 0;
					while(i < length) {
						MyUser item = listAll.get(i);
						boolean nick = item.getNick() != null && item.getNick().toLowerCase().contains((constraint.toString().toLowerCase()));
						boolean name = item.getName() != null && item.getName().toLowerCase().contains((constraint.toString().toLowerCase()));
						if (nick || name) {
							tempList.add(item);
						}
						i++;
					}
					filterResults.values = tempList;
					filterResults.count = tempList.size();
					Log.d(TAG, "performFiltering: filterResults.count 1: " + filterResults.count);
				} 
				else {
					filterResults.values = listAll;
					filterResults.count = listAll.size();
					Log.d(TAG, "performFiltering: filterResults.count 2: " + filterResults.count);
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				List<MyUser> users = (ArrayList<MyUser>) results.values;
				if (mType == MyProfileActivity.TYPE_FORWARD && users.size() > 0) {
					int group = 0;
					for (MyUser u : users) {
						if (u.getType() != group) {
							group = u.getType();
							u.setHasHeader(true);
						}
						else {
							u.setHasHeader(false);
						}
					}
				}
				// Replaces the adapter's contents, which also replaces the contents of listItems.
				adapter.clear();
				adapter.addAll(users);
				Log.d(TAG, "performFiltering: results.values.count 2: " + ((ArrayList<MyUser>) results.values).size());
			}
		};
		
		
		public UserAdapter(Context context, ArrayList<MyUser> users) {
			super(context, 0, users);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			final MyUser user = getItem(position);
			// A null item has no data to bind, so the recycled view is returned unchanged.
			if (user == null) {
				return convertView;
			}

			// Check if an existing view is being reused, otherwise inflate the view
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);

				holder = new Holder();
				holder.name = convertView.findViewById(R.id.listText);
				holder.nick = convertView.findViewById(R.id.listSubText);
				holder.avatar = convertView.findViewById(R.id.listIcon);
				holder.checked = convertView.findViewById(R.id.btn_mediarequest);
				holder.unchecked = convertView.findViewById(R.id.btn_removecolaboration);
				holder.imgOnlineBadge = convertView.findViewById(R.id.img_online_badge);
				holder.header = convertView.findViewById(R.id.header);
				holder.headerMargin = convertView.findViewById(R.id.margin);
				holder.headerTitle = convertView.findViewById(R.id.title);

				convertView.setTag(holder);
			}
			else {
				holder = (Holder) convertView.getTag();
			}

			// While a search is active, matches in the name and nick are coloured with the accent
			// colour.
			if (lastFilter != null && !lastFilter.isEmpty()) {
				if (user.getName() != null) {
					holder.name.setText(ChatUtils.applyHighlight(user.getName(), lastFilter, AppController.getColor(getContext(), R.color.accentColor)));
				}
				holder.nick.setText(ChatUtils.applyHighlight(user.getNick(), lastFilter, AppController.getColor(getContext(), R.color.accentColor)));
			}
			else {
				if (user.getName() != null) {
					holder.name.setText(user.getName());
				}
				holder.nick.setText(user.getNick());
			}

			// Recycled rows may have had the nick hidden by a group row, so it is made visible
			// again here.
			holder.nick.setVisibility(View.VISIBLE);
			
			// Listeners are set again on each bind so they act on the user of this row, not a
			// recycled one.
			if (isMultipleChose) {
				holder.checked.setFocusable(false);
				holder.unchecked.setFocusable(false);
				holder.checked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With a limit set, a check beyond it shows the message instead of
						// toggling. With a limit of 3, the fourth check opens the dialog until an
						// uncheck lowers the count.
						if (multipleChoseLimit > 0) {
							if (numSelectedUsers >= multipleChoseLimit) {
								lockSelection();
							}
							else {
								numSelectedUsers++;
								user.setSelected(!user.isSelected());
							}
						}
						else {
							user.setSelected(!user.isSelected());
						}
						adapter.notifyDataSetChanged();
					}
				});
				holder.unchecked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (multipleChoseLimit > 0) {
							numSelectedUsers--;
							unlockSelection();
						}
						user.setSelected(!user.isSelected());
						adapter.notifyDataSetChanged();
					}
				});
				// The checked button is shown for unselected rows and selects them; the unchecked
				// button is shown for selected rows.
				if (!user.isSelected()) {
					holder.checked.setVisibility(View.VISIBLE);
					holder.unchecked.setVisibility(View.GONE);
				}
				else {
					holder.checked.setVisibility(View.GONE);
					holder.unchecked.setVisibility(View.VISIBLE);
				}
			}
			
			//Badge de online
			holder.imgOnlineBadge.setVisibility(View.GONE);
			if (AppController.getInstance().isUserOnline(user.getNick())) {
				holder.imgOnlineBadge.setVisibility(View.VISIBLE);
			}
			
			if (user.isGroup()) {
				holder.nick.setVisibility(View.GONE);
				holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(user.getNick())));
			}
			else {
				holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNick())));
			}

			// Type 1 entries get the Outros contatos title and the others get Conversas. The top
			// margin is dropped only on the first row.
			if (user.hasHeader()) {
				String messageText = "Conversas";
				if (user.getType() == 1) {
					messageText = "Outros contatos";
				}
				if (position == 0) {
					holder.headerMargin.setVisibility(View.GONE);
				}
				else {
					holder.headerMargin.setVisibility(View.VISIBLE);
				}
				holder.headerTitle.setText(messageText);
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setClickable(true);
			}
			else  {
				holder.header.setVisibility(View.GONE);
			}

			// Return the completed view to render on screen
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
            return myFilter;
        }

    }
	
	/**
	 * True starts the spinner on the next frame and stops it after 30000 ms. False stops it at
	 * once, which is how loadUsers uses it.
	 */
	private void setRefreshing(boolean state) {
		if (state) {
			swipeContainer.postInvalidate();
			swipeContainer.post(new Runnable() {
				@Override
				public void run() {
					swipeContainer.setRefreshing(true);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							swipeContainer.postInvalidate();
							swipeContainer.setRefreshing(false);
						}
					}, 30000);
				}
			});
		}
		else {
			swipeContainer.postInvalidate();
			swipeContainer.setRefreshing(false);
		}
	}

	/**
	 * A profile request is made only for non-Irm users with no name or no avatar id. Every other
	 * user only schedules a debounced redraw.
	 */
	private void updateUserInfo(final MyUser user) {
		if (user == null) {
			return;
		}

		if (!user.isIrmUser() && (user.getName() == null || user.getName().isEmpty() ||
				user.getAvatarId() == null || user.getAvatarId().isEmpty())) {
			final ResponseListener updateUserInfoListener = new ResponseListener() {
				@Override
				public void onSuccess(Object result, NotificationParams.NotificationType type) throws JSONException {
					JSONObject jsonRes = (JSONObject) result;
					// The body must be a JSON object that contains name. The avatar id is optional
					// and is stored as null when absent.
					if (jsonRes.get("body").getClass() == JSONObject.class) {
						JSONObject json = jsonRes.getJSONObject("body");

						if (json.has("name")) {
							String name = json.getString("name");
							user.setName(name);
							
							String avatarId = null;
							if (json.has("avatar_id")) {
								avatarId = json.getString("avatar_id");
								user.setAvatarId(avatarId);
							}

							MyDatabaseHelper.getInstance().setBasicInfo(user.getNick(), name, avatarId);

							// The redraw is posted to the UI thread, where the debounce handler
							// runs.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyAdapterDataSetChanged();
								}
							});
						}
					}
				}

				@Override
				public void onError(@Nullable ResponseError error, @Nullable Object payload, NotificationParams.NotificationType type) {
					mAppController.parseServicesErrorMessages(error, type, user);
				}
			};

			AppController.getInstance().getMyServicesController().getUserBasicProfile(user.getNick(), updateUserInfoListener);
		}
		else {
			notifyAdapterDataSetChanged();
		}
	}

	/**
	 * Each call cancels the pending redraw and schedules it again, so a burst yields one refresh.
	 * Calls at 0, 300 and 800 ms give a single refresh at 1800 ms.
	 */
	private void notifyAdapterDataSetChanged() {
		Log.d(TAG, "notifyAdapterDataSetChanged");
		adapterDataSetChangedHandler.removeCallbacks(adapterDataSetChangedRunnable);
		adapterDataSetChangedHandler.postDelayed(adapterDataSetChangedRunnable, 1000);
	}
	
	/**
	 * Created when the activity is constructed, so its callbacks run on that thread's looper.
	 */
	Handler adapterDataSetChangedHandler = new Handler();
	Runnable adapterDataSetChangedRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "adapterDataSetChangedRunnable run");
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
