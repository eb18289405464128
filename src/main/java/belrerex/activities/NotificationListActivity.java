/*
 * Shows the user's notifications as a list that loads page 1 on create and the next page as the
 * user scrolls near the end. For each loaded notification it starts fetches of the source
 * account's photo and first pet's photo into two caches that the adapter also reads. Comment and
 * calendar-event notifications also get their linked activity or event, which is written into
 * notificationList by position. The list, both caches and the page counter are shared by the
 * scroll listener and the callbacks. Tapping a row opens an activity or account screen depending
 * on the notification type.
 */
package belrerex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.adapters.NotificationForListViewAdapter;
import belrerex.pojos.Notification;
import belrerex.pojos.Photo;
import belrerex.pojos.enums.NotificationType;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationListActivity extends BelreRexActivity {
    /**
     * The adapter is built on this same list instance, so changes here show after
     * notifyDataSetChanged.
     */
    List<Notification> notificationList = new ArrayList<Notification>();
    NotificationForListViewAdapter notificationForListViewAdapter;
    ListView notificationViewList;

    /**
     * Number of the last page asked for; the scroll listener raises it and a failed request lowers
     * it again.
     */
    int page = 1;

    /**
     * Photo caches keyed by account id and pet id; an entry appears only once its photo has
     * arrived, so a lookup stays null while the request is pending.
     */
    private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<Long, Bitmap>();
    private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<Long, Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        BelreRexActivity.RetrieveFeedTask task = new BelreRexActivity.RetrieveFeedTask();
        task.execute();

        TextView unReadMessages = (TextView)findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessages);

        setMessageButtonEvent();

        notificationForListViewAdapter = new NotificationForListViewAdapter(this, R.layout.notification_row_item, notificationList);

        notificationViewList = (ListView) findViewById(R.id.notificationViewList);
        // The adapter gets the same map instances, so photos stored by the callbacks below appear
        // in its rows.
        notificationForListViewAdapter.cacheAccountPhoto = cacheAccountPhoto;
        notificationForListViewAdapter.cachePetPhoto = cachePetPhoto;
        notificationForListViewAdapter.apiService = getApp().getApiService();
        // The token is read once here; getCurrentAccount must return an account for the screen to
        // start.
        notificationForListViewAdapter.authorizationToken = getCurrentAccount().getAuthorizationToken();
        notificationViewList.setAdapter(notificationForListViewAdapter);

        getNotificationList(page);
        notificationViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                Notification notification = (Notification)adapterView.getItemAtPosition(i);
                // These types open the activity whose id is the notification's entity id.
                if(notification.getNotificationType() == NotificationType.ACTIVITY_LIKE || notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT || notification.getNotificationType() == NotificationType.ACTIVITY_FRIEND) {
                    Intent intent = new Intent(NotificationListActivity.this, ActivityActivity.class);
                    intent.putExtra("activityId", Long.valueOf(notification.getEntityId()));
                    startActivityForResult(intent, 0);
                }
                // ACTIVITY_COMMENT_TOO rows use the id of the activity attached by getActivity,
                // including comment rows that getActivity retyped.
                if(notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT_TOO) {
                    Intent intent = new Intent(NotificationListActivity.this, ActivityActivity.class);
                    intent.putExtra("activityId", notification.getActivity().getId());
                    startActivityForResult(intent, 0);
                }
                // Invitation and petbook-like notifications open the source account's profile; any
                // other type does nothing on tap.
                if(notification.getNotificationType() == NotificationType.FRIEND_INVITATION_ACCPETED || notification.getNotificationType() == NotificationType.FRIEND_INVITATION || notification.getNotificationType() == NotificationType.PETBOOK_LIKE) {
                    Intent intent = new Intent(NotificationListActivity.this, AccountActivity.class);
                    intent.putExtra("accountId", notification.getSourceAccount().getId());
                    startActivityForResult(intent, 0);
                }
            }
        });
        notificationViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // load the next page of 10 items shortly before the end of the list is reached
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Page 1 triggers from last visible position 8 (the 9th row) on, and page 2 from 18.
                // This assumes pages of 10 rows.
                if (view.getLastVisiblePosition() >= (page*10 - 2)) {
                    // Raising page before the request moves the threshold up by 10. For example,
                    // after position 8 triggers page 2, further scroll events do nothing until
                    // position 18.
                    page++;
                    getNotificationList(page);
                }
            }
        });
    }

    public void goBack(View v)
    {
        super.onBackPressed();
    }

    public void getNotificationList(final int page) {
        ApiService apiService = getApp().getApiService();
        apiService.getNotificationList(getCurrentAccount().getAuthorizationToken(), page, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse getNotificationListResponse, Response r) {
                Log.i("Get friend event list success", "");
                // position of each new notification in notificationList once this page is appended
                int i = page == 1 ? 0 : notificationList.size();
                // Example: with 10 rows loaded and page 2 arriving, the third new notification
                // gets index 12, which is its place after the addAll below.
                for(Notification notification : getNotificationListResponse.getNotificationList()) {
                    if(notification.getSourceAccount() != null && cacheAccountPhoto.get(notification.getSourceAccount().getId()) == null)
                        getAccountProfilePhoto(notification.getSourceAccount().getId(), null);
                    if(notification.getSourceAccount() != null && notification.getSourceAccount().getPetList().size() > 0 && cachePetPhoto.get(notification.getSourceAccount().getPetList().get(0).getId()) == null)
                        getPetProfilePhoto(notification.getSourceAccount().getPetList().get(0).getId(), null);
                    // The index passed here is valid for getActivity's callback only once the
                    // addAll below has added this page.
                    if(notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT)
                        getActivity(Long.valueOf(notification.getEntityId()), i);
                    if(notification.getNotificationType() == NotificationType.INCOMING_CALENDAR_EVENT)
                        getCalendarEvent(Long.valueOf(notification.getEntityId()), i);
                    i++;
                }

                // Page 1 replaces the current contents; any later page is appended after the rows
                // already loaded.
                if (page == 1) {
                    notificationList.clear();
                }
                notificationList.addAll(getNotificationListResponse.getNotificationList());
                notificationForListViewAdapter.notifyDataSetChanged();

            }
            @Override
            public void failure(RetrofitError retrofitError) {
                Log.w("Get friend event list fail", retrofitError.getMessage());
                // The failed page is asked for again on the next scroll.
                if (page > 1) NotificationListActivity.this.page = page - 1;
            }
        });
    }

    /**
     * roundedImageView may be null, as it is when called from the list loader; when it is given,
     * it gets the bitmap directly as well as through the cache.
     */
    public void getAccountProfilePhoto(final Long accountId, final RoundedImageView roundedImageView) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo getAccountProfilePhotoResponse, Response r) {
                Log.i("Get account profile photo success", "");
                // The photo arrives as a base64 string and is decoded to a bitmap, then cached
                // under the requested account id.
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(getAccountProfilePhotoResponse.getPhoto());
                cacheAccountPhoto.put(accountId, bitmap);
                // Redraws the list so rows for this account can pick up the cached photo.
                notificationForListViewAdapter.notifyDataSetChanged();
                if(roundedImageView != null)
                    roundedImageView.setImageBitmap(bitmap);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                Log.w("Get account profile photo fail", retrofitError.getMessage() + " " + retrofitError.getBody());
            }
        });
    }

    public void getPetProfilePhoto(final Long petId, final RoundedImageView roundedImageView) {
        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo getPetProfilePhotoResponse, Response r) {
                Log.i("Get pet profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(getPetProfilePhotoResponse.getPhoto());
                // Cached under the pet id that was requested, which the list loader takes from the
                // first pet of the source account.
                cachePetPhoto.put(petId, bitmap);
                notificationForListViewAdapter.notifyDataSetChanged();
                if(roundedImageView != null)
                    roundedImageView.setImageBitmap(bitmap);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.w("Get account profile photo fail", retrofitError.getMessage() + " " + retrofitError.getBody());
            }
        });
    }

    public void getActivity(final Long activityId, final int i) {
        ApiService apiService = getApp().getApiService();
        apiService.getActivity(getCurrentAccount().getAuthorizationToken(), activityId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse getActivityResponse, Response r) {
                Log.i("Get activity success", "");
                // A comment on an activity that the current account does not own is retyped as
                // ACTIVITY_COMMENT_TOO, which changes what a tap on that row opens.
                if(!getActivityResponse.getActivity().getAccount().getId().equals(getCurrentAccount().getAccountId()))
                    notificationList.get(i).setNotificationType(NotificationType.ACTIVITY_COMMENT_TOO);
                notificationList.get(i).setActivity(getActivityResponse.getActivity());
                notificationForListViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.w("Get account profile photo fail", retrofitError.getMessage() + " " + retrofitError.getBody());

            }
        });
    }

    public void getCalendarEvent(final Long calendarEventId, final int i) {
        ApiService apiService = getApp().getApiService();
        apiService.getCalendarEvent(getCurrentAccount().getAuthorizationToken(), calendarEventId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse getEventResponse, Response r) {
                Log.i("Get activity success", "");
                // The event is attached without notifying the adapter, so it shows in its row only
                // when the list is next redrawn.
                notificationList.get(i).setEvent(getEventResponse.getEvent());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.w("Get account profile photo fail", retrofitError.getMessage() + " " + retrofitError.getBody());

            }
        });
    }
}
