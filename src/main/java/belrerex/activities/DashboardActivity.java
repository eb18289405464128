/*
 * Runs the main screen shown to a logged-in account: a paged, pull-to-refresh feed of friends'
 * posts, the account and pet profile photos, unread and unseen badges, a left drawer and category
 * buttons. getFriendEventList fetches one page at a time and turns each post's JSON entity into an
 * activity. It queues photo fetches that fill three id-keyed bitmap caches, which are shared with
 * the list adapter, and each arriving photo triggers a redraw. The fields eventList, page and the
 * caches are the state that the scroll, refresh, delete and fetch callbacks all read and change.
 * Tapping a profile photo starts a chain of steps: the chooser, then onActivityResult, then a
 * listener, then an upload, then a mark-as-profile request.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import belrerex.adapters.FriendsEventsForListViewAdapter;
import belrerex.enums.TuturialCategory;
import belrerex.forms.MarkPhotoAsProfileForm;
import belrerex.items.PullToRefreshListView;
import belrerex.pojos.Event;
import belrerex.pojos.FriendEvent;
import belrerex.pojos.Photo;
import belrerex.pojos.PhotoList;
import belrerex.pojos.Settings;
import belrerex.request.DeleteFriendEventRequest;
import belrerex.request.DeleteFriendEventsRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;
import belrerex.tools.Tools;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Acts as the delegate for both delete requests. The bulk delete uses this instance directly. The
 * single delete wraps processFinish in its own delegate so that it can find the row again.
 */
public class DashboardActivity extends BelreRexActivity implements DeleteFriendEventRequest.AsyncDeleteFrientEventResponse, DeleteFriendEventsRequest.AsyncDeleteFrientEventsResponse {
    private static final int PICTURE_DOG_ID = 1;
    private static final int PICTURE_USER_ID = 2;
    private static final int ACTION_REQUEST_CAMERA_USER_ID = 3;
    private static final int ACTION_REQUEST_CAMERA_PET_ID = 4;
    /**
     * Holds the pet photo view. It is looked up again in onResume and later in onCreate before its
     * click handler is attached.
     */
    RoundedImageView fotoPetImageView;
    RoundedImageView fotoAccountImageView;
    /**
     * Draws eventList and reads the three photo caches handed to it in onCreate.
     */
    FriendsEventsForListViewAdapter friendsEventsForListViewAdapter;
    /**
     * The adapter's backing list. It is changed in place and followed by notifyDataSetChanged, so
     * it must stay this same instance.
     */
    List<Event> eventList = new ArrayList<>();
    PullToRefreshListView eventViewList;
    /**
     * The chooser that launched the current picker. Each dialog choice replaces it, and
     * onActivityResult submits results to whichever one is current.
     */
    private ImageChooserManager imageChooserManager;
    /**
     * The application context, assigned in onCreate and used for the toasts in the delete and
     * photo callbacks.
     */
    Context context;
    /**
     * The 1-based feed page most recently requested. Refresh and bulk delete set it back to 1,
     * scrolling raises it, and a failed fetch lowers it again.
     */
    int page = 1;
    /**
     * Maps account id to profile bitmap. Both this map and the pet map are filled by the profile
     * fetch callbacks and read by the adapter through the same map object.
     */
    private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<>();
    private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<>();
    /**
     * Maps activity id to the scaled first photo of that activity. Entries are added only when the
     * activity has at least one photo.
     */
    private Map<Long, Bitmap> cacheActivityPhoto = new LinkedHashMap<>();
    private File photo;
    /**
     * The current account's settings, reloaded in onResume. The click handlers read this field at
     * click time, so they see the reloaded value.
     */
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Starts analytics tracking for this screen; it is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);

        setMessageButtonEvent();
        // Settings are stored per account. When none exist, defaults are saved at once so that
        // later reads, such as the one in onResume, find a row.
        settings = Settings.getCurrentSetting(getCurrentAccount().getAccountId());
        if (settings == null) {
            settings = new Settings();
            settings.setAccountId(getCurrentAccount().getAccountId());
            settings.save();
        }

        // Also started again in every onResume, which Android calls right after onCreate. On first
        // launch this task, the badge counts and the profile photos are therefore requested twice.
        RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask();
        retrieveFeedTask.execute();
        TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessagesTextView);

        this.context = getApplicationContext();

        // button visibility
        if (!settings.isPhysical()){
            // Hides the category buttons that settings turn off. This runs only here, so a change
            // made in SettingsActivity shows up only once the screen is created again.
            findViewById(R.id.physicalActivityButton).setVisibility(View.GONE);
        }
        if (!settings.isFun()){
            findViewById(R.id.funButton).setVisibility(View.GONE);
        }
        if (!settings.isEducation()){
            findViewById(R.id.educationButton).setVisibility(View.GONE);
        }
        if (!settings.isHealth()){
            findViewById(R.id.healthButton).setVisibility(View.GONE);
        }

        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));

        //load activityList and build adapter
        friendsEventsForListViewAdapter = new FriendsEventsForListViewAdapter(this, R.layout.friend_event_row_item, eventList);
        // Gives the adapter the very map objects this activity fills, so bitmaps added later by
        // the photo callbacks are visible to it after notifyDataSetChanged.
        friendsEventsForListViewAdapter.cacheAccountPhoto = cacheAccountPhoto;
        friendsEventsForListViewAdapter.cachePetPhoto = cachePetPhoto;
        friendsEventsForListViewAdapter.cacheActivityPhoto = cacheActivityPhoto;
        // The adapter gets the API service and the auth token as well.
        friendsEventsForListViewAdapter.apiService = getApp().getApiService();
        friendsEventsForListViewAdapter.authToken = getCurrentAccount().getAuthorizationToken();
        eventViewList = (PullToRefreshListView) findViewById(R.id.eventListView);
        eventViewList.setAdapter(friendsEventsForListViewAdapter);
        eventViewList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh asks for page 1 again. The success path clears eventList for
                // page 1, so the feed is replaced rather than extended.
                page = 1;
                DashboardActivity.this.getFriendEventList(page);
            }
        });

        TextView accountName = (TextView) findViewById(R.id.accountName);
        accountName.setText(getCurrentAccount().getFirstName() + " " + getCurrentAccount().getLastName());

        TextView petName = (TextView) findViewById(R.id.petName);
        // Assumes the account has a current pet. Its name and id are used directly here, in the
        // photo fetch below, in onResume and in the pet upload.
        petName.setText(getCurrentAccount().getCurrentPet().getName());

        fotoPetImageView = (RoundedImageView) findViewById(R.id.profileFotoDogImageView);
        // With a view passed in, the fetched bitmap is both cached and shown. Feed fetches pass
        // null and only cache it.
        getPetProfilePhoto(getCurrentAccount().getCurrentPet().getPetId(), fotoPetImageView);

        fotoAccountImageView = (RoundedImageView) findViewById(R.id.profilePhotoAccountImageView);
        getAccountProfilePhoto(getCurrentAccount().getAccountId(), fotoAccountImageView);

        // Final so that the click listener below can open the drawer from the left edge.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        setLeftMenuEvents();
        setBottomMenuEvents();

        // Requests the first page. The scroll listener below asks for the following pages.
        getFriendEventList(page);

        eventViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                Event event = (Event) parent.getItemAtPosition(position);
                // Opens the tapped post's activity by id. Request code 0 is not among the codes
                // onActivityResult acts on.
                Intent intent = new Intent(itemClicked.getContext(), ActivityActivity.class);
                intent.putExtra("activityId", event.getActivity().getId());
                startActivityForResult(intent, 0);
            }
        });

        // Loaded once and shared by every row's remove button, both on long press and when
        // scrolling.
        final Animation inFromRight = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        final Animation outToRight = AnimationUtils.loadAnimation(this, R.anim.out_to_right);

        eventViewList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                // Gets the row view on screen, or a newly built one if the row is off screen, so
                // that its remove button can be shown.
                View wantedView = getViewByPosition(position, eventViewList);
                // List positions count the refresh header as position 0, so the post sits at
                // position - 1. For example, a long press on position 3 acts on eventList[2].
                final Event event = eventList.get(position - 1);

                final FrameLayout dismissableButton = (FrameLayout) wantedView.findViewById(R.id.removeButton);
                // Set again on every long press, so the button always acts on the post and
                // position captured by the most recent press.
                dismissableButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);

                        // The positive choice hides only this post. The negative choice hides
                        // every post from the same poster.
                        builder.setMessage(getString(R.string.IDontWannaSee))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.thisPost), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The request's fields are set before execute; the
                                        // position it carries is not used by the delegate below.
                                        DeleteFriendEventRequest deleteFriendEventRequest = new DeleteFriendEventRequest();
                                        deleteFriendEventRequest.context = DashboardActivity.this;
                                        deleteFriendEventRequest.account = getCurrentAccount();
                                        deleteFriendEventRequest.position = position - 1;
                                        deleteFriendEventRequest.url = getString(R.string.api_url);
                                        deleteFriendEventRequest.friendEventId = String.valueOf(event.getId());
                                        // Replaces this activity as delegate so the index can be
                                        // looked up again when the request finishes, instead of
                                        // using the index captured at press time.
                                        deleteFriendEventRequest.delegate = new DeleteFriendEventRequest.AsyncDeleteFrientEventResponse() {
                                            @Override
                                            public void processFinish(int position) {
                                                // An earlier delete may have moved the row since, so it is found again by its post.
                                                if (eventList.contains(event)) DashboardActivity.this.processFinish(eventList.indexOf(event));
                                            }
                                        };
                                        deleteFriendEventRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
                                        deleteFriendEventRequest.execute();
                                    }
                                })
                                .setNegativeButton(getString(R.string.thisUserposts), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        DeleteFriendEventsRequest deleteFriendEventsRequest = new DeleteFriendEventsRequest();
                                        deleteFriendEventsRequest.context = DashboardActivity.this;
                                        deleteFriendEventsRequest.account = getCurrentAccount();
                                        deleteFriendEventsRequest.url = getString(R.string.api_url);
                                        // The bulk delete passes the raw list position.
                                        // processDeleteFriendEventsFinish ignores it and reloads
                                        // the whole feed.
                                        deleteFriendEventsRequest.position = position;
                                        deleteFriendEventsRequest.friendId = String.valueOf(event.getAccount().getId());
                                        // This activity receives the result directly in
                                        // processDeleteFriendEventsFinish.
                                        deleteFriendEventsRequest.delegate = DashboardActivity.this;
                                        deleteFriendEventsRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
                                        deleteFriendEventsRequest.execute();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                // A long press toggles the row's remove button, sliding it in or out with the
                // matching animation.
                if (dismissableButton.getVisibility() == View.GONE) {
                    dismissableButton.setVisibility(View.VISIBLE);
                    dismissableButton.startAnimation(inFromRight);
                } else {
                    dismissableButton.setVisibility(View.GONE);
                    dismissableButton.startAnimation(outToRight);
                }

                // Returning true consumes the long press, so the item click handler does not also
                // open the activity.
                return true;
            }
        });

        eventViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Each shown row's remove button is hidden; the header row has none.
                for (int i = 0; i < view.getChildCount(); i++) {
                    FrameLayout dismissableButton = (FrameLayout) view.getChildAt(i).findViewById(R.id.removeButton);
                    if (dismissableButton != null && dismissableButton.getVisibility() == View.VISIBLE) {
                        dismissableButton.startAnimation(outToRight);
                        dismissableButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging trigger: the next page is requested when the last visible row reaches
                // page * 10 - 2. On page 1 that is row 8, on page 2 row 18. Page moves the
                // threshold, so each page fires once.
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    page++;
                    getFriendEventList(page);
                }
            }
        });

        // Handles a chosen or captured pet photo. Work is posted with runOnUiThread so the view
        // update happens on the main thread whatever thread the chooser calls back on.
        final ImageChooserListener imagePetChooserListener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the chosen file from its original path and then resizes it with
                        // Tools before showing it.
                        Bitmap photoBitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();
                        photoBitmap = Tools.resizeBitmap(photoBitmap);
                        RoundedImageView fotoDogImageView = (RoundedImageView) findViewById(R.id.profileFotoDogImageView);
                        // Shows the new photo straight away, before the upload and the
                        // mark-as-profile step have finished.
                        fotoDogImageView.setImageBitmap(photoBitmap);
                        try {
                            // An IOException while preparing the upload file is logged and leaves
                            // the new photo shown but not uploaded.
                            createPetPhoto(photoBitmap);
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(final String reason) {
            }
        };

        fotoPetImageView = (RoundedImageView) findViewById(R.id.profileFotoDogImageView);
        if (fotoPetImageView.getDrawable() != getResources().getDrawable(R.drawable.foto_dog)) {
            // The dialog's index 0 is gallery and index 1 is camera, which matches the order of
            // the items array.
            fotoPetImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                    builder.setTitle(getString(R.string.chooseImageSource));
                    builder.setItems(new CharSequence[]
                                    {getString(R.string.gallery), getString(R.string.camera)},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // A new manager is made for each choice and stored in
                                            // the field so that onActivityResult passes the picker
                                            // result to it.
                                            imageChooserManager = new ImageChooserManager(DashboardActivity.this, ChooserType.REQUEST_PICK_PICTURE);
                                            imageChooserManager.setImageChooserListener(imagePetChooserListener);
                                            try {
                                                // If launching the picker throws, the exception is
                                                // logged and nothing else happens.
                                                imageChooserManager.choose();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            break;
                                        case 1:
                                            imageChooserManager = new ImageChooserManager(DashboardActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);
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
        }

        // Works like the pet listener but sends the photo through createAccountPhoto.
        final ImageChooserListener imageAccountChooserListener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap photoBitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();
                        photoBitmap = Tools.resizeBitmap(photoBitmap);
                        RoundedImageView profilePhotoAccountImageView = (RoundedImageView) findViewById(R.id.profilePhotoAccountImageView);
                        profilePhotoAccountImageView.setImageBitmap(photoBitmap);
                        try {
                            createAccountPhoto(photoBitmap);
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(final String reason) {
            }
        };

        fotoAccountImageView = (RoundedImageView) findViewById(R.id.profilePhotoAccountImageView);
        if (fotoAccountImageView.getDrawable() != getResources().getDrawable(R.drawable.foto_user)) {
            // Offers the same gallery (0) or camera (1) choice for the account photo.
            fotoAccountImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                    builder.setTitle(getString(R.string.chooseImageSource));
                    builder.setItems(new CharSequence[]
                                    {getString(R.string.gallery), getString(R.string.camera)},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            imageChooserManager = new ImageChooserManager(DashboardActivity.this, ChooserType.REQUEST_PICK_PICTURE);
                                            imageChooserManager.setImageChooserListener(imageAccountChooserListener);
                                            try {
                                                imageChooserManager.choose();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case 1:
                                            imageChooserManager = new ImageChooserManager(DashboardActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);
                                            imageChooserManager.setImageChooserListener(imageAccountChooserListener);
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
        }

    }

    /**
     * Wires the drawer entries. PetBook, Places, History and Friends first open their tutorial
     * while the settings flag for it is set.
     */
    public void setLeftMenuEvents() {
        TextView petName = (TextView) findViewById(R.id.petName);
        // Both the pet name and the account name open AccountActivity for the current account.
        petName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, AccountActivity.class);
                intent.putExtra("accountId", getCurrentAccount().getAccountId());
                startActivity(intent);
            }
        });

        TextView accountName = (TextView) findViewById(R.id.accountName);
        accountName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, AccountActivity.class);
                intent.putExtra("accountId", getCurrentAccount().getAccountId());
                startActivity(intent);
            }
        });

        LinearLayout petBookButton = (LinearLayout) findViewById(R.id.petBookButton);
        petBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set tutorial flag sends the user to TutorialActivity with the category as an
                // extra. The feature screen opens only once the flag is cleared.
                if (settings.isPetbookTuturial()) {
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.PETBOOK);
                    startActivity(intent);
                } else if (isGpsEnabled()) {
                    Intent intent = new Intent(DashboardActivity.this, PetBookActivity.class);
                    startActivity(intent);
                } else {
                    Tools.showDialog(DashboardActivity.this);
                }

            }
        });

        LinearLayout placesButton = (LinearLayout) findViewById(R.id.PlacesButton);
        placesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isPoiTuturial()){
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.POI);
                    startActivity(intent);
                } else if (isGpsEnabled()) {
                    Intent intent = new Intent(DashboardActivity.this, POIActivity.class);
                    startActivity(intent);
                } else {
                    Tools.showDialog(DashboardActivity.this);
                }
            }
        });

        LinearLayout historyButton = (LinearLayout) findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isHistoryTuturial()) {
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.HISTORY);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, HistoryActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout friendButton = (LinearLayout) findViewById(R.id.FriendButton);
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isFriendTuturial()){
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.FRIENDS);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, FriendListActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout settingsButton = (LinearLayout) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout infoButton = (LinearLayout) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout logoutButton = (LinearLayout) findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer before logging out. Going to the login screen happens only
                // when deleteToken succeeds.
                final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.LEFT);
                Thread.currentThread().interrupt();
                deleteToken();
            }
        });

        ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Wires the four category buttons, using the same choice between tutorial and feature screen
     * as the drawer. The buttons hidden in onCreate still get listeners.
     */
    public void setBottomMenuEvents() {
        LinearLayout physicalActivityButton = (LinearLayout) findViewById(R.id.physicalActivityButton);
        physicalActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isPhysicalTuturial()) {
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.PSYCHICAL);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, PhysicalActivityActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout funButton = (LinearLayout) findViewById(R.id.funButton);
        funButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isFunTuturial()){
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.FUN);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, FunActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout educationButton = (LinearLayout) findViewById(R.id.educationButton);
        educationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isEducationTuturial()){
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.EDUCATION);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, EducationActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout healthButton = (LinearLayout) findViewById(R.id.healthButton);
        healthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings.isHealthTuturial()){
                    Intent intent = new Intent(DashboardActivity.this, TutorialActivity.class);
                    intent.putExtra("tuturialCategory", TuturialCategory.HEALTH);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DashboardActivity.this, HealthActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A screen built again while the picker was open has no manager, and its result is dropped.
        if (resultCode == RESULT_OK && imageChooserManager != null) {
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                imageChooserManager.submit(requestCode, data);
            }
        }
    }

    @Override
    protected void onResume() {
        // Each return to this screen fetches both profile photos and the badge counts again,
        // reloads settings and starts another RetrieveFeedTask.
        super.onResume();
        fotoPetImageView = (RoundedImageView) findViewById(R.id.profileFotoDogImageView);
        getPetProfilePhoto(getCurrentAccount().getCurrentPet().getPetId(), fotoPetImageView);

        fotoAccountImageView = (RoundedImageView) findViewById(R.id.profilePhotoAccountImageView);
        getAccountProfilePhoto(getCurrentAccount().getAccountId(), fotoAccountImageView);
        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
        // Reloaded without the null check done in onCreate, so a settings row must already exist
        // by now.
        settings = Settings.getCurrentSetting(getCurrentAccount().getAccountId());
        TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessagesTextView);
        RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask();
        retrieveFeedTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns the live child for a visible position, else a view the adapter builds with no
     * parent. For example, with first visible 5 and 4 children the visible range is 5 to 8, so
     * position 7 returns child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // This view is not attached to the list, so changes made to it do not appear on
            // screen.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Delete-one callback: position is the deleted post's eventList index when the delete
     * finished.
     */
    @Override
    public void processFinish(int position) {
        Toast.makeText(context, context.getString(R.string.deleteFriendEventSuccess), Toast.LENGTH_LONG).show();
        // Removing the row shifts every later index down by one, which is why the single-delete
        // delegate looks the post up again by object.
        eventList.remove(position);
        friendsEventsForListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Bulk delete clears the feed at once so the hidden poster's rows disappear, then reloads page
     * 1 from the start. The position argument is ignored.
     */
    @Override
    public void processDeleteFriendEventsFinish(int position) {
        Toast.makeText(context, context.getString(R.string.deleteFriendEventsSuccess), Toast.LENGTH_LONG).show();
        eventList.clear();
        friendsEventsForListViewAdapter.notifyDataSetChanged();
        page = 1;
        DashboardActivity.this.getFriendEventList(1);
    }

    /**
     * Counts back presses since the last pause. The first press shows a hint and the second sends
     * the task to the background.
     */
    int closeClickCount = 0;
    @Override
    public void onBackPressed(){
        // Example: press, toast, count 1; press again, count 2, reset to 0, app sent to the
        // background. Leaving the screen in between resets the count through onPause.
        closeClickCount++;
        if (closeClickCount == 1){
            Toast.makeText(this, getString(R.string.pressBackAgain), Toast.LENGTH_LONG).show();
        }
        if (closeClickCount == 2){
            closeClickCount = 0;
            // Moves the task to the back rather than finishing, so this activity stays alive
            // behind it.
            moveTaskToBack(true);
        }
    }

    /**
     * Returns true only when both the GPS and the network location providers are on.
     */
    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onPause() {
        // Resets the back-press count so a press before leaving and one after returning are not
        // counted as a pair.
        closeClickCount = 0;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Fetches one feed page and merges it into eventList. The callback's page is the argument that
     * was passed in, which can differ from the field by the time the callback runs.
     */
    public void getFriendEventList(int page) {
        ApiService apiService = getApp().getApiService();
        apiService.getEventList(getCurrentAccount().getAuthorizationToken(), page, new MyCallback<FriendEvent>() {
            @Override
            public void success(FriendEvent friendEvent, Response response) {
                Log.i("Get friend event list success", "");
                for (Event event : friendEvent.getEventList()) {
                    // Each post's entity is a JSON string turned into an activity with the app's
                    // Gson instance.
                    belrerex.pojos.Activity activity = getApp().gson.fromJson(event.getEntity(), belrerex.pojos.Activity.class);
                    //test and set description
                    if (activity.getDescription() == null) {
                        // A null description becomes an empty string so row drawing never sees
                        // null.
                        activity.setDescription("");
                    }
                    event.setActivity(activity);
                    // A photo is requested only while its cache entry is missing. A fetch that is
                    // still in flight or got no photo leaves the entry missing, so later posts ask
                    // again.
                    if (cacheAccountPhoto.get(event.getAccount().getId()) == null) {
                        getAccountProfilePhoto(event.getAccount().getId(), null);
                    }
                    // Uses the poster's first pet, which requires every poster in the feed to have
                    // at least one pet.
                    if (cachePetPhoto.get(event.getAccount().getPetList().get(0).getId()) == null) {
                        getPetProfilePhoto(event.getAccount().getPetList().get(0).getId(), null);
                    }
                    if (cacheActivityPhoto.get(event.getActivity().getId()) == null) {
                        getActivityPhotoList(event.getActivity().getId());
                    }
                }
                // Page 1 replaces the feed; any higher page is appended after the rows already
                // loaded.
                if (page == 1) {
                    eventList.clear();
                }
                eventList.addAll(friendEvent.getEventList());
                friendsEventsForListViewAdapter.notifyDataSetChanged();
                // Ends the pull-to-refresh spinner; a failure ends it too.
                eventViewList.onRefreshComplete();
            }

            public void failure(RetrofitError error) {
                Log.w("Get friend event list fail", error.getMessage());
                // The failed page is asked for again on the next scroll, and the spinner stops.
                if (page > 1) DashboardActivity.this.page = page - 1;
                eventViewList.onRefreshComplete();
            }
        });
    }

    /**
     * Fetches the "normal" size profile photo for any account id, caches it and redraws the feed.
     * A null view means the result is cached only.
     */
    public void getAccountProfilePhoto(final Long accountId, final RoundedImageView imageView) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get account profile photo success", "");
                // The photo arrives as a Base64 string and is decoded to a bitmap with ImageTools.
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                cacheAccountPhoto.put(accountId, bitmap);
                friendsEventsForListViewAdapter.notifyDataSetChanged();
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
            }

            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Works the same way for a pet id, filling cachePetPhoto.
     */
    public void getPetProfilePhoto(final Long petId, final RoundedImageView imageView) {
        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get pet profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                cachePetPhoto.put(petId, bitmap);
                friendsEventsForListViewAdapter.notifyDataSetChanged();
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
            }

            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Caches the first photo of an activity, decoded from its normal variant and scaled to the
     * device with ImageTools.
     */
    public void getActivityPhotoList(final Long activityId) {
        ApiService apiService = getApp().getApiService();
        apiService.getActivityPhotoList(getCurrentAccount().getAuthorizationToken(), activityId, new MyCallback<PhotoList>() {
            @Override
            public void success(PhotoList photoList, Response response) {
                Log.i("Get activity photo list success{}, size:", String.valueOf(photoList.getPhotoList().size()));

                // An activity with no photos gets no cache entry, so each later page holding it
                // requests its list again.
                if (photoList.getPhotoList().size() > 0) {
                    Photo photo = photoList.getPhotoList().get(0);
                    Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getNormal());
                    bitmap  = ImageTools.changeBitmapToDeviceSize(DashboardActivity.this, bitmap);
                    cacheActivityPhoto.put(activityId, bitmap);
                    friendsEventsForListViewAdapter.notifyDataSetChanged();
                }
            }

            public void failure(RetrofitError error) {
                Log.w("Get activity photo list fail", error.getMessage());
            }
        });
    }

    /**
     * Ends the session on the server. Only success moves to LoginActivity; on failure the user
     * stays on this screen.
     */
    public void deleteToken() {
        ApiService apiService = getApp().getApiService();
        apiService.deleteToken(getCurrentAccount().getAuthorizationToken(), new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Intent intent = new Intent(DashboardActivity.this, LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity instance in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Tells LoginActivity that it was reached by logging out.
                intent.putExtra("isLoggOut", true);
                startActivity(intent);
            }

            public void failure(RetrofitError error) {
            }

        });
    }

    /**
     * Uploading a profile photo takes two requests: upload the JPEG, then mark the returned photo
     * id as the account's profile photo.
     */
    public void createAccountPhoto(Bitmap photoBitmap) throws IOException{
        // TypedFile wraps the File that ImageTools.convertBitmapToString writes from the bitmap
        // and sends it as image/jpeg.
        TypedFile photoTypedFile = new TypedFile("image/jpeg", ImageTools.convertBitmapToString(this, photoBitmap));
        ApiService apiService = getApp().getApiService();
        apiService.createAccountPhoto(getCurrentAccount().getAuthorizationToken(),
                getCurrentAccount().getAccountId(), photoTypedFile, new MyCallback<ApiResponse>(){
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        // The upload response carries the new photo's id, which the second request
                        // needs.
                        markAccountPhotoAsProfile(apiResponse.getPhotoId());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Create account photo fail ", error.getMessage());
                    }
                });
    }

    /**
     * Sends the photo id in a form. Success shows the photo-added toast; failure is only logged.
     */
    public void markAccountPhotoAsProfile(UUID photoId){
        ApiService apiService = getApp().getApiService();
        MarkPhotoAsProfileForm markPhotoAsProfileForm = new MarkPhotoAsProfileForm();
        markPhotoAsProfileForm.setPhotoId(photoId);
        apiService.markAccountPhotoAsProfile(getCurrentAccount().getAuthorizationToken(),
                getCurrentAccount().getAccountId(), markPhotoAsProfileForm, new MyCallback<ApiResponse>(){
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        Toast.makeText(context, context.getString(R.string.addPhotoSuccess), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Mark account photo as profile fail ", error.getMessage());
                    }
                });
    }

    /**
     * Follows the same two-step upload as the account photo, for the current pet.
     */
    public void createPetPhoto(Bitmap photoBitmap) throws IOException {
        TypedFile photoTypedFile = new TypedFile("image/jpeg", ImageTools.convertBitmapToString(this, photoBitmap));
        ApiService apiService = getApp().getApiService();
        apiService.createPetPhoto(getCurrentAccount().getAuthorizationToken(),
                getCurrentAccount().getCurrentPet().getPetId(),
                photoTypedFile , new MyCallback<ApiResponse>(){
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        markPetPhotoAsProfile(apiResponse.getPhotoId());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Create pet photo fail ", error.getMessage());
                    }
                });
    }

    /**
     * Marks the uploaded photo as the current pet's profile photo and toasts on success.
     */
    public void markPetPhotoAsProfile(UUID photoId){
        ApiService apiService = getApp().getApiService();
        MarkPhotoAsProfileForm markPhotoAsProfileForm = new MarkPhotoAsProfileForm();
        markPhotoAsProfileForm.setPhotoId(photoId);
        apiService.markPetPhotoAsProfile(getCurrentAccount().getAuthorizationToken(),
                getCurrentAccount().getCurrentPet().getPetId(), markPhotoAsProfileForm, new MyCallback<ApiResponse>(){
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        Toast.makeText(context, context.getString(R.string.addPhotoSuccess), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Mark pet photo as profile fail ", error.getMessage());
                    }
                });
    }

    /**
     * Shows a banner ad and passes the fragment's pause, resume and destroy on to the AdView.
     */
    public static class AdFragment extends Fragment {

        private AdView mAdView;

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            // The ad view is looked up only after the fragment's view exists. The null checks
            // below cover lifecycle calls that come before this point.
            mAdView = (AdView) getView().findViewById(R.id.adView);
            // The request marks the emulator as a test device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated without attaching to the container; the fragment manager attaches it.
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        @Override
        public void onPause() {
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }
    }
}
