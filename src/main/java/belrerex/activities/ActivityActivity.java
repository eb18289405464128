/*
 * Shows one activity record, chosen by the "activityId" intent extra, as a header above a paged
 * list of its comments, and lets the user post a new comment. onCreate wires the views and the
 * adapter, then starts two independent asynchronous loads: getActivity fills the header and starts
 * photo, friend-account and photo-list requests, while getActivityCommentList pages comments into
 * commentList. commentList and the two photo caches are shared by reference with
 * CommentForListViewAdapter, so each callback that changes them calls notifyDataSetChanged. The
 * page field is advanced by the scroll listener and reset to 1 when processFinish reloads the
 * comments after a post.
 */
package belrerex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.adapters.CommentForListViewAdapter;
import belrerex.items.SmallExpandableTextView;
import belrerex.pojos.Account;
import belrerex.pojos.Activity;
import belrerex.pojos.ActivityComment;
import belrerex.pojos.Pet;
import belrerex.pojos.Photo;
import belrerex.pojos.PhotoList;
import belrerex.pojos.WayPoint;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.CreateActivityCommentRequest;
import belrerex.request.GetActivityListPhotoRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the create-comment callback so that CreateActivityCommentRequest can report a
 * finished post back through processFinish.
 */
public class ActivityActivity extends BelreRexActivity implements CreateActivityCommentRequest.AsyncCreateActivityCommentResponse {

    /**
     * Set once in onCreate and reused by the comment paging, the post request and the header load.
     */
    Long activityId;
    CommentForListViewAdapter commentForListViewAdapter;
    ListView commentViewList;
    View header;
    /**
     * 1-based number of the last comment page requested; the scroll listener derives its load
     * threshold from it, assuming ten comments per page.
     */
    int page = 1;

    /**
     * Friend accounts gathered by getAccount in the order their responses arrive; the whole friend
     * line is rebuilt from this list on each arrival.
     */
    List<Account> accountList = new ArrayList<Account>();
    List<ActivityComment> commentList = new ArrayList<ActivityComment>();


    /**
     * Keyed by account id (and, in cachePetPhoto, by pet id); handed to the adapter by reference
     * in onCreate so rows can show photos fetched here. A missing entry means no photo has been
     * stored yet, which is what triggers a fetch in getActivityCommentList.
     */
    private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<>();
    private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_activity_info);

        // Falls back to id 1 when the starting intent carries no "activityId" extra.
        activityId = getIntent().getLongExtra("activityId", 1);

        TextView notificationNotSeenCountTextView = (TextView) findViewById(R.id.notSeenCountTextView);
        getNotificationNotSeenCount(notificationNotSeenCountTextView);

        final ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ActivityActivity.this, NotificationListActivity.class);
                ActivityActivity.this.startActivity(intent);
            }
        });

        commentForListViewAdapter = new CommentForListViewAdapter(this, R.layout.comment_row_item, commentList);
        // The adapter reads these same map instances, so photos put into them later appear in rows
        // after the next notifyDataSetChanged.
        commentForListViewAdapter.cacheAccountPhoto = cacheAccountPhoto;
        commentForListViewAdapter.cachePetPhoto = cachePetPhoto;
        commentViewList = (ListView) findViewById(R.id.commentListView);
        header = View.inflate(this, R.layout.header, null);
        // The header is added before setAdapter, which older ListView versions require, and is not
        // selectable. It takes list position 0, so comment rows start at position 1.
        commentViewList.addHeaderView(header, null, false);


        commentViewList.setAdapter(commentForListViewAdapter);

        // Must run after commentViewList is assigned, because setEvents attaches the scroll
        // listener to it.
        setEvents();

        commentViewList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) ActivityActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Returning false lets the list still handle the touch, so scrolling and item
                // clicks keep working while the keyboard is dismissed.
                imm.hideSoftInputFromWindow(commentViewList.getWindowToken(), 0);
                return false;
            }
        });

        commentViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // getItemAtPosition goes through the list's header-aware adapter, so position i
                // already accounts for the header row.
                ActivityComment activityComment = (ActivityComment) adapterView.getItemAtPosition(i);

                Account account = activityComment.getAccount();

                Intent intent = new Intent(ActivityActivity.this, AccountActivity.class);
                intent.putExtra("accountId", account.getId());
                // lige nu sendes bare true til isFriend
                intent.putExtra("isFriend", true);
                startActivityForResult(intent, 0);

            }
        });


        // Both calls are asynchronous and may finish in either order; the header and the comment
        // list are filled independently.
        getActivity(activityId);
        getActivityCommentList(activityId, page);

    }

    /**
     * Attaches the send-button and scroll-paging listeners; relies on commentViewList being set.
     */
    void setEvents() {

        FrameLayout okButton = (FrameLayout) findViewById(R.id.okButton);
        final EditText commentEditText = (EditText) findViewById(R.id.commentEditText);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only a completely empty field is rejected; text made only of spaces is sent as
                // it is.
                if (commentEditText.getText().toString().equals("")) {
                    Toast.makeText(ActivityActivity.this, getString(R.string.commentCanNotBeEmpty), Toast.LENGTH_LONG).show();
                } else {

                    CreateActivityCommentRequest createActivityCommentRequest = new CreateActivityCommentRequest();
                    createActivityCommentRequest.account = getCurrentAccount();
                    createActivityCommentRequest.context = ActivityActivity.this;
                    createActivityCommentRequest.content = commentEditText.getText().toString();
                    createActivityCommentRequest.delegate = ActivityActivity.this;
                    createActivityCommentRequest.url = getString(R.string.api_url);
                    createActivityCommentRequest.activityId = String.valueOf(activityId);
                    createActivityCommentRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
                    // Runs asynchronously; on success the request calls processFinish on this
                    // activity, which was set as its delegate above.
                    createActivityCommentRequest.execute();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(
                            ActivityActivity.this.getCurrentFocus()
                                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The text was already copied into the request's content field, so clearing
                    // the box here does not affect what is sent.
                    commentEditText.setText("");

                }
            }

        });

        commentViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Example: with page 1 the threshold is 8, so once list position 8 (the eighth
            // comment, since the header is position 0) becomes visible, page becomes 2 and page 2
            // is requested; the next threshold is 18. Raising page right away keeps later scroll
            // events from requesting the same page again.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    page = page + 1;

                    getActivityCommentList(activityId, page);
                }
            }

        });



    }

    @Override
    public void processFinish(String output) {

        Toast.makeText(this, getString(R.string.createCommentSuccess), Toast.LENGTH_LONG).show();
        // The comments are read again from page 1, so paging starts over from its first threshold.
        commentList.clear();
        // Refreshing right away shows an empty list until page 1 arrives.
        commentForListViewAdapter.notifyDataSetChanged();
        page = 1;
        getActivityCommentList(Long.valueOf(output), page);
    }

    public void goBack(View v) {
        super.onBackPressed();
    }

    /**
     * The final page parameter shadows the field, so the callback acts on the page this call asked
     * for even if the field has moved on since.
     */
    public void getActivityCommentList(Long activityId, final int page) {

        ApiService apiService = getApp().getApiService();
        apiService.getActivityCommentList(getCurrentAccount().getAuthorizationToken(), activityId, page, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Log.i("Get friend event list success", "");

                // For each comment, requests the author's photo and the photo of the author's
                // first pet unless that id already has a cache entry; the requests are
                // asynchronous and fill the caches later.
                for (ActivityComment activityComment : apiResponse.getCommentList()) {

                    // Henter kun billede af accoount/pet hvis det ikke allerede findes i cachen
                    if (cacheAccountPhoto.get(activityComment.getAccount().getId()) == null) {
                        getAccountProfilePhoto(activityComment.getAccount().getId(), null);
                    }

                    if (cachePetPhoto.get(activityComment.getAccount().getPetList().get(0).getId()) == null) {
                        getPetProfilePhoto(activityComment.getAccount().getPetList().get(0).getId(), null);
                    }

                }

                // Page 1 replaces the list and later pages are appended, so a reload after posting
                // does not duplicate comments.
                if (page == 1)
                    commentList.clear();

                commentList.addAll(apiResponse.getCommentList());
                commentForListViewAdapter.notifyDataSetChanged();

            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get friend event list fail", error.getMessage());


            }
        });

    }


    /**
     * Decodes the base64 photo, stores it in cacheAccountPhoto and refreshes the list. imageView
     * is null when called for comment rows and is a header view when called from getActivity,
     * where the bitmap is also set directly.
     */
    public void getAccountProfilePhoto(final Long accountId, final RoundedImageView imageView) {

        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get account profile photo success", "");

                Bitmap accountProfileBitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());

                cacheAccountPhoto.put(accountId, accountProfileBitmap);

                commentForListViewAdapter.notifyDataSetChanged();


                if (imageView != null) {
                    imageView.setImageBitmap(accountProfileBitmap);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Same flow as getAccountProfilePhoto, but stores into cachePetPhoto under the pet id.
     */
    public void getPetProfilePhoto(final Long petId, final RoundedImageView imageView) {

        ApiService apiService = getApp().getApiService();

        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get pet profile photo success", "");

                Bitmap petProfileBitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());

                cachePetPhoto.put(petId, petProfileBitmap);
                commentForListViewAdapter.notifyDataSetChanged();

                if (imageView != null) {
                    imageView.setImageBitmap(petProfileBitmap);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());


            }
        });
    }

    /**
     * When the list is not empty, decodes the normal variant of the first photo and passes it to
     * ImageTools.changeBitmapToDeviceSize.
     */
    public void getActivityPhotoList(Long activityId) {
        ApiService apiService = getApp().getApiService();
        apiService.getActivityPhotoList(getCurrentAccount().getAuthorizationToken(), activityId, new MyCallback<PhotoList>() {
            @Override
            public void success(PhotoList photoList, Response response) {
                Log.i("Get activity photo list success{}, size:", String.valueOf(photoList.getPhotoList().size()));

                if (photoList.getPhotoList().size() > 0) {
                    Bitmap bitmap = ImageTools.changeBase64ToBitmap(photoList.getPhotoList().get(0).getNormal());
                    ImageTools.changeBitmapToDeviceSize(ActivityActivity.this, bitmap);
                }


            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get activity photo list fail", error.getMessage() + " " + error.getResponse().getBody());
            }
        });
    }

    /**
     * Fills the header views from the fetched activity and starts the requests for friend names,
     * the two header photos and the activity photo list.
     */
    public void getActivity(final Long activityId) {


        ApiService apiService = getApp().getApiService();
        apiService.getActivity(getCurrentAccount().getAuthorizationToken(), activityId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Log.i("Get activity success", "");
                final Activity activity = apiResponse.getActivity();

                // Each friend id gets its own getAccount request; each response rebuilds the
                // friend line from all accounts received so far.
                if (activity.getFriendIdList().size() > 0) {

                    for (Long friendId : activity.getFriendIdList()) {
                        getAccount(friendId);
                    }

                }
                TextView petNameTextView = (TextView) header.findViewById(R.id.petNameTextView);
                // The pet name and pet photo both come from the first pet of the activity's
                // account.
                petNameTextView.setText(activity.getAccount().getPetList().get(0).getName());
                TextView namesTextView = (TextView) header.findViewById(R.id.namesTextView);
                namesTextView.setText(getString(R.string.and) + " " + activity.getAccount().getFirstName() + " " + activity.getAccount().getLastName());
                TextView activityTypeTextView = (TextView) header.findViewById(R.id.activityTypeTextView);
                // Maps each activity type to a label string resource. ALARM instead shows the
                // activity's description centered and, if there is at least one waypoint, reveals
                // the alarm frame that opens POIActivity.
                switch (activity.getActivityType()) {
                    case WALKING:
                        activityTypeTextView.setText(getString(R.string.walk));
                        break;

                    case RUNNING:
                        activityTypeTextView.setText(getString(R.string.running));
                        break;

                    case CYCLING:
                        activityTypeTextView.setText(getString(R.string.cycling));
                        break;

                    case FUN_AIR:
                        activityTypeTextView.setText(getString(R.string.funOutdoor));
                        break;
                    case FUN_HOME:
                        activityTypeTextView.setText(getString(R.string.funInHome));
                        break;
                    case TEACHING_AIR:
                        activityTypeTextView.setText(getString(R.string.educationOutdoor));
                        break;
                    case TEACHING_HOME:
                        activityTypeTextView.setText(getString(R.string.educationInHome));
                        break;
                    case HEALTH_DOCTOR:
                        activityTypeTextView.setText(getString(R.string.vetVisit));
                        break;
                    case HEALTH_FOOD:
                        activityTypeTextView.setText(getString(R.string.easting));
                        break;
                    case HEALTH_WATER:
                        activityTypeTextView.setText(getString(R.string.drinking));
                        break;
                    case HEALTH_HYGIENE:
                        activityTypeTextView.setText(getString(R.string.hygiene));
                        break;
                    case ALARM:
                        activityTypeTextView.setText(activity.getDescription());
                        activityTypeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                        if (activity.getWaypointList().size() > 0) {

                            // Copied into finals so the click listener can pass the first
                            // waypoint's coordinates and the description as extras.
                            final Double latitude = activity.getWaypointList().get(0).getLatitude();
                            final Double longitude = activity.getWaypointList().get(0).getLongitude();
                            FrameLayout alarmFrameLayout = (FrameLayout) header.findViewById(R.id.alarmFrameLayout);
                            alarmFrameLayout.setVisibility(View.VISIBLE);
                            alarmFrameLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(ActivityActivity.this, POIActivity.class);
                                    intent.putExtra("latitude", latitude);
                                    intent.putExtra("longitude", longitude);
                                    intent.putExtra("description", activity.getDescription());
                                    startActivity(intent);


                                }
                            });
                        }
                        break;
                    default:
                        break;
                }

                TextView distanceTextView = (TextView) header.findViewById(R.id.distanceTextView);
                // Distance is shown only for walking, running and cycling; for any other type the
                // view is hidden.
                if (activity.getActivityType() == ActivityType.CYCLING || activity.getActivityType() == ActivityType.RUNNING || activity.getActivityType() == ActivityType.WALKING) {
                    // Scaled by 0.001 for the km label and cut, not rounded, to four characters
                    // when longer than five. Example: 1234.5 becomes 1.2345, a string of six
                    // characters, so it is cut to "1.23" and shown as "1.23 km"; 500 becomes
                    // "0.5", which is kept.
                    double distanceInKm = activity.getDistance() * 0.001;
                    String distanceString = String.valueOf(distanceInKm);
                    if (distanceString.length() > 5) {
                        distanceString = distanceString.substring(0, 4);
                    }
                    distanceTextView.setText(distanceString + " km");
                } else {

                    distanceTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) header.findViewById(R.id.dateTextView);
                // Formats the creation date as year-month-day in the device's default time zone.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = df.format(activity.getCreationDate());
                dateTextView.setText(dateString);

                TextView likeCountTextView = (TextView) header.findViewById(R.id.likeCountTextView);
                likeCountTextView.setText(String.valueOf(activity.getLikeCount()));

                RoundedImageView fotoUserImageView = (RoundedImageView) header.findViewById(R.id.fotoUserImageView);
                // Passing the header image views lets these photos appear as soon as they arrive;
                // they are also cached for comment rows by the same ids.
                getAccountProfilePhoto(activity.getAccount().getId(), fotoUserImageView);

                RoundedImageView fotoDogImageView = (RoundedImageView) header.findViewById(R.id.fotoDogImageView);
                getPetProfilePhoto(activity.getAccount().getPetList().get(0).getId(), fotoDogImageView);

                // The request gets the header's LinearLayout as its target view, and all its
                // fields are set before execute.
                GetActivityListPhotoRequest  getActivityListPhotoRequest=new GetActivityListPhotoRequest();
                getActivityListPhotoRequest.url=getString(R.string.api_url);
                getActivityListPhotoRequest.context=ActivityActivity.this;
                getActivityListPhotoRequest.authorizationToken=getCurrentAccount().getAuthorizationToken();
                getActivityListPhotoRequest.activityId = String.valueOf(activityId);
                getActivityListPhotoRequest.view=(LinearLayout)header.findViewById(R.id.linearLayout2);
                getActivityListPhotoRequest.execute();


            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());

            }
        });
    }

    /**
     * Fetches one friend account, appends it to accountList and rewrites the header's friend line
     * from the whole list.
     */
    private void getAccount(final Long accountId) {
        getApp().getApiService().getAccount(getCurrentAccount().getAuthorizationToken(), accountId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Log.w("Get account success", String.valueOf(apiResponse.getAccount().getId()));


                accountList.add(apiResponse.getAccount());

                // The line is the "with" string and a space, then each account's first and last
                // name, joined by a comma with no space after it.
                String friendsString = getString(R.string.with) + " ";
                for (int i = 0; i < accountList.size(); i++) {
                    friendsString += accountList.get(i).getFirstName() + " " + accountList.get(i).getLastName();

                    if (accountList.size() - 1 > i)
                        friendsString += ",";
                }

                // The view is looked up in the header on each response, so every update writes to
                // the same view.
                SmallExpandableTextView friendListTextView = (SmallExpandableTextView) header.findViewById(R.id.friendListTextView);
                friendListTextView.setText(friendsString);

                if (accountList.size() > 0) {
                    friendListTextView.setVisibility(View.VISIBLE);
                } else {
                    friendListTextView.setVisibility(View.GONE);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch is only logged, so that friend is left out of the line.
                Log.w("Get account fail", error.getMessage() + " " + error.getBody());
            }
        });
    }


}
