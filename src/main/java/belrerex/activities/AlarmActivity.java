/*
 * Builds and submits an activity of the type passed in the launching intent, with a typed or
 * preset description, optional friends, an optional picked photo and, when the location toggle is
 * on, the device's last known position. Submission is a chain of async requests that call back
 * here: create the activity, upload the photo if one was decoded, add a waypoint and update the
 * activity when the toggle is on, then toast and open the dashboard. The activity, bitmap,
 * friendIdList and isPoi fields carry state between click handlers, onActivityResult and these
 * callbacks.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import belrerex.models.Activity;
import belrerex.pojos.Account;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.CreateActivityPhotoRequest;
import belrerex.request.CreateActivityRequest;
import belrerex.request.CreateWaypointRequest;
import belrerex.request.UpdateActivityRequest;
import belrerex.tools.Tools;

/**
 * Implements the four request callback interfaces so each request can return its result here
 * through delegate = this, which is what chains the submission steps together.
 */
public class AlarmActivity extends BelreRexActivity implements
		CreateActivityRequest.AsyncCreateActivityResponse,
		CreateWaypointRequest.AsyncCreateWaypointResponse,
		UpdateActivityRequest.AsyncUpdateActivityResponse,
		CreateActivityPhotoRequest.AsyncLoginResponse {

	/**
	 * Filled from the friend picker result (request code 2); stays empty when no friends were
	 * picked, and is sent as it is with every create request.
	 */
	private String friendIdList = "";
	/**
	 * Request code for the image chooser; the friend picker uses the literal 2, so
	 * onActivityResult can tell the two results apart.
	 */
	private static final int PICK_IMAGE = 1;
	/**
	 * Assigned only in publishFeedDialog; setEvents declares its own local of the same name, so
	 * the other handlers never read this field.
	 */
	private EditText descriptionEditText;

	private Account account;
	private ActivityType activityType;

	/**
	 * Single instance built in onCreate, given a description by each submit handler and an id by
	 * processFinish; the waypoint and update requests read it afterwards.
	 */
	public Activity activity;

	private Uri selectedImagePetUri;
	/**
	 * Decoded photo from the image chooser; a non-null value is what makes processFinish upload a
	 * photo before the location step.
	 */
	private Bitmap bitmap;
	/**
	 * Starts true to match the checked drawable; decides both whether submitting first needs the
	 * location providers enabled and whether a waypoint is created after the activity.
	 */
	private boolean isPoi = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		account = getCurrentAccount();
		// The type is stored on the activity and later chooses the feed dialog title.
		activityType = (ActivityType) getIntent().getSerializableExtra("ActivityType");
		activity = new Activity();
		activity.setActivityType(activityType);

		// Must run after setContentView because every listener is attached to a view looked up in
		// the inflated layout.
		setEvents();

		getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));

        ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });
	}

	public void goBack(View v) {
		super.onBackPressed();
	}

	public void setEvents() {

		ImageView friendPickerImageView = (ImageView) findViewById(R.id.friendPickerImageView);
		friendPickerImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AlarmActivity.this, FriendPickerActivity.class);
				startActivityForResult(intent, 2);
			}
		});

	    // Final local so the anonymous listeners can read it; it shadows the field of the same
	    // name.
	    final EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);

		FrameLayout doneButton = (FrameLayout) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is read at click time, so edits made after a refused GPS check are
				// picked up on the next tap.
				activity.setDescription(descriptionEditText.getText().toString());
				// With the location toggle on, submission is refused until the providers are
				// enabled and the dialog offers the settings instead; with it off, the request is
				// sent without any check.
				if (isPoi) {
					boolean isGpsStatus = isGpsEnabled();
					if (isGpsStatus == true) {
						// The request gets this activity as delegate, so on success processFinish
						// runs with the new id.
						CreateActivityRequest createActivityRequest = new CreateActivityRequest();
						createActivityRequest.account = account;
						createActivityRequest.friendIdList = friendIdList;
						createActivityRequest.activity = activity;
						createActivityRequest.context = AlarmActivity.this;
						createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
						createActivityRequest.url = getString(R.string.api_url);
						createActivityRequest.delegate = AlarmActivity.this;
						createActivityRequest.execute("");
					} else {
						showDialog();
					}

				} else {
					CreateActivityRequest createActivityRequest = new CreateActivityRequest();
					createActivityRequest.account = account;
					createActivityRequest.friendIdList = friendIdList;
					createActivityRequest.activity = activity;
					createActivityRequest.context = AlarmActivity.this;
					createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
					createActivityRequest.url = getString(R.string.api_url);
					createActivityRequest.delegate = AlarmActivity.this;
					createActivityRequest.execute("");
				}
			}
		});

		FrameLayout defaultButton1 = (FrameLayout) findViewById(R.id.defaultButton1);
		defaultButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same submit path as the done button, but the description is a fixed preset
				// string instead of the typed text.
				activity.setDescription(getString(R.string.alarmDefaultText));
				if (isPoi) {
					boolean isGpsStatus = isGpsEnabled();
					if (isGpsStatus == true) {
						CreateActivityRequest createActivityRequest = new CreateActivityRequest();
						createActivityRequest.account = account;
						createActivityRequest.friendIdList = friendIdList;
						createActivityRequest.activity = activity;
						createActivityRequest.context = AlarmActivity.this;
						createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
						createActivityRequest.url = getString(R.string.api_url);
						createActivityRequest.delegate = AlarmActivity.this;
						createActivityRequest.execute("");
					} else {
						showDialog();
					}

				} else {
					CreateActivityRequest createActivityRequest = new CreateActivityRequest();
					createActivityRequest.account = account;
					createActivityRequest.friendIdList = friendIdList;
					createActivityRequest.activity = activity;
					createActivityRequest.context = AlarmActivity.this;
					createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
					createActivityRequest.url = getString(R.string.api_url);
					createActivityRequest.delegate = AlarmActivity.this;
					createActivityRequest.execute("");
				}
			}
		});

		ImageView cameraButton = (ImageView) findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chosen image comes back in onActivityResult under PICK_IMAGE.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.selectPicture)), PICK_IMAGE);
			}
		});

		ImageView fbSharePostButton = (ImageView) findViewById(R.id.fbSharePostButton);
		fbSharePostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens or reuses a session and allows a login UI; the feed dialog is shown only
				// once the callback sees an opened session, and any other state does nothing.
				Session.openActiveSession(AlarmActivity.this, true, new Session.StatusCallback() {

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
				// Shares the typed text at click time, independently of the activity being
				// created.
				Tools.createGooglePlusPost(AlarmActivity.this, descriptionEditText.getText().toString());
			}
		});

		FrameLayout defaultButton2 = (FrameLayout) findViewById(R.id.defaultButton2);
		defaultButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Second preset description; otherwise the same path as defaultButton1.
				activity.setDescription(getString(R.string.alarmDefaultText2));
				if (isPoi) {
					boolean isGpsStatus = isGpsEnabled();
					if (isGpsStatus == true) {
						CreateActivityRequest createActivityRequest = new CreateActivityRequest();
						createActivityRequest.account = account;
						createActivityRequest.friendIdList = friendIdList;
						createActivityRequest.activity = activity;
						createActivityRequest.context = AlarmActivity.this;
						createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
						createActivityRequest.url = getString(R.string.api_url);
						createActivityRequest.delegate = AlarmActivity.this;
						createActivityRequest.execute("");
					} else {
						showDialog();
					}

				} else {
					CreateActivityRequest createActivityRequest = new CreateActivityRequest();
					createActivityRequest.account = account;
					createActivityRequest.friendIdList = friendIdList;
					createActivityRequest.activity = activity;
					createActivityRequest.context = AlarmActivity.this;
					createActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
					createActivityRequest.url = getString(R.string.api_url);
					createActivityRequest.delegate = AlarmActivity.this;
					createActivityRequest.execute("");
				}
			}
		});

		final ImageView isPoiCheckBox = (ImageView) findViewById(R.id.isPoiCheckBox);
		isPoiCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag and the drawable change together, so the icon always matches isPoi.
				if (isPoi == true) {
					isPoi = false;
					isPoiCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.red_uncheck));
				} else {
					isPoi = true;
					isPoiCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Forwards every result to the active session first so a login started from the share
			// button can finish; the try keeps a failure there from skipping the friend and photo
			// handling below.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Request code 2 is the friend picker; a null intent, as from a cancelled pick, keeps the
		// previous list.
		if (requestCode == 2 && data != null) {
			friendIdList = data.getStringExtra("friendIdList");
			Log.i("friendIdList", friendIdList);
		}

		// A null intent keeps the previous uri and bitmap.
		if (requestCode == PICK_IMAGE && data != null) {
			selectedImagePetUri = data.getData();
			try {
				// If decoding or Tools.changeOrientation throws, bitmap keeps its previous value.
				// A null bitmap means no photo upload later.
				bitmap = Tools.decodeUri(selectedImagePetUri, this);
				bitmap = Tools.changeOrientation(bitmap, selectedImagePetUri, this);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void processFinish(String activityId) {
		activity.setId(activityId);
		if (bitmap != null) {
			CreateActivityPhotoRequest createActivityPhotoRequest = new CreateActivityPhotoRequest();
			createActivityPhotoRequest.account = account;
			createActivityPhotoRequest.activityId = activityId;
			createActivityPhotoRequest.bitmap = bitmap;
			createActivityPhotoRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
			createActivityPhotoRequest.url = getString(R.string.api_url);
			createActivityPhotoRequest.context = this;
			createActivityPhotoRequest.delegate = this;
			createActivityPhotoRequest.execute();
		} else {
            if(isPoi) {
                LocationManager   locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Each provider's last known fix is checked in list order and a later non-null fix
                // overwrites an earlier one. For providers [passive, gps, network] where gps and
                // network both have fixes, the network fix is used.
                List<String> providers = locationManager.getAllProviders();
                Location loc = null;
                for (int i=0;i<providers.size();i++) {
                    if(locationManager.getLastKnownLocation(providers.get(i))!=null) {
                        loc = locationManager.getLastKnownLocation(providers.get(i));
                    }

                }

                // Without any fix no waypoint request is sent, so neither the update nor the
                // dashboard step follows.
                if (loc != null) {
                    CreateWaypointRequest createWaypointRequest = new CreateWaypointRequest();
                    createWaypointRequest.url = getString(R.string.api_url);
                    createWaypointRequest.delegate = this;
                    createWaypointRequest.account = account;
                    createWaypointRequest.context = this;
                    createWaypointRequest.activityId = activity.getId();
                    createWaypointRequest.latitude = Double.toString(loc.getLatitude());
                    createWaypointRequest.longitude = Double.toString(loc.getLongitude());
                    createWaypointRequest.execute();
                }

		} else {
            // With the toggle off, the chain ends here without waypoint or update requests.
            Toast.makeText(this, getString(R.string.createAlarmSucces), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
		}
	}

	@Override
	public void processCreateWaypointFinish(String distance) {
		UpdateActivityRequest updateActivityRequest = new UpdateActivityRequest();
		updateActivityRequest.url = getString(R.string.api_url);
		updateActivityRequest.activity = activity;
		updateActivityRequest.delegate = this;
		updateActivityRequest.context = this;
		updateActivityRequest.account = account;
		updateActivityRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
		updateActivityRequest.execute();
	}

	@Override
	public void processUpdateFinish() {
		Toast.makeText(this, getString(R.string.createAlarmSucces), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
	}

	/**
	 * True only when both the GPS and the network providers are enabled; either one being off
	 * counts as disabled.
	 */
	private boolean isGpsEnabled() {
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER) && service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (enabled) {
			return true;
		}
		return false;
	}

	/**
	 * Not cancelable by back or an outside touch, so the user must choose: yes opens the location
	 * settings screen and leaves the request unsent, no just closes the dialog.
	 */
	private void showDialog()  {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getString(R.string.onGPSStatusMessage))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Builds the feed parameters from the activity type, the account's name and first pet, and the
	 * text field, then shows the web feed dialog on the active session.
	 */
	private void publishFeedDialog() {
		Bundle params = new Bundle();
		String activityTypeString = "";
		// Only ALARM gets its own title; every other type falls back to the app name.
		switch (activityType) {
			case ALARM:
				activityTypeString = getString(R.string.alarm);
				break;
			default:
				activityTypeString = getString(R.string.app_name);
				break;
		}
		descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
		params.putString("name", activityTypeString);
		// Reads the first pet of the current account, so an empty pet list throws
		// IndexOutOfBoundsException here.
		params.putString("description", "Zarejestruj się w aplikacji i pomóż nam : " + getCurrentAccount().getPetList().get(0).getName() + " " + getString(R.string.and) + " " + account.getFirstName() + " " + account.getLastName());
		params.putString("message", descriptionEditText.getText().toString());
		params.putString("link", "http://belrerex.example/");
		params.putString("picture", "https://lh4.googleusercontent.com/-Cd2eCfECuDo/AAAAAAAAAAI/AAAAAAAAAB0/9X4wO56xaCM/photo.jpg");

		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(AlarmActivity.this,
						Session.getActiveSession(),
						params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
										   FacebookException error) {
						// A post_id in the result marks a completed post; completion without one
						// and cancellation both pass silently.
						if (error == null) {
							// When the story is posted, show a success toast.
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(AlarmActivity.this,
										getString(R.string.addedFacebookPostSuccess),
										Toast.LENGTH_SHORT).show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
						}
					}

				}).build();
		feedDialog.show();
	}

	@Override
	public void processCreateActivityPhotoFinish() {
        if(isPoi) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            Location loc = null;
            for (int i=0;i<providers.size();i++) {
                if(locationManager.getLastKnownLocation(providers.get(i))!=null) {
                    loc = locationManager.getLastKnownLocation(providers.get(i));
                }

            }

            if (loc != null) {
                CreateWaypointRequest createWaypointRequest = new CreateWaypointRequest();
                createWaypointRequest.url = getString(R.string.api_url);
                createWaypointRequest.delegate = this;
                createWaypointRequest.account = account;
                createWaypointRequest.context = this;
                createWaypointRequest.activityId = activity.getId();
                createWaypointRequest.latitude = Double.toString(loc.getLatitude());
                createWaypointRequest.longitude = Double.toString(loc.getLongitude());
                createWaypointRequest.execute();
            }

        } else {
            Toast.makeText(this, getString(R.string.createAlarmSucces), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
    }
}
