/*
 * Shows the notification list, held in a NotificationListFragment, under a toolbar whose menu
 * filters the list by type. onCreate attaches the fragment or takes the one the system restored,
 * lets the screen show over the lock screen and turn the display on, and marks all invites viewed
 * in the database. A chosen filter is passed to the fragment and its menu title is shown in a
 * filter banner. Profiles open as fragments on the back stack, and back pops them before it closes
 * the screen.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.NotificationListFragment;
import tv.ip.my.fragments.ProfileFragment;

public class MyNotificationListActivity extends MyBaseActivity {

	/**
	 * Set in onCreate and used by onOptionsItemSelected to apply filters.
	 */
	private NotificationListFragment notificationListFragment;
	private View filterView;
	private TextView txtFilterName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_list);

		Toolbar toolbar = findViewById(R.id.app_bar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.notifications);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
			setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// The list fragment goes into R.id.chat_fragment. Profiles are added over R.id.root by
		// showProfile. A recreated screen (after a rotation) keeps the list the system restored.
		notificationListFragment = (NotificationListFragment) getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
		if (notificationListFragment == null) {
			notificationListFragment = new NotificationListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.chat_fragment, notificationListFragment)
					.commit();
		}

		filterView = findViewById(R.id.filter_box);
		txtFilterName = findViewById(R.id.txt_filter);

		// Wake up phone screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// All notifications are seen
		MyDatabaseHelper.getInstance().setAllInvitesViewed();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("CALLLOG", "MyNotificationListActivity: onResume");

		// As in the nearby list, the screen closes on resume when a channel is set but the user is
		// not inside it.
		if (mAppController.getChannel() != null && !mAppController.isInsideChannel()) {
			Log.d("CALLLOG", "MyNotificationListActivity: onResume: mAppController.getChannel() != null");
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_notification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Each of the four filter items passes its FilterType to the fragment, copies the item's
		// title into the banner and shows filter_box. Any other item falls through to super.
		if (notificationListFragment != null) {
			if (itemId == R.id.menu_filter_all) {
				notificationListFragment.applyFilter(NotificationListFragment.FilterType.ALL);
				txtFilterName.setText(item.getTitle());
				filterView.setVisibility(View.VISIBLE);
			} else if (itemId == R.id.menu_filter_call) {
				notificationListFragment.applyFilter(NotificationListFragment.FilterType.CALL);
				txtFilterName.setText(item.getTitle());
				filterView.setVisibility(View.VISIBLE);
			} else if (itemId == R.id.menu_filter_live) {
				notificationListFragment.applyFilter(NotificationListFragment.FilterType.LIVE);
				txtFilterName.setText(item.getTitle());
				filterView.setVisibility(View.VISIBLE);
			} else if (itemId == R.id.menu_filter_friend) {
				notificationListFragment.applyFilter(NotificationListFragment.FilterType.FRIEND);
				txtFilterName.setText(item.getTitle());
				filterView.setVisibility(View.VISIBLE);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		Log.d("CALLLOG", "MyNotificationListActivity: onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// An open profile is popped first; only an empty back stack closes the screen.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	public void showProfile(String nick) {

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.root, ProfileFragment.newInstance(nick))
				.addToBackStack("profile_fragment")
				.commit();

		// The soft keyboard is hidden using the root view's window token, so none stays over the
		// profile.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}
}
