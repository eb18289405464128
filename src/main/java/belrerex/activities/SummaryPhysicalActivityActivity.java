/*
 * Summary screen for a finished walk, run or ride: it rebuilds the route from a packed intent
 * string, shows type, distance and elapsed time, and lets the user add a description, tagged
 * friends, a photo and a Facebook or Google+ post. The Done chain shares its state through fields
 * rather than arguments. bitmap decides whether a photo is sent, friendIdList goes with the create
 * request, and activity receives its server id in processFinish before any photo or waypoint
 * request reads it. waypointUploadCount is compared with wayPointList.size() to spot the last
 * waypoint reply.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belrerex.items.SmallExpandableTextView;
import belrerex.models.Activity;
import belrerex.pojos.WayPoint;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.CreateActivityPhotoRequest;
import belrerex.request.CreateActivityRequest;
import belrerex.request.CreateWaypointRequest;
import belrerex.request.UpdateActivityRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;
import belrerex.tools.Tools;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Summary of a finished walk, run or ride. Done starts a chain of callbacks: create activity, then
 * optional photo upload, then the route's waypoints, then update, then back to the dashboard.
 */
public class SummaryPhysicalActivityActivity extends BelreRexActivity implements

CreateActivityPhotoRequest.AsyncLoginResponse, CreateActivityRequest.AsyncCreateActivityResponse,
		CreateWaypointRequest.AsyncCreateWaypointResponse, UpdateActivityRequest.AsyncUpdateActivityResponse {

	private static final int PICK_IMAGE = 1;
	private static final int ACTION_REQUEST_CAMERA = 3;
	/**
	 * Photo picked for the activity. Null means none, which processFinish takes as the cue to skip
	 * the upload.
	 */
	Bitmap bitmap;
	Activity activity;
	/**
	 * Set from the friend-picker result (request code 2) and sent with the create request; it
	 * stays empty when no friends are picked.
	 */
	String friendIdList = "";
	List<WayPoint> wayPointList = new ArrayList<WayPoint>();
	/**
	 * Read from the intent as milliseconds, then replaced in onCreate by whole seconds once the
	 * time string is built.
	 */
	Long seconds;
	String distance;
	ActivityType activityType;
	EditText descriptionEditText;
	/**
	 * Counts waypoint replies; the update request goes out when this reaches wayPointList.size().
	 */
	int waypointUploadCount = 0;
	Uri selectedImagePetUri;
	/**
	 * Kept so onActivityResult can give the returned picture to the manager that started the pick
	 * or capture; it is null until the source dialog creates one.
	 */
	private ImageChooserManager imageChooserManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary_physical);

		distance = getIntent().getStringExtra("distance");
		activityType = (ActivityType) getIntent().getSerializableExtra("activityType");
		// The extra arrives as a string and must parse as a long; a missing or non-numeric value
		// makes parseLong throw here.
		seconds = Long.parseLong(getIntent().getStringExtra("seconds"));
		String wayPoints = getIntent().getStringExtra("wayPointList");
		Log.i("wayPoints", wayPoints);
		// The extra packs the route as latitude,longitude pairs joined by semicolons, so
		// "51.5,-0.1;51.6,-0.2" yields two WayPoints. An empty string leaves wayPointList empty,
		// and the chain then goes straight from the photo step to the update.
		if (!wayPoints.equals("")) {
			String[] strings = wayPoints.split(";");
			for (int i = 0; strings.length > i; i++) {
				String lat = strings[i].split(",")[0];
				String longi = strings[i].split(",")[1];
				WayPoint wayPoint = new WayPoint();
				wayPoint.setLongitude(Double.valueOf(longi));
				wayPoint.setLatitude(Double.valueOf(lat));
				wayPointList.add(wayPoint);
			}
		}
		TextView activityTypeTextView = (TextView) findViewById(R.id.activityTypeTextView);
		if (activityType == ActivityType.WALKING)
			activityTypeTextView.setText(getString(R.string.walk));
		if (activityType == ActivityType.RUNNING)
			activityTypeTextView.setText(getString(R.string.running));
		if (activityType == ActivityType.CYCLING)
			activityTypeTextView.setText(getString(R.string.cycling));

		TextView distancetextView = (TextView) findViewById(R.id.distancetextView);
		// Strings longer than five characters are cut to four for display: "3.14159" shows as
		// "3.14", while a five-character value such as "12.34" is shown whole.
		if (String.valueOf(distance).length() > 5)
			distancetextView.setText(String.valueOf(distance).substring(0, 4));
		else
			distancetextView.setText(distance);

		// seconds holds milliseconds here. For 3,725,000 this gives hours 1, minutes (3,725,000 -
		// 3,600,000) / 60,000 = 2 and remaining seconds (125,000 - 120,000) / 1,000 = 5, formatted
		// as "01:02:05".
		int hours = (int) (seconds / 3600000);
		int minutes = (int) (seconds - (hours * 3600000)) / 60000;
		int remainingSeconds = (int) (seconds - (hours * 3600000) - (minutes * 60000)) / 1000;
		String timeString = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
		// From here on seconds holds whole seconds (3,725 in the example), and that is what
		// setDuration receives.
		seconds = seconds / 1000;
		TextView timeTextView = (TextView) findViewById(R.id.timeTextView);
		timeTextView.setText(timeString);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		String imageType = options.outMimeType;
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout2);
		BitmapDrawable ob = new BitmapDrawable(Tools.decodeSampledBitmapFromResource(getResources(),
				R.drawable.activity_summary_bg, imageWidth, imageHeight));
		// Runs before activity is built below; that is fine because the listeners only read
		// activity when tapped.
		setMenuEvents();

		activity = new Activity();
		activity.setActivityType(activityType);
		// The distance string is parsed and scaled by 1000, so "2.5" is stored as 2500.0; a
		// non-numeric extra throws here.
		activity.setDistance(Double.valueOf(distance) * 1000);
		activity.setDuration(seconds);

		getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
		ImageView imageView = (ImageView) findViewById(R.id.notificationButton);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Code here executes on main thread after user presses button
				Intent intent = new Intent(SummaryPhysicalActivityActivity.this, NotificationListActivity.class);
				SummaryPhysicalActivityActivity.this.startActivity(intent);
			}
		});
	}

	public void goBack(View v) {
		super.onBackPressed();
	}

	public void setMenuEvents() {
		// This local shadows the descriptionEditText field. The listeners below capture it, and
		// publishFeedDialog assigns the field separately.
		final EditText descriptionEditText = (EditText) findViewById(R.id.vetDescriptionEditText);

		FrameLayout doneButton = (FrameLayout) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The description is read at tap time, so later edits are included. The delegate
				// is this screen, and its processFinish receives the new id.
				activity.setDescription(descriptionEditText.getText().toString());

				CreateActivityRequest createActivityRequest = new CreateActivityRequest();
				createActivityRequest.account = getCurrentAccount();
				createActivityRequest.friendIdList = friendIdList;
				createActivityRequest.activity = activity;
				createActivityRequest.context = SummaryPhysicalActivityActivity.this;
				createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
				createActivityRequest.url = getString(R.string.api_url);
				createActivityRequest.delegate = SummaryPhysicalActivityActivity.this;
				createActivityRequest.execute();
			}
		});

		ImageView friendPickerImageView = (ImageView) findViewById(R.id.friendPickerImageView);
		friendPickerImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SummaryPhysicalActivityActivity.this, FriendPickerActivity.class);
				// Request code 2 marks the friend-picker reply that onActivityResult checks for.
				SummaryPhysicalActivityActivity.this.startActivityForResult(intent, 2);

			}
		});

		// One listener serves both gallery and camera. The bitmap and view updates are posted with
		// runOnUiThread, so they run on the main thread whichever thread delivers the image.
		final ImageChooserListener imageChooserListener = new ImageChooserListener() {
			@Override
			public void onImageChosen(final ChosenImage chosenImage) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The original file is decoded and then passed through Tools.resizeBitmap;
						// the resized bitmap is the one processFinish uploads.
						bitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();
						bitmap = Tools.resizeBitmap(bitmap);
						ImageView imagePickerView = (ImageView) findViewById(R.id.imagePickerView);
						imagePickerView.setImageBitmap(bitmap);

					}
				});
			}

			@Override
			public void onError(String s) {
			}
		};

		ImageView cameraButton = (ImageView) findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SummaryPhysicalActivityActivity.this);
				builder.setTitle(getString(R.string.chooseImageSource));
				builder.setItems(new CharSequence[] { getString(R.string.gallery), getString(R.string.camera) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which is the index in the items array: 0 is gallery and 1 is
								// camera. Each choice creates a fresh manager, so onActivityResult
								// submits to the one matching this request.
								switch (which) {
								case 0:
									// pick from gallery
									imageChooserManager = new ImageChooserManager(SummaryPhysicalActivityActivity.this,
											ChooserType.REQUEST_PICK_PICTURE);
									imageChooserManager.setImageChooserListener(imageChooserListener);
									try {
										imageChooserManager.choose();

									} catch (Exception e) {

										e.printStackTrace();
									}

									break;
								case 1:
									// capture with camera
									imageChooserManager = new ImageChooserManager(SummaryPhysicalActivityActivity.this,
											ChooserType.REQUEST_CAPTURE_PICTURE);
									imageChooserManager.setImageChooserListener(imageChooserListener);
									try {
										imageChooserManager.choose();

									} catch (Exception e) {

										e.printStackTrace();
									}

									break;

								}
							}
						});
				builder.show();
			}
		});

		ImageView fbSharePostButton = (ImageView) findViewById(R.id.fbSharePostButton);
		fbSharePostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passing true lets the library open a login when no session is open. The callback
				// can fire on each state change, but the feed dialog opens only once the session
				// reports open.
				Session.openActiveSession(SummaryPhysicalActivityActivity.this, true, new Session.StatusCallback() {

					// callback when session changes state
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							publishFeedDialog();
						}
					}

				});

			}
		});

		ImageView googlePlusSharePostButton = (ImageView) findViewById(R.id.googlePlusSharePostButton);
		googlePlusSharePostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Tools.createGooglePlusPost(SummaryPhysicalActivityActivity.this, descriptionEditText.getText()
						.toString());

			}
		});

		final ImageView imagePickerView = (ImageView) findViewById(R.id.imagePickerView);
		// Clearing bitmap as well as the view means processFinish skips the photo upload.
		// Returning false leaves the long click unconsumed.
		imagePickerView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SummaryPhysicalActivityActivity.this);
				builder.setItems(new CharSequence[] { getString(R.string.removePhoto), getString(R.string.cancel) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									imagePickerView.setImageBitmap(null);
									bitmap = null;
									break;
								case 1:
									dialog.cancel();
									break;
								}
							}
						});

				builder.show();

				return false;
			}
		});

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final ImageView view = (ImageView) findViewById(R.id.imagePickerView);

		// Every result is first offered to the active Facebook session. Any exception is printed
		// so the image and friend handling below still runs.
		try {
			Session.getActiveSession().onActivityResult(SummaryPhysicalActivityActivity.this, requestCode, resultCode,
					data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 291: gallery pick, 294: camera capture
		if (resultCode == RESULT_OK && (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE || requestCode == ChooserType.REQUEST_PICK_PICTURE) && imageChooserManager != null) {
			// imageChooserManager was created in the source dialog just before choose(), so it
			// matches the request code that comes back; a screen built again since has none.
			imageChooserManager.submit(requestCode, data);
		}

		// The friend-picker reply carries friendIdList, kept for the create request, and
		// friendNamesList; the names line is shown only when that list is non-empty.
		if (requestCode == 2 && data != null) {
			friendIdList = data.getStringExtra("friendIdList");
			Log.i("friendIdList", friendIdList);
			String friendNamesList = data.getStringExtra("friendNamesList");
			if (!friendNamesList.equals("")) {
				SmallExpandableTextView friendListTextView = (SmallExpandableTextView) findViewById(R.id.friendListTextView);
				friendListTextView.setText(getString(R.string.pickedUsers) + " " + friendNamesList);
				friendListTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void processCreateActivityPhotoFinish() {
		// The route's waypoints are sent first; the callback of the last one sends the update.
		for (WayPoint wayPoint : wayPointList) {
			// Each waypoint gets its own request built with activity.getId(), which processFinish
			// set before this runs. The replies are counted in processCreateWaypointFinish.
			CreateWaypointRequest createWaypointRequest = new CreateWaypointRequest();
			createWaypointRequest.url = getString(R.string.api_url);
			createWaypointRequest.delegate = this;
			createWaypointRequest.account = getCurrentAccount();
			createWaypointRequest.context = this;
			createWaypointRequest.activityId = activity.getId();
			createWaypointRequest.latitude = Double.toString(wayPoint.getLatitude());
			createWaypointRequest.longitude = Double.toString(wayPoint.getLongitude());
			createWaypointRequest.execute();
		}
		// With waypoints pending, the update is left to processCreateWaypointFinish; only an empty
		// route sends it here, so the two paths do not both send it.
		if (!wayPointList.isEmpty())
			return;

		UpdateActivityRequest updateActivityRequest = new UpdateActivityRequest();
		updateActivityRequest.account = getCurrentAccount();
		updateActivityRequest.activity = activity;
		updateActivityRequest.context = this;
		updateActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
		updateActivityRequest.url = getString(R.string.api_url);
		updateActivityRequest.delegate = this;
		updateActivityRequest.execute();
	}

	private void publishFeedDialog() {
		Bundle params = new Bundle();
		String activityTypeString = null;
		// Any type other than the three handled falls back to the app name as the post title.
		switch (activity.getActivityType()) {
		case WALKING:
			activityTypeString = getString(R.string.walk);
			break;
		case RUNNING:
			activityTypeString = getString(R.string.running);
			break;
		case CYCLING:
			activityTypeString = getString(R.string.cycling);
			break;
		default:
			activityTypeString = getString(R.string.app_name);
		}

		descriptionEditText = (EditText) findViewById(R.id.vetDescriptionEditText);
		params.putString("name", activityTypeString);
		// The post description joins the current pet's name and the account holder's first and
		// last name around the localized "and".
		params.putString("description", getCurrentAccount().getCurrentPet().getName() + " " + getString(R.string.and)
				+ " " + getCurrentAccount().getFirstName() + " " + getCurrentAccount().getLastName());
		params.putString("message", descriptionEditText.getText().toString());
		params.putString("link", "http://petapp.example/");
		params.putString("picture", "https://images.example/photo.jpg");

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(SummaryPhysicalActivityActivity.this,
				Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				// Only a finished post that returns a post_id gets a toast; a cancel or any other
				// error shows nothing.
				if (error == null) {
					// When the story is posted, show a success message
					final String postId = values.getString("post_id");
					if (postId != null) {
						Toast.makeText(SummaryPhysicalActivityActivity.this,
								getString(R.string.addedFacebookPostSuccess), Toast.LENGTH_SHORT).show();
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
				}
			}

		}).build();

		feedDialog.show();
	}

	@Override
	public void processFinish(String activityId) {

		// The id must be stored first, because the photo upload and every waypoint request read
		// it.
		activity.setId(activityId);
		if (bitmap != null) {
			try {
				// The string id is parsed to a Long for the photo endpoint. If preparing the file
				// throws IOException, the user is told and the chain goes on without the photo.
				createActivityPhoto(Long.valueOf(activity.getId()), bitmap);
			} catch (IOException e) {
				e.printStackTrace();
				findViewById(R.id.activityProgressBar).setVisibility(View.GONE);
				Toast.makeText(this, getString(R.string.photoCanNotBePrepared), Toast.LENGTH_SHORT).show();
				processCreateActivityPhotoFinish();
			}
		} else
			processCreateActivityPhotoFinish();
	}

	@Override
	public void processCreateWaypointFinish(String distance) {
		// Replies are counted in whatever order they arrive; with three waypoints, the third reply
		// to come back sends the update.
		waypointUploadCount++;
		if (waypointUploadCount == wayPointList.size()) {

			UpdateActivityRequest updateActivityRequest = new UpdateActivityRequest();
			updateActivityRequest.account = getCurrentAccount();
			updateActivityRequest.activity = activity;
			updateActivityRequest.context = this;
			updateActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
			updateActivityRequest.url = getString(R.string.api_url);
			updateActivityRequest.delegate = this;
			updateActivityRequest.execute();

		}
	}

	@Override
	public void processUpdateFinish() {
		// Last step of the chain: confirms the save and opens the dashboard.
		Toast.makeText(this, getString(R.string.updateActivityMessage), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);

	}

	public void createActivityPhoto(Long activityId, Bitmap bitmap) throws IOException {

		final View progressBar = findViewById(R.id.activityProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		// ImageTools.convertBitmapToString turns the bitmap into the file sent as an image/jpeg
		// part.
		TypedFile photoTypedFile = new TypedFile("image/jpeg", ImageTools.convertBitmapToString(this, bitmap));
		ApiService apiService = getApp().getApiService();
		apiService.createActivityPhoto(getCurrentAccount().getAuthorizationToken(), activityId, photoTypedFile,
				new MyCallback<ApiResponse>() {

					@Override
					public void success(ApiResponse apiResponse, Response response) {

						// On success the chain moves on to the waypoints and the update.
						processCreateActivityPhotoFinish();
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void failure(RetrofitError error) {
						Log.w("Create pet photo fail ", error.getMessage());
						// On failure the error is logged and the spinner hidden, with a size toast
						// only for HTTP 413. processCreateActivityPhotoFinish is not called on
						// this path, so no waypoints or update follow.
						if (error.getResponse() != null && error.getResponse().getStatus() == 413) {
							Toast.makeText(SummaryPhysicalActivityActivity.this,
									getString(R.string.photoIsTooLarge), Toast.LENGTH_SHORT).show();
						}
						progressBar.setVisibility(View.GONE);
					}
				});
	}

}
