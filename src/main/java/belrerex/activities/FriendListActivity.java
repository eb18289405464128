/*
 * Shows a paged, searchable list of accounts: the user's friends while the search box is empty,
 * matching accounts otherwise. From this list the user can remove a friend or tell others about
 * the app through several channels. Server calls go through the app's ApiService and answer in
 * callbacks. These callbacks change accountList and two photo caches, which the adapter holds as
 * the same objects, and then call notifyDataSetChanged to redraw. The page field and the search
 * box text together decide which request runs and whether a reply is still wanted; removal and
 * email invitation run as request objects that report back through processFinish and
 * processInvitationByEmailFinish.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.adapters.FriendForListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Photo;
import belrerex.request.DeleteFriendRequest;
import belrerex.request.InvitationByEmailRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;
import belrerex.tools.Tools;

import retrofit.RetrofitError;

public class FriendListActivity extends BelreRexActivity
		implements
		DeleteFriendRequest.AsyncDeleteFriendResponse,
		InvitationByEmailRequest.AsyncInvitationByEmailResponse {

	private FriendForListViewAdapter friendForListViewAdapter;
	private ListView friendViewList;
	/**
	 * Backing list handed to the adapter in onCreate, so every add, clear and remove here shows in
	 * the list view after notifyDataSetChanged; replies for page 1 replace its contents and later
	 * pages append.
	 */
	private List<Account> accountList = new ArrayList<Account>();
	/**
	 * Last page requested, counting from 1; with ten rows a page it also sets the scroll threshold
	 * in onScroll, and it is reset to 1 whenever the search text changes.
	 */
	private int page = 1;
	/**
	 * Bitmaps keyed by account id, filled by getAccountProfilePhoto and given to the adapter as
	 * the same map object; a later photo for the same id replaces the earlier one.
	 */
	private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<Long, Bitmap>();
	/**
	 * Bitmaps keyed by pet id, filled by getPetProfilePhoto; only the first pet of each listed
	 * account is ever requested.
	 */
	private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<Long, Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);

		// The adapter receives accountList and both caches as the very objects this activity
		// mutates, so later changes need only a notifyDataSetChanged call.
		friendForListViewAdapter = new FriendForListViewAdapter(this,
				R.layout.friend_row_item, accountList);
		friendForListViewAdapter.cacheAccountPhoto = cacheAccountPhoto;
		friendForListViewAdapter.cachePetPhoto = cachePetPhoto;
		friendViewList = (ListView) findViewById(R.id.friendViewList);
		friendViewList.setAdapter(friendForListViewAdapter);

		// Must run after friendViewList is looked up, since setEvents registers the scroll, click
		// and long-click listeners on it.
		setEvents();

		TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
		getUnReadMessagesCount(unReadMessagesTextView);

		setMessageButtonEvent();

		TextView notSeenCountTextView = (TextView) findViewById(R.id.notSeenCountTextView);
		getNotificationNotSeenCount(notSeenCountTextView);

		ImageView imageView = (ImageView) findViewById(R.id.notificationButton);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FriendListActivity.this, NotificationListActivity.class);
				startActivity(intent);
			}
		});

		// First load asks for page 1 of friends with no term, which matches the empty search box.
		getFriendList(page, null);
	}

	public void goBack(View v) {
		super.onBackPressed();
	}

	public void setEvents() {
		final EditText searchFriendsEditText = (EditText) this
				.findViewById(R.id.searchFriendsEditText);
		searchFriendsEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Any edit starts over at page 1, and the page 1 reply clears accountList before
				// adding, so rows from the previous query disappear; an empty box lists friends,
				// any other text searches all accounts by that term.
				page = 1;
				if (searchFriendsEditText.getText().toString().equals("")) {
					getFriendList(page, null);
				} else {
					getAccountList(page, searchFriendsEditText.getText()
							.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		this.friendViewList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// Load the next page of 10 when nearing the end of the current one
				if (view.getLastVisiblePosition() >= page * 10 - 2) {
					// With page 1 the threshold is 8: once row index 8 is visible, page becomes 2
					// and the threshold moves to 18, so each page is requested once while
					// scrolling goes on; an empty list reports -1 and loads nothing.
					page++;
					if (searchFriendsEditText.getText().toString().equals("")) {
						getFriendList(page, null);
					} else {
						getAccountList(page, searchFriendsEditText.getText()
								.toString());
					}
				}
			}
		});

		friendViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Account account = (Account) parent.getItemAtPosition(position);

				Intent intent = new Intent(view.getContext(), AccountActivity.class);
				intent.putExtra("accountId", account.getId());
				intent.putExtra("isFriend", account.getIsFriend());
				// Request code 0; the result comes back to onActivityResult, which only forwards
				// it to the active Facebook session.
				startActivityForResult(intent, 0);
			}
		});

		final Animation inFromRight = AnimationUtils.loadAnimation(this,
				R.anim.in_from_right);
		final Animation outToRight = AnimationUtils.loadAnimation(this,
				R.anim.out_to_right);

		friendViewList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							boolean click = true;

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
								// The remove button is looked up in the row returned by
								// getViewByPosition, which for an on-screen row is the list's
								// existing child.
								View wantedView = getViewByPosition(position, friendViewList);

								// The position indexes accountList directly because the adapter
								// shows that same list in the same order.
								final Account account = accountList.get(position);

								// Only friends get the remove button; for other accounts the long
								// press still does nothing more than being consumed.
								if (account.getIsFriend()) {
									final FrameLayout dismissableButton = (FrameLayout) wantedView
											.findViewById(R.id.removeButton);

									// The listener is set again on every long press, and its
									// confirm dialog captures this account and position.
									dismissableButton
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View view) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															FriendListActivity.this);
													builder.setMessage(
																	getString(R.string.confirmDeleteFriend))
															.setCancelable(true)
															.setPositiveButton(getString(R.string.yes),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																							int id) {
																			DeleteFriendRequest deleteFriendRequest = new DeleteFriendRequest();
																			deleteFriendRequest.context = FriendListActivity.this;
																			deleteFriendRequest.account = FriendListActivity.this.getCurrentAccount();
																			deleteFriendRequest.url = getString(R.string.api_url);
																			deleteFriendRequest.inviteFriendAccountId =
																					String.valueOf(account.getId());
																			deleteFriendRequest.position = position;
																			// This delegate stands in for the activity so the
																			// row is removed by identity rather than by the
																			// position captured when the dialog opened; if the
																			// account is no longer in the list, for example
																			// after a new search reloaded page 1, nothing is
																			// removed.
																			deleteFriendRequest.delegate = new DeleteFriendRequest.AsyncDeleteFriendResponse() {
																				@Override
																				public void processFinish(int position) {
																					// An earlier delete may have moved the row since, so it is found again by its account.
																					if (accountList.contains(account)) FriendListActivity.this.processFinish(accountList.indexOf(account));
																				}
																			};
																			deleteFriendRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
																			deleteFriendRequest.execute();
																		}
																	})
															.setNegativeButton(getString(R.string.cancel),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog,
																							int id) {
																			dialog.cancel();
																		}
																	});
													AlertDialog alert = builder.create();
													alert.show();
												}
											});
									// Each long press toggles the button: a hidden button slides
									// in from the right, a shown one slides out to the right and
									// is hidden.
									if (dismissableButton.getVisibility() == View.GONE) {
										dismissableButton.setVisibility(View.VISIBLE);
										dismissableButton.startAnimation(inFromRight);
									} else {
										dismissableButton.setVisibility(View.GONE);
										dismissableButton.startAnimation(outToRight);
									}
								}
								// Returning true consumes the long press, so onItemClick does not
								// also open the account screen.
								return true;
							}
						}
				);
		final String[] invitationChannels = getResources()
				.getStringArray(R.array.tellAFriendAboutTheApplication);
		FrameLayout tellAFriendAboutTheApplicationButton = (FrameLayout) this
				.findViewById(R.id.tellAFriendAboutTheApplicationButton);
		tellAFriendAboutTheApplicationButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								FriendListActivity.this);
						builder.setTitle(getString(R.string.chooseImageSource));
						builder.setItems(invitationChannels,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										// Indexes follow the order of the
										// tellAFriendAboutTheApplication string array: 0 shares
										// through a Facebook feed dialog, 1 hands the title and
										// description to Tools.createGooglePlusPost, 2 emails
										// chosen phone contacts, and any other index does nothing.
										switch (item) {
											case 0: {
												// Passing true lets the session show its login
												// screen; that login's result returns through
												// onActivityResult, and the feed dialog opens only
												// once this callback sees an opened session.
												Session.openActiveSession(
														FriendListActivity.this,
														true,
														new Session.StatusCallback() {
															@Override
															public void call(
																	Session session,
																	SessionState state,
																	Exception exception) {
																if (session.isOpened()) {
																	publishFeedDialog();
																}
															}
														}
												);
											}
											break;
											case 1: {
												Tools.createGooglePlusPost(FriendListActivity.this,
														getString(R.string.tellAFriendAboutTheApplicationTitle)
																+ " " +
																getString(R.string.tellAFriendAboutTheApplicationDescription)
												);
											}
											break;
											case 2: {
												final ArrayList<Tools.DataContactHelper> contactsList = Tools.getNameEmailDetails(FriendListActivity.this);
												// With no contact emails found, only a toast appears
												// and no invitation is sent.
												if (contactsList.size() == 0) {
													Toast.makeText(
															FriendListActivity.this,
															getString(R.string.lackContactsEmail),
															Toast.LENGTH_LONG
													).show();
												} else {
													final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
															FriendListActivity.this
													);

													// selectedItems is passed to setMultiChoiceItems,
													// which updates the array in place as boxes are
													// toggled, so the positive button reads the final
													// choice from it.
													final boolean[] selectedItems = new boolean[contactsList
															.size()];
													String[] contactLabels = new String[contactsList
															.size()];

													// All contacts start checked
													for (int i = 0; i < contactsList
															.size(); i++) {
														contactLabels[i] = contactsList
																.get(i).name
																+ " ("
																+ contactsList
																.get(i).email
																+ ") ";
														selectedItems[i] = true;
													}
													alertBuilder
															.setMultiChoiceItems(
																	contactLabels,
																	selectedItems,
																	new DialogInterface.OnMultiChoiceClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialogInterface,
																				int i,
																				boolean b) {
																			Log.e(
																					"CheckStatus",
																					String
																							.valueOf(b)
																			);
																		}
																	}
															)
															.setPositiveButton(
																	R.string.accept,
																	new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialogInterface,
																				int i) {
																			// Emails are gathered in contact order: with three
																			// contacts and the second unchecked, the list holds
																			// the first and third addresses; if all are
																			// unchecked the request still runs with an empty
																			// list.
																			List<String> emailList = new ArrayList<String>();

																			for (int k = 0; k < selectedItems.length; k++) {
																				if (selectedItems[k]) {
																					emailList
																							.add(contactsList.get(k).email);
																				}
																				Log.e("Selected person ", String
																						.valueOf(selectedItems[k]));

																			}

																			InvitationByEmailRequest invitationByEmailRequest = new InvitationByEmailRequest();
																			invitationByEmailRequest.account = getCurrentAccount();
																			invitationByEmailRequest.context = FriendListActivity.this;
																			invitationByEmailRequest.emailList = emailList;
																			// The activity itself is the delegate, so a
																			// successful send ends in
																			// processInvitationByEmailFinish.
																			invitationByEmailRequest.delegate = FriendListActivity.this;
																			invitationByEmailRequest.url = getString(R.string.api_url);
																			invitationByEmailRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
																			invitationByEmailRequest
																					.execute();
																		}
																	})
															.setCancelable(
																	true)
															.create()
															.show();

												}
												break;
											}
											default: {

											}
										}
									}
								});
						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});
	}  
	
	/**
	 * Builds a feed dialog on the active session with the app's title, description, link and
	 * picture; it is only called from the session callback once the session is open.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();     
	    params.putString("name", getString(R.string.tellAFriendAboutTheApplicationTitle));
	    params.putString("description", getString(R.string.tellAFriendAboutTheApplicationDescription));
	    params.putString("link", "http://app.example/");
	    params.putString("picture", 
	    	"https://images.example/photo.jpg");
	    
	 
	    WebDialog feedDialog = new WebDialog.FeedDialogBuilder(this,
	        Session.getActiveSession(),
	        params)
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                // A toast appears only when the dialog returns a post id; a cancel, a missing
	                // id or any other error ends silently.
	                if (error == null) {
	                   
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                        Toast.makeText(FriendListActivity.this,
	                        		getString(R.string.addedFacebookPostSuccess),
	                            Toast.LENGTH_SHORT).show();
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    
	                } 
	            }

	        })
	        .build();
	    feedDialog.show();
	}

	/**
	 * Every activity result, including the one from the account screen, goes to the active session
	 * so a login started by openActiveSession can finish; any exception, such as from a missing
	 * session, is printed and dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * An on-screen row returns the existing child: first visible 5 with 4 children gives last 8,
	 * so pos 7 maps to child 2; an off-screen position gets a new view built by the adapter with
	 * nothing to reuse, which is not attached to the list.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	public void processFinish(int position) {
		// Reached through the delete delegate with the account's current index; it removes that
		// row and redraws without any server call of its own.
		Toast.makeText(this, getString(R.string.deleteFriendSuccess),
				Toast.LENGTH_LONG).show();
		accountList.remove(position);
		friendForListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void processInvitationByEmailFinish() {
		Toast.makeText(this, getString(R.string.sendInvitatiobSuccess),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The page parameter shadows the field, so the reply handler compares the page this call asked
	 * for, not whatever the field holds when the reply arrives.
	 */
	public void getFriendList(int page, String term) {
		getApp().getApiService().getFriendList(
				getCurrentAccount().getAuthorizationToken(), page, term,
				new MyCallback<ApiResponse>() {
					@Override
					public void success(ApiResponse apiResponse,
										retrofit.client.Response response) {
						// A reply that no longer fits the search box, typed in meanwhile, is dropped.
						if (!((EditText) findViewById(R.id.searchFriendsEditText)).getText().toString().equals(""))
							return;

						// Entries from the friend list are flagged as friends so a long press
						// offers removal; a photo request starts for each account and for its
						// first pet only.
						for (Account account : apiResponse.getFriendList()) {
							account.setIsFriend(true);
							getAccountProfilePhoto(account.getId());

							if (account.getPetList().size() > 0) {
								getPetProfilePhoto(account.getPetList().get(0)
										.getId());
							}
						}
						// Page 1 replaces the list; later pages are appended in the order their
						// replies arrive.
						if (page == 1) {
							accountList.clear();
						}

						accountList.addAll(apiResponse.getFriendList());
						friendForListViewAdapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// Failures are only logged and leave accountList unchanged.
						Log.w("Get account profile photo fail",
								retrofitError.getMessage() + " "
										+ retrofitError.getBody());
					}
				});
	}

	/**
	 * Search counterpart of getFriendList with the same paging, clearing and photo requests,
	 * except that this method does not set isFriend on the returned accounts.
	 */
	public void getAccountList(int page, String term) {
		getApp().getApiService().getAccountList(
				getCurrentAccount().getAuthorizationToken(), page, term,
				new MyCallback<ApiResponse>() {
					@Override
					public void success(ApiResponse apiResponse,
										retrofit.client.Response response) {
						// A reply for another term than the search box now holds is dropped.
						if (!term.equals(((EditText) findViewById(R.id.searchFriendsEditText)).getText().toString()))
							return;
						// Photo requests start before the accounts are added, and each reply
						// redraws on its own, so rows can appear before their pictures.
						for (Account account : apiResponse.getAccountList()) {
							getAccountProfilePhoto(account.getId());

							if (account.getPetList().size() > 0) {
								getPetProfilePhoto(account.getPetList().get(0)
										.getId());
							}
						}
						if (page == 1) {
							accountList.clear();
						}

						accountList.addAll(apiResponse.getAccountList());
						friendForListViewAdapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						Log.w("Get account profile photo fail",
								retrofitError.getMessage());
					}
				});
	}

	/**
	 * Requests the account's photo with the "normal" argument, converts it with ImageTools and
	 * stores the bitmap under the account id; each successful reply triggers a full redraw of the
	 * list.
	 */
	public void getAccountProfilePhoto(final Long accountId) {

		final ApiService apiService = getApp().getApiService();
		apiService.getAccountProfilePhoto(getCurrentAccount()
						.getAuthorizationToken(), accountId, "normal",
				new MyCallback<Photo>() {
					@Override
					public void success(Photo photo,
										retrofit.client.Response response) {
						Log.i("Get account profile photo success", "");
						Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo
								.getPhoto());
						cacheAccountPhoto.put(accountId, bitmap);
						friendForListViewAdapter.notifyDataSetChanged();
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						Log.w("Get account profile photo fail",
								retrofitError.getMessage() + " "
										+ retrofitError.getBody());
					}
				}
		);
	}

	/**
	 * Pet counterpart of getAccountProfilePhoto: the same request pattern, but it fills
	 * cachePetPhoto keyed by pet id.
	 */
	public void getPetProfilePhoto(final Long petId) {
		final ApiService apiService = getApp().getApiService();
		apiService.getPetProfilePhoto(getCurrentAccount()
				.getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
			@Override
			public void success(Photo photo, retrofit.client.Response response) {
				Log.i("Get pet profile photo success", "");
				Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
				cachePetPhoto.put(petId, bitmap);
				friendForListViewAdapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// Failures are only logged, so that pet keeps no cached bitmap.
				Log.w("Get account profile photo fail", retrofitError.getMessage() + " " +  retrofitError.getBody());

			}
		}
		);
	}
}
