/*
 * Shows a paged list of nearby users with pull-to-refresh and load-more on scroll, and opens a
 * user's profile when a row, name or avatar is tapped. restartSearch resets the page counters,
 * raises mSearchId, empties the shared listItems and requests page 0. onScroll asks for the next
 * page when the last row comes into view. requestUserQuery turns the JSON "body" array of the
 * answer into MyUser objects and appends them on the UI thread, but only if no restart happened
 * since the request was made. Profiles are added as fragments on the back stack, which
 * onBackPressed pops before it closes the screen.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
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

public class MyNearbyUserList extends MyBaseActivity {
	/**
	 * Page size sent as the limit of each query; the offset is mPage * PAGE_LIMIT, so page 2 asks
	 * for 30 users from offset 60. Scroll paging also only starts once the list holds at least
	 * this many rows.
	 */
	private static final int PAGE_LIMIT = 30;
	private static final String TAG = "MyNearbyUserList";

	private ListView listView;
	private ProgressBar mProgressBottom;
	private SwipeRefreshLayout swipeContainer;

	private ArrayList<MyUser> listItems;
	private UserAdapter adapter;

	/**
	 * mPage is the index of the last requested page; preLast is the row count at which the last
	 * load-more fired.
	 */
	private int mPage = 0;
	private int preLast = 0;
	/**
	 * Raised by each restart: an answer to a request made before it is dropped.
	 */
	private int mSearchId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_user_list);

		listView = findViewById(R.id.listView);
		mProgressBottom = findViewById(R.id.progress_bottom);
		swipeContainer = findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MyNearbyUserList.this.restartSearch();
			}
		});
		swipeContainer.setColorSchemeResources(R.color.accentColor);

		ImageButton searchCloseButton = findViewById(R.id.btn_close_search);
		if (searchCloseButton != null) {
			searchCloseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MyNearbyUserList.this.finish();

				}
			});
		}

		initList();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyUser item = adapter.getItem(position);
				showProfile(item.getNick());
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is on screen when first visible plus visible count reaches the
				// total, e.g. 20 + 10 with 30 rows gives 30 == 30.
				final int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == totalItemCount) {
					// A first page shorter than PAGE_LIMIT never triggers paging.
					if (totalItemCount >= PAGE_LIMIT) {
						Log.d("EARCHLOG", "onScroll: bottom");
						if (preLast != lastItem) { //to avoid multiple calls for last item
							Log.d("EARCHLOG", "onScroll: last");
							// onScroll keeps firing while the bottom is shown; only a grown row
							// count changes lastItem, so each size asks for one page at most.
							preLast = lastItem;
							listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
							mPage++;
							requestUserQuery();
							mProgressBottom.setVisibility(View.VISIBLE);
							// The 60dp bottom padding leaves room for the progress bar below the
							// list; an empty page sets it back to 16dp in requestUserQuery.
							listView.setPadding(0, 0, 0, (int) (60 * getResources().getDisplayMetrics().density));
						}
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("CALLLOG", "MyUserListActivity: onResume");

		// The screen closes itself on resume whenever a channel is set but the user is not inside
		// it.
		if (mAppController.getChannel() != null && !mAppController.isInsideChannel()) {
			Log.d("CALLLOG", "MyUserListActivity: onResume: mAppController.getChannel() != null");
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// An open profile fragment is removed first; only with an empty back stack does back close
		// the screen.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	/**
	 * Turning the spinner on is posted to the view so it runs after layout, and a 30 second timer
	 * turns it off even if no answer arrives; turning it off acts at once.
	 */
	private void setRefreshing(final boolean refreshing) {
		if (refreshing) {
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
		} else {
			swipeContainer.postInvalidate();
			swipeContainer.setRefreshing(false);
		}
	}

	/**
	 * listItems is the same list the adapter shows, so restartSearch and requestUserQuery change
	 * it directly and then call notifyDataSetChanged. Both must exist before restartSearch runs,
	 * which uses them.
	 */
	private void initList() {
		Log.d("EARCHLOG", "initList");

		listItems = new ArrayList<MyUser>();
		adapter = new UserAdapter(this, listItems);
		listView.setAdapter(adapter);

		restartSearch();
	}

	@Override
	public void onProfileClose() {

	}

	/**
	 * Resource 0 is passed because getView inflates person_list_row itself.
	 */
	private class UserAdapter extends ArrayAdapter<MyUser> implements Filterable {

		public UserAdapter(Context context, ArrayList<MyUser> users) {
			super(context, 0, users);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final MyUser user = getItem(position);

			Holder holder;

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				holder = new Holder();

				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.person_list_row, parent, false);

				holder.name = convertView.findViewById(R.id.listText);
				holder.nick = convertView.findViewById(R.id.listSubText);
				holder.distance = convertView.findViewById(R.id.txt_info);
				holder.avatar = convertView.findViewById(R.id.listIcon);

				convertView.setTag(holder);

			} else {
				// A recycled row carries its Holder in its tag, so its views are not looked up
				// again.
				holder = (Holder) convertView.getTag();
			}
			// Populate the data into the template view using the data object
			holder.name.setText(user.getName());
			holder.nick.setText(user.getNick());
			holder.nick.setVisibility(View.VISIBLE);


			// Listeners are set on every call because a recycled row may now show another user.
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

			holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(user.getNick())));

			holder.distance.setVisibility(View.VISIBLE);

			String unit = "m";
			int distance = 100;

			// Distances under 1 are shown as meters rounded up to the next hundred: 0.234 gives
			// ceil(2.34) = 3, so "a 300 m". A distance of exactly 0 keeps the default "a 100 m".
			// From 1 up the value is cut to whole km, so 3.7 shows "a 3 km".
			if (user.getDistance() < 1) {
				if (user.getDistance() != 0) {
					// below one km: show meters, rounded up to the next hundred
					distance = (int) Math.ceil(user.getDistance() * 10) * 100;
				}
			} else {
				unit = "km";
				distance = (int) user.getDistance();
			}

			holder.distance.setText(String.format("a %d %s", distance, unit));

			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Row views cached in the row's tag by UserAdapter.getView.
	 */
	private static class Holder {
		TextView name;
		TextView nick;
		TextView distance;
		SimpleDraweeView avatar;
	}

	/**
	 * Connection, authentication, offline, version and sponsor events go to the base activity's
	 * handlers; NOTIFICATION_QUERY_USER does nothing here because results come through the
	 * ResponseListener in requestUserQuery.
	 */
	@Override
	protected AppControllerEvents createAppEventsHandler() {
		return new AppControllerEvents() {

			@Override
			public void onNotification(NotificationParams notificationParams) {

				switch (notificationParams.getType()) {

					case NOTIFICATION_QUERY_USER:

						break;
				}
			}

			@Override
			public void onConnectionFailed() {
				MyNearbyUserList.this.appControllerEventsOnConnectionFailed();
			}

			@Override
			public void onDisconnected() {
				MyNearbyUserList.this.appControllerEventsOnDisconnected();
			}

			@Override
			public void onDeprecatedAppVersionDetected() {
				MyNearbyUserList.this.deprecatedAppVersionDetected();
			}

			@Override
			public void onMASRequestStarted(NotificationParams params) {
				MyNearbyUserList.this.appControllerEventsOnMASRequestStarted(params);
			}

			@Override
			public void onMASRequestCompleted(NotificationParams params) {
				MyNearbyUserList.this.appControllerEventsOnMASRequestCompleted(params);
			}

			@Override
			public void onMASMissingAuthentication() {
				MyNearbyUserList.this.appControllerEventsOnMASMissingAuthentication();
			}

			@Override
			public void onOffline() {
				MyNearbyUserList.this.appControllerEventsOnOffline();
			}

			@Override
			public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
				MyNearbyUserList.this.showSponsorInfo(enabled, trustable, operator, true);
			}
		};
	}

	/**
	 * mSearchId is raised before the new request is made, so answers to any older request fail the
	 * check in requestUserQuery and are dropped instead of mixing into the fresh list.
	 */
	public void restartSearch() {
		Log.d("EARCHLOG", "clearSearch");
		mPage = 0;
		preLast = 0;
		mSearchId++;

		listItems.clear();
		adapter.notifyDataSetChanged();
		mProgressBottom.setVisibility(View.GONE);

		requestUserQuery();
		setRefreshing(true);
	}

	/**
	 * The profile is added over R.id.root with a back-stack entry, so back removes it without
	 * closing the list.
	 */
	public void showProfile(String nick) {
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ProfileFragment.newInstance(nick))
				.addToBackStack("profile_fragment")
				.commit();
	}

	private void requestUserQuery() {
		Log.d("EARCHLOG", "requestUserQuery");

		// The id at request time is captured and later compared with mSearchId to tell a current
		// answer from a stale one.
		final int searchId = mSearchId;
		ResponseListener responseListener = new ResponseListener() {
			@Override
			public void onSuccess(final Object response, NotificationParams.NotificationType notificationType) throws JSONException {
				Log.d("EARCHLOG", "requestUserQuery: onSuccess");
				// org.json's getJSONArray throws JSONException when "body" is missing or not an
				// array, and that exception leaves onSuccess.
				final JSONArray jsonArray = ((JSONObject) response).getJSONArray("body");
				final ArrayList<MyUser> users = new ArrayList<MyUser>();
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each profile is parsed on its own: one without "nick" or with a bad
						// value is logged and skipped, and the rest are still kept.
						try {
							JSONObject profile = jsonArray.getJSONObject(i);
							if (profile != null) {
								MyUser user = new MyUser(profile.getString("nick"));
								if (profile.has("name")) {
									user.setName(profile.getString("name"));
								} else {
									// Without a "name" the nick is shown as the name.
									user.setName(user.getNick());
								}
								if (profile.has("distance")) {
									user.setDistance(profile.getDouble("distance"));
								}
								if (profile.has("avatar_id")) {
									user.setAvatarId(profile.getString("avatar_id"));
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
							if (searchId != mSearchId) {
								return;
							}
							// An empty page adds nothing but still restores the 16dp padding and
							// hides the spinner and bottom progress bar.
							if (jsonArray.length() == 0) {
								Log.d("EARCHLOG", "requestUserQuery: onSuccess: length == 0");
								listView.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
							}
							listItems.addAll(users);
							adapter.notifyDataSetChanged();
							setRefreshing(false);
							mProgressBottom.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		mAppController.getMyServicesController().getNearbyUserQuery(PAGE_LIMIT, mPage * PAGE_LIMIT, responseListener);
	}
}
