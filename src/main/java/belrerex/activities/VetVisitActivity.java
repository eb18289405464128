/*
 * Records a health-type activity of the type passed in the intent, with a public description, a
 * private vet note, an optional photo and a picked list of friends. Done sends a
 * CreateActivityRequest. Its processFinish callback gets the new activity id and, when a photo is
 * set, sends a CreateActivityPhotoRequest whose callback shows a toast and opens the dashboard;
 * with no photo, processFinish does that itself. Gallery or camera photos come through
 * ImageChooserManager. onActivityResult also receives the friend picker result and Facebook
 * session results. Share buttons open a Facebook feed dialog once a session is open, or a Google+
 * post through Tools.
 */
package belrerex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import belrerex.items.SmallExpandableTextView;
import belrerex.models.Activity;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.CreateActivityPhotoRequest;
import belrerex.request.CreateActivityRequest;
import belrerex.tools.Tools;

public class VetVisitActivity extends BelreRexActivity implements CreateActivityRequest.AsyncCreateActivityResponse,CreateActivityPhotoRequest.AsyncLoginResponse {


    /**
     * Created in onCreate with its type; the Done handler fills in both descriptions before
     * handing it to the create request.
     */
    public Activity activity;
    /**
     * Read from the intent; used both to type the activity and to choose the feed dialog title in
     * publishFeedDialog.
     */
    ActivityType activityType;
    /**
     * Replaced each time the user picks a source. onActivityResult forwards chooser results only
     * while it is non-null.
     */
    private ImageChooserManager imageChooserManager;
    /**
     * The resized photo to upload, or null for none. processFinish reads it and then clears it.
     */
    Bitmap bitmap;
    Uri selectedImagePetUri;
    /**
     * Assigned only in publishFeedDialog; setEvents uses its own final local of the same name.
     */
    EditText descriptionEditText;
    /**
     * Empty until the friend picker returns; sent with each create request exactly as stored.
     */
    String friendIdList = "";

    private static final int PICK_IMAGE = 1;
    private static final int ACTION_REQUEST_CAMERA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vet_visit);


        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.health));

        TextView notSeenCountTextView = (TextView)findViewById(R.id.notSeenCountTextView);
        // Fills the unseen-notification count into this view.
        getNotificationNotSeenCount(notSeenCountTextView);
        ImageView imageView = (ImageView)findViewById(R.id.notificationButton);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VetVisitActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });

        // The handlers set here read activity only when clicked, which is after the assignment
        // below has run.
        setEvents();
        // The caller must pass an ActivityType under the key "ActivityType"; publishFeedDialog
        // switches on it.
        activityType = (ActivityType)getIntent().getSerializableExtra("ActivityType");

        activity = new Activity();
        activity.setActivityType(activityType);
    }

    /**
     * Takes a View, the shape an XML onClick handler needs, and acts as Back.
     */
    public void goBack(View v) {
        onBackPressed();
    }

    public void setEvents() {

        FrameLayout doneButton = (FrameLayout) findViewById(R.id.doneButton);
        // Declared final so the Done and Google+ handlers can read it. It shadows the field of the
        // same name.
        final EditText descriptionEditText = (EditText)findViewById(R.id.descriptionEditText);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vet note goes to the private description, and the main text to the public
                // one.
                EditText vetDescriptionEditText = (EditText)findViewById(R.id.vetDescriptionEditText);
                activity.setDescription(descriptionEditText.getText().toString());
                activity.setPrivateDescription(vetDescriptionEditText.getText().toString());

                CreateActivityRequest createActivityRequest = new CreateActivityRequest();
                createActivityRequest.account = getCurrentAccount();
                createActivityRequest.friendIdList = friendIdList;

                createActivityRequest.activity = activity;
                createActivityRequest.context = VetVisitActivity.this;
                // The relative layout is passed as the progress view, found as a plain View.
                createActivityRequest.progressBar = VetVisitActivity.this.findViewById(R.id.activityProgressBarRL);
                createActivityRequest.url = getString(R.string.api_url);
                createActivityRequest.delegate = VetVisitActivity.this;
                createActivityRequest.execute("");

            }
        });

        // Shared by both chooser modes. onImageChosen is not assumed to run on the UI thread, so
        // the view work is posted with runOnUiThread.
        ImageChooserListener imageChooserListener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                VetVisitActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the original file into a bitmap, then keeps only the output of
                        // Tools.resizeBitmap. That smaller bitmap is what processFinish uploads.
                        VetVisitActivity.this.bitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();
                        VetVisitActivity.this.bitmap = Tools.resizeBitmap(VetVisitActivity.this.bitmap);
                        ImageView imagePickerView = (ImageView) findViewById(R.id.imagePickerView);
                        imagePickerView.setImageBitmap(VetVisitActivity.this.bitmap);
                    }
                });
            }

            @Override
            public void onError(final String s) {

            }
        };

        ImageView cameraButton = (ImageView) findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VetVisitActivity.this);
                builder.setTitle(getString(R.string.chooseImageSource));
                // Item 0 is gallery and item 1 is camera, matching the switch cases below.
                builder.setItems(new CharSequence[]
                                {getString(R.string.gallery), getString(R.string.camera)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0:
                                        // choose() starts an external picker. Its result returns
                                        // through onActivityResult, which submits it to this
                                        // manager, which then calls imageChooserListener.
                                        VetVisitActivity.this.imageChooserManager = new ImageChooserManager(VetVisitActivity.this, ChooserType.REQUEST_PICK_PICTURE);
                                        VetVisitActivity.this.imageChooserManager.setImageChooserListener(imageChooserListener);
                                        try {
                                            VetVisitActivity.this.imageChooserManager.choose();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 1:
                                        VetVisitActivity.this.imageChooserManager = new ImageChooserManager(VetVisitActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);
                                        VetVisitActivity.this.imageChooserManager.setImageChooserListener(imageChooserListener);
                                        try {
                                            VetVisitActivity.this.imageChooserManager.choose();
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
            public void onClick(View v) {

                // Passing true allows the login UI. The callback can fire on each state change,
                // and the feed dialog opens only once the session is open.
                Session.openActiveSession(VetVisitActivity.this, true, new Session.StatusCallback() {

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
            public void onClick(View v) {
                // The Google+ post carries only the public description text.
                Tools.createGooglePlusPost(VetVisitActivity.this, descriptionEditText.getText().toString());
            }
        });

        ImageView friendPickerImageView = (ImageView) findViewById(R.id.friendPickerImageView);
        friendPickerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VetVisitActivity.this, FriendPickerActivity.class);
                // Request code 2 is what onActivityResult matches to read the picked friends.
                startActivityForResult(intent, 2);
            }
        });

        final ImageView imagePickerView = (ImageView) findViewById(R.id.imagePickerView);
        // A long press offers to remove the photo. Clearing bitmap makes processFinish skip the
        // photo upload. Returning false leaves the long click unconsumed.
        imagePickerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VetVisitActivity.this);
                builder.setItems(new CharSequence[]
                        {getString(R.string.removePhoto), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                imagePickerView.setImageBitmap(null);
                                VetVisitActivity.this.bitmap = null;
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ImageView view = (ImageView) findViewById(R.id.imagePickerView);

        try {
            // Every result goes to the Facebook session first. Any exception, such as when there
            // is no active session, is caught so the chooser and friend handling below still run.
            Session.getActiveSession().onActivityResult(this, requestCode,
                    resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // A screen built again while the picker was open has no manager, and its result is dropped.
        if (resultCode == RESULT_OK && imageChooserManager != null) {
            // Only the two chooser request codes are forwarded; the manager then decodes the image
            // and calls the listener.
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)
                imageChooserManager.submit(requestCode, data);
        }

        // The friend picker returns two extras. The ids are kept for the next create request, and
        // the names are shown only when non-empty; an empty list leaves the text view as it was.
        if (requestCode == 2) {
            if (data != null) {
                friendIdList = data.getStringExtra("friendIdList");
                Log.i("friendIdList", friendIdList);
                String friendNamesList = data.getStringExtra("friendNamesList");
                if (!friendNamesList.equals("")) {
                    SmallExpandableTextView friendListTextView = (SmallExpandableTextView) this.findViewById(R.id.friendListTextView);
                    friendListTextView.setText(getString(R.string.pickedUsers) + " " + friendNamesList);
                    friendListTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void processFinish(String result) {
        if (this.bitmap != null) {
            CreateActivityPhotoRequest createActivityPhotoRequest
                    = new CreateActivityPhotoRequest();
            createActivityPhotoRequest.account = getCurrentAccount();
            createActivityPhotoRequest.activityId = result;
            createActivityPhotoRequest.bitmap = this.bitmap;
            createActivityPhotoRequest.progressBar = (ProgressBar) findViewById(R.id.activityProgressBar);
            createActivityPhotoRequest.url = getString(R.string.api_url);
            createActivityPhotoRequest.context = this;
            createActivityPhotoRequest.delegate = this;
            createActivityPhotoRequest.execute();
        } else {
            Toast.makeText(this, getString(R.string.updateActivityMessage), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, DashboardActivity.class);
            this.startActivity(intent);
        }
        // Cleared in both branches. The photo request already holds its own reference to the
        // bitmap.
        this.bitmap = null;
    }

    @Override
    public void processCreateActivityPhotoFinish() {
        Toast.makeText(this, getString(R.string.createFunActivitySucces), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, DashboardActivity.class);
        this.startActivity(intent);
    }


    /**
     * Builds the Facebook feed dialog parameters from the activity type, the current pet and the
     * account name, then shows the dialog on the active session. Types not listed fall to the
     * default and use the app name as the title.
     */
    private void publishFeedDialog() {
        Bundle params = new Bundle();

        String activityTypeString = "";
        switch (activityType)
        {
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

        descriptionEditText = (EditText)findViewById(R.id.descriptionEditText);
        params.putString("name", activityTypeString);
        // Joins the current pet's name, the localized "and" string, and the account's first and
        // last names, each separated by a space.
        params.putString("description", getCurrentAccount().getCurrentPet().getName()+" "+getString(R.string.and)+" "+getCurrentAccount().getFirstName()+" "+getCurrentAccount().getLastName());
        params.putString("message", descriptionEditText.getText().toString());
        // The link and picture are fixed values, not taken from the activity or its photo.
        params.putString("link", "http://app-homepage.example/");
        params.putString("picture", "https://images.example/photo.jpg");

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // A success toast appears only when a post_id comes back. Closing the
                        // dialog or any other error shows nothing.
                        if (error == null) {
                            // When the story is posted, show a confirmation
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Toast.makeText(VetVisitActivity.this,
                                        getString(R.string.addedFacebookPostSuccess),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                        }
                    }

                })
                .build();
        feedDialog.show();
    }
}
