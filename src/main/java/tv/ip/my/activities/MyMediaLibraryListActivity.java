/*
 * Lists the user's cloud media library in a swipe-to-refresh list and lets the user rename,
 * delete, select for the playlist, upload and re-send items. Each refresh asks the cloud stream
 * controller for the library and replaces the shared listItems wholesale. An upload is a fixed
 * chain: the menu starts a picker, onActivityResult copies the chosen video to a temp file and
 * starts a VideoCompressor, and the compressor callbacks record, upload or drop the item. Only one
 * compression is tracked at a time, through tempFile, tempFileName and tempClsMedia. Upload
 * progress comes back through the app-events handler, which writes percentages into the row's
 * progress text view.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.util.FileUtils;
import tv.ip.my.util.VideoCompressor;
import tv.ip.myheart.videocompressor.MediaController;

public class MyMediaLibraryListActivity extends MyBaseActivity implements VideoCompressor.VideoCompressorCallback {

	private static final String TAG = "MyMediaLibraryActivity";

	protected static final int REQUEST_PICK_AUDIO = 1;
	protected static final int REQUEST_PICK_VIDEO = 2;

	private Toolbar				mAppBar;
	private CloudStreamController mClsCtrl;

	private ListView			listView		= null;

	private SwipeRefreshLayout	swipeContainer	= null;

	private ArrayList<ClsMedia> listItems = new ArrayList<ClsMedia>();
	/**
	 * Nothing in this class reads or writes this field.
	 */
	private String deletingClsMediaId;

	private MediaListAdapter	adapter;

	/**
	 * Temp copy of the picked video, set in onActivityResult and read by startingVideoEncoding to
	 * measure duration; a newer pick overwrites it.
	 */
	private File tempFile;
	private String tempFileName;
	private String tempFilePath;
	/**
	 * The single item being compressed; the encoding callbacks act only when their sessionId
	 * matches its id, so callbacks for an earlier, overwritten session are ignored.
	 */
	ClsMedia tempClsMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The controller must be fetched before any refresh, since loadLibraryFiles and every row
		// action call through it.
		mClsCtrl = mAppController.getCloudStreamController();

		setContentView(R.layout.activity_media_library_list);

		mAppBar = findViewById(R.id.app_bar);
		if (mAppBar != null) {
			mAppBar.setTitle(R.string.library);
			setSupportActionBar(mAppBar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		swipeContainer = findViewById(R.id.swipeContainer);

		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadLibraryFiles();
			}
		});
		swipeContainer.setColorSchemeResources(R.color.accentColor);

		listView = findViewById(R.id.listView);
		adapter = new MediaListAdapter();
		listView.setAdapter(adapter);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The spinner is turned on here and turned off by either callback of loadLibraryFiles, so
		// each resume reloads the whole list from the server.
		swipeContainer.setRefreshing(true);
		loadLibraryFiles();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		deleteTempFile();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listView) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// acmi.position indexes listItems directly, so the menu acts on the item the adapter
			// showed at that position.
			final ClsMedia clsMedia = listItems.get(acmi.position);

			menu.add(R.string.rename).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					renameMedia(clsMedia);
					// Returning false leaves the click unconsumed, so normal menu handling still
					// runs after the action.
					return false;
				}
			});

			menu.add(R.string.delete_library_item).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					deleteMedia(clsMedia);
					return false;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.media_library_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.btn_menu_upload:
				// Uploads need Lollipop or later; older releases only get an explanatory dialog
				// that appends the running release string.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					if (!isFinishing()) {
						String errorMessage = getString(R.string.unsuported_api_version_msg).concat("\n").concat(getString(R.string.your_version_is)).concat(" " + Build.VERSION.RELEASE);
						mAlertDialog = new AlertDialog.Builder(this)
								.setTitle(R.string.unsuported_api_version_title)
								.setMessage(errorMessage)
								.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.show();
					}

				} else {
					// The picked video comes back in onActivityResult under REQUEST_PICK_VIDEO.
					Intent intent = new Intent(this, MyImageViewActivity.class);
					intent.putExtra("REQUEST_PICK_IMAGE", true);
					intent.putExtra("mime", "video/mp4");
					startActivityForResult(intent, REQUEST_PICK_VIDEO);
				}
				return false;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation, then deletes in one of two ways: CLS_SAVED items are deleted on the
	 * server and removed from the list only on success; any other status is treated as a local,
	 * not-yet-uploaded item whose id is its file path.
	 */
	private void deleteMedia(final ClsMedia clsMedia) {
		dismissDialogs();

		mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_delete_library_item_title)
				.setMessage(R.string.dialog_delete_library_item_msg)
				.setPositiveButton(R.string.dialog_delete_library_item_confirm_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (clsMedia.getStatus() == ClsMedia.Status.CLS_SAVED)
							mClsCtrl.deleteLibraryFile(clsMedia.getId(), new SimpleResponseListener<Void>() {
								@Override
								public void onSuccess(Void aVoid) {
									listItems.remove(clsMedia);
									adapter.notifyDataSetChanged();
								}

								@Override
								public void onError(final CloudStreamError error) {
									// A "player error" (matched case-insensitively) leads to
									// onDeleteMediaError, which offers to stop and retry; any
									// other error just shows its detailed message.
									if (error.getMessage().equalsIgnoreCase("player error")) {
										onDeleteMediaError(clsMedia);

									} else {
										try {
											// Toast failures are swallowed so a late callback
											// cannot crash the activity.
											Toast.makeText(MyMediaLibraryListActivity.this.getApplicationContext(), error.getDetailedMessage(), Toast.LENGTH_LONG).show();
										} catch (Exception e) {}
									}
								}
							});
						else {
						//Exclui arquivo salvo não enviado para a nuvem.
							try {
								// For local items the id doubles as the file path, the same
								// convention sendVideoFile uses.
								String filePath = clsMedia.getId();
								File file = new File(filePath);
								if (file.exists()) {
									file.delete();
								}
							} catch (Exception e) {}
							// The database record, the controller's uploading queue and the list
							// entry are all removed, whether or not the file existed or its
							// deletion threw.
							MyDatabaseHelper.getInstance().removeClsMedia(clsMedia.getId());
							mClsCtrl.removeUploadingMedia(clsMedia);
							listItems.remove(clsMedia);
							adapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
						dialog.dismiss();
					}
				})
				.create();

		mAlertDialog.show();
	}

	/**
	 * Offers to stop the controller first; only after stop succeeds is the delete retried. A
	 * second "player error" reopens this same dialog, so the user can loop until the delete
	 * succeeds or they cancel.
	 */
	private void onDeleteMediaError(final ClsMedia clsMedia) {
		dismissDialogs();

		mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_delete_library_item_error_title)
				.setMessage(R.string.dialog_delete_library_item_error_msg)
				.setPositiveButton(R.string.dialog_delete_library_item_error_confirm_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Deletion waits for the stop callback; issuing it in parallel would race
						// the stop.
						mClsCtrl.stop(new SimpleResponseListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
								mClsCtrl.deleteLibraryFile(clsMedia.getId(), new SimpleResponseListener<Void>() {
									@Override
									public void onSuccess(Void result) {
										listItems.remove(clsMedia);
										adapter.notifyDataSetChanged();
									}

									@Override
									public void onError(CloudStreamError error) {
										if (error.getMessage().equalsIgnoreCase("player error")) {
											onDeleteMediaError(clsMedia);
										} else {
											try {
												Toast.makeText(getApplicationContext(), error.getDetailedMessage(), Toast.LENGTH_LONG).show();
											} catch (Exception e) {}
										}
									}
								});
							}

							@Override
							public void onError(CloudStreamError error) {
								try {
									Toast.makeText(getApplicationContext(), error.getDetailedMessage(), Toast.LENGTH_LONG).show();
								} catch (Exception e) {}
							}
						});
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
						dialog.dismiss();
					}
				})
				.create();

		mAlertDialog.show();
	}

	/**
	 * Shows a text field prefilled with the current title; on apply the title is changed locally
	 * before the server call, so the row shows the new name even if the update then fails with
	 * only a toast.
	 */
	private void renameMedia(final ClsMedia clsMedia) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.rename_file);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText txtName = new EditText(this);
		txtName.setInputType(InputType.TYPE_CLASS_TEXT);

		float density = this.getResources().getDisplayMetrics().density; // screen density

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Margins are given in dp and converted to pixels: at density 2.0 the sides get 48 px and
		// top and bottom 12 px.
		lp.setMargins((int) (24 * density), (int) (6 * density), (int) (24 * density), (int) (6 * density));

		txtName.setLayoutParams(lp);
		txtName.setText(clsMedia.getTitle());

		linearLayout.addView(txtName, lp);

		alert.setView(linearLayout);
		alert.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clsMedia.setTitle(txtName.getText().toString());
				mClsCtrl.updateLibraryFile(clsMedia.getId(), clsMedia.getTitle(), new SimpleResponseListener<Void>() {
					@Override
					public void onError(CloudStreamError error) {
						Toast.makeText(MyMediaLibraryListActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(Void result) {
					}
				});
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();

	}

	/**
	 * Row view cache stored in each row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class Holder {

		TextView		title;
		TextView		subtitle;
		TextView		duration;
		ImageButton		checked;
		ImageButton		unchecked;
		ImageButton		btnOptions;
		ImageButton		btnUploadFailed;
		FrameLayout     progressRoot;
		TextView		progressTxt;
	}


	/**
	 * Adapter over listItems; it reads the shared list on each call, so callers must call
	 * notifyDataSetChanged after every change to listItems.
	 */
	private class MediaListAdapter extends BaseAdapter {

		public MediaListAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public ClsMedia getItem(int position) {
			if (position > listItems.size() || listItems.size() == 0) {
				return null;
			}

			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable across list changes.
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			final ClsMedia clsMedia = getItem(position);

			// With no item the incoming view is returned as is, which may be null.
			if (clsMedia == null) {
				return view;
			}

			Holder		h;

			if (view == null) {
				view = LayoutInflater.from(MyMediaLibraryListActivity.this).inflate(R.layout.media_library_list_row, viewGroup, false);

				h = new Holder();
				h.title            = view.findViewById(R.id.listText);
				h.subtitle         = view.findViewById(R.id.listSubText);
				h.duration         = view.findViewById(R.id.txt_info);
				h.checked          = view.findViewById(R.id.btn_selected);
				h.unchecked        = view.findViewById(R.id.btn_unselected);
				h.btnOptions       = view.findViewById(R.id.btn_options);
				h.btnUploadFailed  = view.findViewById(R.id.btn_uploadfailed);
				h.progressRoot  = view.findViewById(R.id.progress_root);
				h.progressTxt   = view.findViewById(R.id.progress_txt);
				view.setTag(h);
			} else {
				h = (Holder)view.getTag();
			}

			// Recorded and uploaded types share one label per medium; any other type leaves the
			// subtitle empty and hides it.
			h.title.setText(clsMedia.getTitle());
			String subtitle = "";
			switch (clsMedia.getType()) {
				case RECORDERED_AUDIO:
					subtitle = "\u00c1udio";
					break;
				case RECORDERED_VIDEO:
					subtitle = "V\u00eddeo";
					break;
				case UPLOADED_AUDIO:
					subtitle = "\u00c1udio";
					break;
				case UPLOADED_VIDEO:
					subtitle = "V\u00eddeo";
					break;
			}
			h.subtitle.setVisibility(View.VISIBLE);
			h.subtitle.setText(subtitle);
			if (subtitle.isEmpty()) {
				h.subtitle.setVisibility(View.GONE);
			}

			// Durations are in seconds: 3725 gives 1 hour, 62 − 60 = 2 minutes and 3725 − 62·60 =
			// 5 seconds, shown as "1:02:05".
			if (clsMedia.getDuration() >= 3600) {
				h.duration.setText(String.format("%d:%02d:%02d",
						TimeUnit.SECONDS.toHours(clsMedia.getDuration()),

						TimeUnit.SECONDS.toMinutes(clsMedia.getDuration()) -
								TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(clsMedia.getDuration())),

						TimeUnit.SECONDS.toSeconds(clsMedia.getDuration()) -
								TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(clsMedia.getDuration()))));
			} else {
				// Under an hour the hours term is zero, so 125 seconds shows as "2:05".
				h.duration.setText(String.format("%d:%02d",
						TimeUnit.SECONDS.toMinutes(clsMedia.getDuration()) -
								TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(clsMedia.getDuration())),

						TimeUnit.SECONDS.toSeconds(clsMedia.getDuration()) -
								TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(clsMedia.getDuration()))));
			}

			// Every status-dependent control is reset first because recycled rows keep the state
			// of the item they last showed.
			h.checked.setFocusable(false);
			h.unchecked.setFocusable(false);
			h.btnUploadFailed.setFocusable(false);
			h.checked.setVisibility(View.GONE);
			h.unchecked.setVisibility(View.GONE);
			h.btnUploadFailed.setVisibility(View.GONE);
			h.progressRoot.setVisibility(View.GONE);
			h.btnOptions.setVisibility(View.INVISIBLE);

			// Non-uploaded types, or any item already saved on the server, get the playlist toggle
			// and options; other uploaded items fall through to the status branches below.
			if ((clsMedia.getType() != ClsMedia.MediaType.UPLOADED_VIDEO && clsMedia.getType() != ClsMedia.MediaType.UPLOADED_AUDIO)
					|| clsMedia.getStatus() == ClsMedia.Status.CLS_SAVED) {
				h.btnOptions.setVisibility(View.VISIBLE);

				h.checked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selection flag flips and the row redraws before the server call; an
						// error only shows a toast.
						clsMedia.setSelected(!clsMedia.isSelected());
						adapter.notifyDataSetChanged();

						mClsCtrl.removePlaylistFile(clsMedia.getId(), new SimpleResponseListener<Void>() {
							@Override
							public void onSuccess(Void response) {
							}

							@Override
							public void onError(CloudStreamError error) {
								Toast.makeText(MyMediaLibraryListActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				});

				h.unchecked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clsMedia.setSelected(!clsMedia.isSelected());
						adapter.notifyDataSetChanged();
						mClsCtrl.addPlaylistFile(clsMedia.getId(), new SimpleResponseListener<ClsMedia>() {

							@Override
							public void onSuccess(ClsMedia response) {

							}

							@Override
							public void onError(CloudStreamError error) {
								Toast.makeText(MyMediaLibraryListActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
							}
						});

					}
				});

				// Exactly one of the two toggle buttons is visible, matching the selection flag.
				if (clsMedia.isSelected()) {
					h.checked.setVisibility(View.VISIBLE);
					h.unchecked.setVisibility(View.GONE);
				} else {
					h.checked.setVisibility(View.GONE);
					h.unchecked.setVisibility(View.VISIBLE);
				}

			} else if (clsMedia.getStatus().ordinal() < ClsMedia.Status.UPLOAD_COMPLETED.ordinal()) {
				h.progressRoot.setVisibility(View.VISIBLE);
				// The item keeps this row's text view so onCloudStreamUpload can write percentages
				// into it later.
				clsMedia.setProgressTxt(h.progressTxt);
			} else if (clsMedia.getStatus() == ClsMedia.Status.UPLOAD_FAILED) {
				h.btnOptions.setVisibility(View.VISIBLE);
				h.btnUploadFailed.setVisibility(View.VISIBLE);
				h.btnUploadFailed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Re-sending restarts the upload with the item's id as the file path.
						sendVideoFile(clsMedia);
					}
				});
			} else if (clsMedia.getStatus() == ClsMedia.Status.UPLOAD_COMPLETED) {
				h.btnOptions.setVisibility(View.VISIBLE);
				h.progressRoot.setVisibility(View.GONE);
			}

			h.btnOptions.setFocusable(false);
			h.btnOptions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					PopupMenu popup = new PopupMenu(MyMediaLibraryListActivity.this, view);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Ids 1 to 3 are assigned when the menu is built below; default covers
							// any other item.
							switch (item.getItemId()) {
								case 1:
									renameMedia(clsMedia);
									break;
								case 2:
									deleteMedia(clsMedia);
									break;
								case 3:
									sendVideoFile(clsMedia);
									break;
								default:
									break;
							}
							return false;
						}
					});
					if (clsMedia.getStatus() == ClsMedia.Status.UPLOAD_FAILED) {
						// Order 0 places the resend entry before rename and delete, which use
						// order 1.
						popup.getMenu().add(0, 3, 0, R.string.resend_item);
					}
					popup.getMenu().add(0, 1, 1, R.string.rename);
					popup.getMenu().add(0, 2, 1, R.string.delete_library_item);
					popup.show();

				}
			});

			return view;
		}
	}

	private void deleteTempFile() {
	}

	@Override
	protected AppControllerEvents createAppEventsHandler() {
		return new AppControllerEvents() {

			// Finds the listed item with the same id (case-insensitive) and writes the percentage
			// into its stored text view, so 42 shows as "42%". Any exception while matching or
			// updating is printed and ends the search, leaving the row unchanged.
			@Override
			public void onCloudStreamUpload(ClsMedia media, int progress) {
				for (ClsMedia clsMedia : listItems) {
					try {
						if (clsMedia.getId().equalsIgnoreCase(media.getId())) {
							clsMedia.getProgressTxt().setText(String.format("%d%%", progress));
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}


			}

			@Override
			public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
				showSponsorInfo(enabled, trustable, operator, true);
			}

		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful video pick is handled; other request codes and canceled results are
		// ignored.
		if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			final Uri uri = data.getData();
			if (uri == null)
				return;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (!isFinishing()) {
					mAlertDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.unsuported_api_version_title)
							.setMessage(R.string.unsuported_api_version_msg)
							.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}

			} else {

				// The query gives the display name and size; the cursor is closed in finally even
				// if copying or compressing throws.
				Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {

						String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						if (displayName != null) {
							// Keeping only the last path component strips directories; an empty
							// name, "." or ".." falls back to a fixed default name.
							displayName = new File(displayName).getName();
						}

						if (displayName == null || displayName.isEmpty() || displayName.equals(".") || displayName.equals("..")) {
							displayName = "arquivo selecionado";
						}

						if (AppController.DEBUG)
							Log.i(TAG, "Display Name: " + displayName);

						// If the size is unknown, the value stored is null.  But since an
						// int can't be null in Java, the behavior is implementation-specific,
						// which is just a fancy term for "unpredictable".  So as
						// a rule, check if it's null before assigning to an int.  This will
						// happen often:  The storage API allows for remote files, whose
						// size might not be locally known.
						String size = null;
						int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
						// The size is only logged; nothing else in the flow uses it.
						if (!cursor.isNull(sizeIndex)) {
							// Technically the column stores an int, but cursor.getString()
							// will do the conversion automatically.
							size = cursor.getString(sizeIndex);
						} else {
							size = "Unknown";
						}
						Log.i(TAG, "Size: " + size);

						// Every ".mp4" is removed, case-sensitively, to make the title: "clip.mp4"
						// becomes "clip", while "clip.MP4" is unchanged.
						tempFileName = displayName.replace(".mp4", "");
						tempFilePath = FileUtils.getCloudStreamMediaExternalPath(this);
						// The video is copied into the cloud stream external directory, and the
						// compressor writes there too.
						tempFile = FileUtils.saveTempFile(displayName, this, uri, tempFilePath);

						// The activity is passed as the callback, so the compression result
						// returns through startingVideoEncoding and finishVideoEncoding, or
						// failedVideoEncoding or canceledVideoEncoding.
						VideoCompressor compressor = new VideoCompressor(this, this, tempFile, tempFilePath, tempFileName, 450000, 640);
						compressor.execute();
					}

				} finally {
					if (cursor != null) cursor.close();
				}
			}
		}
	}

	/**
	 * Marks the item UPLOADING and shows it before the upload starts, so its row exists for
	 * progress updates. On success the whole library is reloaded rather than patched.
	 */
	public void sendVideoFile(ClsMedia clsMedia) {
		File file = new File(clsMedia.getId());

		clsMedia.setStatus(ClsMedia.Status.UPLOADING);
		addOrUpdateClsMediaToList(clsMedia);

		mClsCtrl.uploadLibraryFile(file, clsMedia, new SimpleResponseListener<String>() {
			@Override
			public void onSuccess(String response) {
				loadLibraryFiles();
			}

			@Override
			public void onError(final CloudStreamError error) {
				// The error toast goes through runOnUiThread so it shows even if the listener is
				// called from a background thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyMediaLibraryListActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * Adds the item only if no listed item has the same id (case-insensitive); an existing entry
	 * keeps its own object and is just redrawn. Either way the list scrolls to the end.
	 */
	private void addOrUpdateClsMediaToList(ClsMedia clsMedia) {
		boolean exists = false;
		for (ClsMedia listedMedia : listItems) {
			if (clsMedia.getId().equalsIgnoreCase(listedMedia.getId())) {
				exists = true;
				break;
			}
		}

		if (!exists)
			listItems.add(clsMedia);

		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}

	private void scrollMyListViewToBottom() {
		// Posting defers the selection until the list has processed the data change; on an empty
		// list it selects -1.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(adapter.getCount() - 1);
			}
		});
	}


	private void loadLibraryFiles() {

		// Pending media are loaded before each library request.
		mClsCtrl.loadAllPendingMedia();
		mClsCtrl.requestLibraryFiles(new SimpleResponseListener<List<ClsMedia>>() {
			@Override
			public void onSuccess(List<ClsMedia> response) {
				// The response replaces the list wholesale, so local-only entries survive only if
				// the response contains them.
				listItems.clear();
				listItems.addAll(response);
				adapter.notifyDataSetChanged();
				swipeContainer.setRefreshing(false);
			}

			@Override
			public void onError(CloudStreamError error) {
				Toast.makeText(MyMediaLibraryListActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
				swipeContainer.setRefreshing(false);
			}
		});


	}

	/**
	 * Called when compression begins: records the new item in the database as TRANSCODING, using
	 * the session id as its id and the temp file's measured duration. Its id is later used as the
	 * file path for upload.
	 */
	@Override
	public void startingVideoEncoding(String sessionId) {

		tempClsMedia = new ClsMedia();
		tempClsMedia.setId(sessionId);
		tempClsMedia.setTitle(tempFileName);
		tempClsMedia.setDuration(FileUtils.getMediaDuration(this, tempFile));
		tempClsMedia.setType(ClsMedia.MediaType.UPLOADED_VIDEO);
		tempClsMedia.setTimestamp(System.currentTimeMillis());
		tempClsMedia.setStatus(ClsMedia.Status.TRANSCODING);
		tempClsMedia.setChannel(AppController.getInstance().getChannel());

		MyDatabaseHelper.getInstance().setClsMedia(tempClsMedia);
	}

	@Override
	public void finishVideoEncoding(String sessionId, MediaController.TranscoderStatus transcodeStatus) {

		// A matching session moves to TRANSCODE_COMPLETE both in memory and in the database, then
		// uploads at once.
		if (tempClsMedia != null && tempClsMedia.getId().equalsIgnoreCase(sessionId)) {
			tempClsMedia.setStatus(ClsMedia.Status.TRANSCODE_COMPLETE);
			MyDatabaseHelper.getInstance().updateClsMediaStatus(sessionId, ClsMedia.Status.TRANSCODE_COMPLETE);
			sendVideoFile(tempClsMedia);
		}
	}

	@Override
	public void failedVideoEncoding(String sessionId) {
		// A failed compression removes the database record and, if the activity is still open,
		// shows an error dialog.
		if (tempClsMedia != null && tempClsMedia.getId().equalsIgnoreCase(sessionId)) {

			MyDatabaseHelper.getInstance().removeClsMedia(sessionId);

			if (!isFinishing()) {
				mAlertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.transcode_error_title)
						.setMessage(R.string.transcode_error_msg)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}

		}
	}

	@Override
	public void canceledVideoEncoding(String sessionId) {

		// A canceled compression removes the database record without telling the user.
		if (tempClsMedia != null && tempClsMedia.getId().equalsIgnoreCase(sessionId)) {
			MyDatabaseHelper.getInstance().removeClsMedia(sessionId);

		}
	}
}
