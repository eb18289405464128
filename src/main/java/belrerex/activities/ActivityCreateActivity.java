/*
 * Lets the user write a new pet activity of the type named in the launching intent, optionally
 * with a photo, tagged friends and a social post. The intent's ActivityType picks the title,
 * question and hint texts and is stored on a fresh Activity model. Pressing done copies the
 * description into that model and runs CreateActivityRequest with this screen as its delegate. Its
 * processFinish callback then either uploads the held bitmap with the new id through ApiService or
 * goes straight to the dashboard. The bitmap field is shared state: the image chooser fills it, a
 * long press clears it, and whether it is set decides if an upload happens.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.IOException;

import belrerex.items.SmallExpandableTextView;
import belrerex.models.Activity;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.CreateActivityPhotoRequest;
import belrerex.request.CreateActivityRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;
import belrerex.tools.Tools;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Serves as the delegate for both the create request and the photo request; their results arrive
 * through processFinish and processCreateActivityPhotoFinish.
 */
public class ActivityCreateActivity extends BelreRexActivity implements CreateActivityRequest.AsyncCreateActivityResponse, CreateActivityPhotoRequest.AsyncLoginResponse {
    private static final int PICK_IMAGE = 1;
    private static final int ACTION_REQUEST_CAMERA = 3;
    /**
     * Replaced each time a source is picked in the dialog; onActivityResult hands chooser results
     * to whichever instance was made last.
     */
    private ImageChooserManager imageChooserManager;
    private UiLifecycleHelper uiHelper;
    private Uri selectedImagePetUri;
    /**
     * Resized photo waiting for upload; null means no photo, and processFinish then skips the
     * upload.
     */
    private Bitmap bitmap;
    /**
     * Built in onCreate with its type taken from the intent; the done button fills in the
     * description just before sending.
     */
    public Activity activity;
    private EditText descriptionEditText;
    /**
     * Ids returned by the friend picker; stays empty until the picker returns data, and is sent
     * unchanged with the create request.
     */
    private String friendIdList = "";
    /**
     * Kept apart from the model for publishFeedDialog, which switches on it, so the intent has to
     * supply a non-null type.
     */
    private ActivityType activityType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_fun);

        // The helper is built without a status callback and has to get onCreate here before
        // Facebook dialog results reach it in onActivityResult.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        // setEvents looks up views in the layout, so it has to run after setContentView.
        setEvents();
        RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask();
        retrieveFeedTask.execute();

        TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessagesTextView);
        setMessageButtonEvent();

        TextView notSeenCountTextView = (TextView) findViewById(R.id.notSeenCountTextView);
        getNotificationNotSeenCount(notSeenCountTextView);

        final ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityCreateActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });

        ScrollView scrollableContent = (ScrollView) findViewById(R.id.scrollableContent);
        // Touching the scroll area hides the keyboard; returning false leaves the touch to the
        // scroll view, so scrolling still works.
        scrollableContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(scrollableContent.getWindowToken(), 0);

                return false;
            }
        });

        // Same keyboard hiding for touches on the outer layout outside the scroll area.
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(relativeLayout.getWindowToken(), 0);

                return false;
            }
        });

        // The launching screen puts the type under the key ActivityType; the texts below and the
        // feed post both depend on it.
        activityType = (ActivityType) getIntent().getSerializableExtra("ActivityType");
        activity = new Activity();
        activity.setActivityType(activityType);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        TextView questionTextView = (TextView) findViewById(R.id.questionTextView);
        EditText descriptionEditText = (EditText) findViewById(R.id.vetDescriptionEditText);

        // Only the fun, teaching and three health types change these texts; any other type keeps
        // the texts set in the layout.
        if (activity.getActivityType() == ActivityType.FUN_AIR || activity.getActivityType() == ActivityType.FUN_HOME) {
            titleTextView.setText(getString(R.string.fun));
            questionTextView.setText(getString(R.string.howToHaveFunWithYourDog));
            descriptionEditText.setHint(getString(R.string.createFunHint));
        }

        if (activity.getActivityType() == ActivityType.TEACHING_AIR || activity.getActivityType() == ActivityType.TEACHING_HOME) {
            titleTextView.setText(getString(R.string.education));
            questionTextView.setText(getString(R.string.whatYouHaveLearnedYourDog));
            descriptionEditText.setHint(getString(R.string.createEducationHint));
        }
        if(activity.getActivityType() == ActivityType.HEALTH_FOOD){
            titleTextView.setText(getString(R.string.health));
            questionTextView.setText(getString(R.string.whatAteYourDog));
            descriptionEditText.setHint(getString(R.string.createHearthHint));
        }
        if(activity.getActivityType() == ActivityType.HEALTH_WATER){
            titleTextView.setText(getString(R.string.health));
            questionTextView.setText(getString(R.string.whatDrankYourDog));
            descriptionEditText.setHint(getString(R.string.createHearthHint));
        }
        if(activity.getActivityType() == ActivityType.HEALTH_HYGIENE){
            titleTextView.setText(getString(R.string.health));
            questionTextView.setText(getString(R.string.HowToTakeCareOfHigieneYourDog));
            descriptionEditText.setHint(getString(R.string.createHearthHint));
        }

        ImageView friendPickerImageView = (ImageView) findViewById(R.id.friendPickerImageView);
        friendPickerImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityCreateActivity.this, FriendPickerActivity.class);
                // Request code 2 is matched in onActivityResult to read the picked friends.
                startActivityForResult(intent, 2);
            }
        });
    }

    public void goBack(View v) {
        super.onBackPressed();
    }

    /**
     * Wires the done, camera, photo removal and share buttons; each handler reads
     * descriptionEditText and bitmap when clicked, so the latest text and photo are used.
     */
    public void setEvents() {
        descriptionEditText = (EditText) findViewById(R.id.vetDescriptionEditText);
        FrameLayout doneButton = (FrameLayout) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The description is copied only at this point, so text typed before each click is
                // what gets sent.
                activity.setDescription(descriptionEditText.getText().toString());
                // The request gets all its inputs through fields and reports the new activity id
                // back through delegate to processFinish.
                CreateActivityRequest createActivityRequest = new CreateActivityRequest();
                createActivityRequest.account = getCurrentAccount();
                createActivityRequest.friendIdList = friendIdList;
                createActivityRequest.activity = activity;
                createActivityRequest.context = ActivityCreateActivity.this;
                createActivityRequest.progressBar = findViewById(R.id.activityProgressBarRL);
                createActivityRequest.url = getString(R.string.api_url);
                createActivityRequest.delegate = ActivityCreateActivity.this;
                createActivityRequest.execute("");
            }
        });
        ImageChooserListener imagePetChooserListener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                // Setting the ImageView has to happen on the UI thread, so decoding and display
                // are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the original file and passes it through Tools.resizeBitmap; the
                        // result is both shown and kept for the upload.
                        bitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();
                        bitmap = Tools.resizeBitmap(bitmap);
                        ImageView imagePickerView = (ImageView) findViewById(R.id.imagePickerView);
                        imagePickerView.setImageBitmap(bitmap);
                    }
                });
            }

            // Chooser errors are ignored, so any earlier photo stays in place.
            @Override
            public void onError(String s) {

            }
        };
        ImageView cameraButton = (ImageView) findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCreateActivity.this);
                builder.setTitle(getString(R.string.chooseImageSource));
                // Index 0 is the gallery and 1 the camera; the switch below depends on this order.
                builder.setItems(new CharSequence[]{getString(R.string.gallery), getString(R.string.camera)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // A new manager is made for each choice, so the later result is
                                // read for the chosen source type.
                                imageChooserManager = new ImageChooserManager(ActivityCreateActivity.this, ChooserType.REQUEST_PICK_PICTURE);
                                imageChooserManager.setImageChooserListener(imagePetChooserListener);
                                try {
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                imageChooserManager = new ImageChooserManager(ActivityCreateActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);
                                imageChooserManager.setImageChooserListener(imagePetChooserListener);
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
        final ImageView imagePickerView = (ImageView) findViewById(R.id.imagePickerView);
        imagePickerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCreateActivity.this);
                builder.setItems(new CharSequence[]{getString(R.string.removePhoto), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Clearing both the view and the field makes processFinish skip
                                // the photo upload.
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
        ImageView fbSharePostButton = (ImageView) findViewById(R.id.fbSharePostButton);
        fbSharePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true lets the session show its login screen. The callback can run on
                // each state change, and every call that finds the session open opens the feed
                // dialog.
                Session.openActiveSession(ActivityCreateActivity.this, true, new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {

                            Log.i("sessionToken", "opened");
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
                // Shares the current text of the description field, whether or not the activity
                // has been saved.
                Tools.createGooglePlusPost(ActivityCreateActivity.this, descriptionEditText.getText().toString());
            }
        });

    }

    /**
     * Each result goes in turn to the Facebook session, the image chooser, the friend picker
     * handling and the lifecycle helper; each part filters by request code or by its own state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final ImageView view = (ImageView) findViewById(R.id.imagePickerView);
        try {
            // The catch keeps a failure here, such as no active session yet, from stopping the
            // handlers below.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only successful results for the two chooser codes are forwarded; imageChooserManager is
        // set by the source dialog, and a screen built again while the picker was open drops it.
        if (resultCode == RESULT_OK && (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) && imageChooserManager != null) {
            imageChooserManager.submit(requestCode, data);
        }
        // Result of the friend picker started with request code 2; data is null when the picker
        // returned without an intent.
        if (requestCode == 2 && data != null) {
            friendIdList = data.getStringExtra("friendIdList");
            Log.i("friendIdList", friendIdList);
            String friendNamesList = data.getStringExtra("friendNamesList");
            // An empty names string leaves the label hidden, but friendIdList has already been
            // replaced.
            if (!friendNamesList.equals("")) {
                SmallExpandableTextView friendListTextView = (SmallExpandableTextView) findViewById(R.id.friendListTextView);
                friendListTextView.setText(getString(R.string.pickedUsers) + " " + friendNamesList);
                friendListTextView.setVisibility(View.VISIBLE);
            }
        }
        // Lets the helper finish any pending Facebook dialog call; success and errors are only
        // logged.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

    /**
     * Called by CreateActivityRequest with the new id as a string. If a photo is held, the
     * upload's own callback moves on to the dashboard; without one, this method does so.
     */
    @Override
    public void processFinish(String activityId) {
        if (bitmap != null) {
            try {
                createActivityPhoto(Long.valueOf(activityId), bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                // If preparing the photo fails, the progress overlay is hidden and the flow still
                // ends as a success without the photo, through processCreateActivityPhotoFinish.
                findViewById(R.id.activityProgressBarRL).setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.photoCanNotBePrepared), Toast.LENGTH_SHORT).show();
                processCreateActivityPhotoFinish();
            }
        } else {
            Toast.makeText(this, getString(R.string.updateActivityMessage), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shows the success toast and opens the dashboard; in this screen it is reached when the photo
     * could not be prepared.
     */
    @Override
    public void processCreateActivityPhotoFinish() {
        Toast.makeText(this, getString(R.string.createFunActivitySucces), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a feed post from a label for the activity type, the pet and owner names and the
     * current description, then shows it in the Facebook web dialog for the active session. It
     * needs an open session and a current account with a current pet.
     */
    private void publishFeedDialog() {
        Bundle params = new Bundle();
        String activityTypeString = "";
        // Maps each type to a label string; any type not listed falls back to the app name.
        switch (activityType) {
            case WALKING:
                activityTypeString = getString(R.string.walk);
                break;
            case RUNNING:
                activityTypeString = getString(R.string.running);
                break;
            case CYCLING:
                activityTypeString = getString(R.string.cycling);
                break;
            case FUN_AIR:
                activityTypeString = getString(R.string.funOutdoor);
                break;
            case FUN_HOME:
                activityTypeString = getString(R.string.funInHome);
                break;
            case TEACHING_AIR:
                activityTypeString = getString(R.string.educationOutdoor);
                break;
            case TEACHING_HOME:
                activityTypeString = getString(R.string.educationInHome);
                break;
            case HEALTH_DOCTOR:
                activityTypeString = getString(R.string.vetVisit);
                break;
            case HEALTH_FOOD:
                activityTypeString = getString(R.string.easting);
                break;
            case HEALTH_WATER:
                activityTypeString = getString(R.string.drinking);
                break;
            case HEALTH_HYGIENE:
                activityTypeString = getString(R.string.walk);
                break;
            default:
                activityTypeString = getString(R.string.app_name);
                break;
        }
        params.putString("name", activityTypeString);
        // Joins the pet name, the and string, the first name and the last name with single spaces.
        params.putString("description", getCurrentAccount().getCurrentPet().getName() + " " + getString(R.string.and) + " " + getCurrentAccount().getFirstName() + " " + getCurrentAccount().getLastName());
        params.putString("message", descriptionEditText.getText().toString());
        params.putString("link", "http://app.example/");
        params.putString("picture", "https://images.example/photo.jpg");

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // A success toast appears only when the result carries a post id;
                        // cancellation and other errors show nothing.
                        if (error == null) {
                            // When the story is posted, show a success message.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Toast.makeText(ActivityCreateActivity.this,
                                        getString(R.string.addedFacebookPostSuccess),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User cancelled the dialog
                        }
                    }

                })
                .build();
        feedDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the overlay, turns the bitmap into a file through ImageTools and uploads it as
     * image/jpeg with the account's token. Retrofit returns before the upload ends. Success opens
     * the dashboard; failure hides the overlay and leaves the user on this screen.
     */
    public void createActivityPhoto(Long activityId, Bitmap bitmap) throws IOException {
        final View progressBar = findViewById(R.id.activityProgressBarRL);
        progressBar.setVisibility(View.VISIBLE);
        // A conversion failure throws IOException before any request is made; processFinish
        // handles it.
        TypedFile photoTypedFile = new TypedFile("image/jpeg", ImageTools.convertBitmapToString(this, bitmap));
        ApiService apiService = getApp().getApiService();
        apiService.createActivityPhoto(getCurrentAccount().getAuthorizationToken(), activityId, photoTypedFile, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {

                Toast.makeText(ActivityCreateActivity.this, getString(R.string.createFunActivitySucces), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(ActivityCreateActivity.this, DashboardActivity.class);
                startActivity(intent);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Create pet photo fail ", error.getMessage());
                // 413 is the HTTP status for a request body that is too large, so only that case
                // gets a size message; other failures just hide the overlay.
                if (error.getResponse() != null && error.getResponse().getStatus() == 413) {
                    Toast.makeText(ActivityCreateActivity.this, getString(R.string.photoIsTooLarge), Toast.LENGTH_SHORT).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
