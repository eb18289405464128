/*
 * Lists the current user's friends, or all accounts matching the search box, in pages, and opens a
 * chat or the user's own profile when a row is tapped. onCreate builds the adapter over
 * accountList and the two photo caches, wires the search, scroll and click listeners through
 * setEvents and loads friend page 1. The search and scroll listeners share the field page: typing
 * resets it to 1 and scrolling near the end raises it. A page-1 reply replaces accountList, while
 * later pages append to it. Each returned account triggers photo requests whose replies fill the
 * caches and redraw the list.
 */
package belrerex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.adapters.FriendForListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Pet;
import belrerex.pojos.Photo;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatFriendListActivity extends BelreRexActivity {

    private ListView friendViewList;
    private List<Account> accountList = new ArrayList<>();
    private FriendForListViewAdapter friendForListViewAdapter;
    /**
     * Last requested page, counting from 1; typing resets it and scrolling raises it.
     */
    private int page = 1;
    /**
     * The adapter is given these same map objects, so it sees cached photos after
     * notifyDataSetChanged.
     */
    private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<>();
    private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_friend_list);

        friendForListViewAdapter = new FriendForListViewAdapter(this, R.layout.friend_row_item, accountList);
        friendForListViewAdapter.cacheAccountPhoto = cacheAccountPhoto;
        friendForListViewAdapter.cachePetPhoto = cachePetPhoto;

        friendViewList = (ListView) findViewById(R.id.friendViewList);
        friendViewList.setAdapter(friendForListViewAdapter);

        setEvents();

        TextView unReadMessagesTextView = (TextView)findViewById(R.id.unReadMessagesTextView);
        // Both badges are handed to inherited helpers together with the view each one should
        // update.
        getUnReadMessagesCount(unReadMessagesTextView);
        TextView notSeenCount = (TextView)findViewById(R.id.notSeenCountTextView);
        getNotificationNotSeenCount(notSeenCount);

        ImageView notificationButton = (ImageView)findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatFriendListActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });

        // A null term asks for the unfiltered friend list.
        getFriendList(page, null);
    }

    public void goBack(View view) {
        super.onBackPressed();
    }

    public void setEvents() {
        final EditText searchFriendsEditText = (EditText) findViewById(R.id.searchFriendsEditText);
        searchFriendsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each keystroke restarts paging, so the page-1 reply replaces the list instead of
                // appending to it.
                page = 1;
                // An empty box returns to the friend list; any other text searches all accounts.
                if (searchFriendsEditText.getText().toString().equals("")) {
                    getFriendList(page, null);
                } else {
                    getAccountList(page, searchFriendsEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        friendViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages are treated as 10 rows. The next page is requested when the last visible
                // position reaches page * 10 - 2: position 8 for page 1, then 18 for page 2. Page
                // moves the threshold, so each page fires once. If
                // a page returns fewer than 10 rows, the threshold is never reached and loading
                // stops.
                if (absListView.getLastVisiblePosition() >= page * 10 - 2) {
                    page++;
                    if (searchFriendsEditText.getText().toString().equals("")) {
                        getFriendList(page, null);
                    } else {
                        getAccountList(page, searchFriendsEditText.getText().toString());
                    }
                }
            }
        });

        friendViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account account = (Account) parent.getItemAtPosition(position);
                // Tapping one's own row opens one's own profile instead of a chat with oneself.
                if (!account.getId().equals(getCurrentAccount().getAccountId())) {

                    // The id goes under "accountId", the key ChatActivity reads.
                    Intent intent = new Intent(view.getContext(), ChatActivity.class);
                    intent.putExtra("accountId", account.getId());
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(ChatFriendListActivity.this, AccountActivity.class);
                    intent.putExtra("accountId", getCurrentAccount().getAccountId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The page parameter shadows the field, so the page of the reply decides between clear and
     * append, even if the field has moved on since.
     */
    public void getFriendList(final int page, String term) {
        ApiService apiService = getApp().getApiService();
        apiService.getFriendList(getCurrentAccount().getAuthorizationToken(), page, term,
                new MyCallback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        // A reply that no longer fits the search box, typed in meanwhile, is dropped.
                        if (!((EditText) findViewById(R.id.searchFriendsEditText)).getText().toString().equals(""))
                            return;
                        for (Account account : apiResponse.getFriendList()) {
                            // Marked as friends here; accounts returned by getAccountList are not
                            // marked.
                            account.setIsFriend(true);
                            // Photos are requested for every account in each reply without
                            // checking the caches; a later reply overwrites the cached Bitmap.
                            getAccountProfilePhoto(account.getId());
                            if (account.getPetList().size() > 0)
                                getPetProfilePhoto(account.getPetList().get(0).getId());
                        }
                        // Page 1 replaces the list and later pages append: page 1 with 10 friends
                        // followed by page 2 with 10 gives 20 rows.
                        if (page == 1)
                            accountList.clear();
                        accountList.addAll(apiResponse.getFriendList());
                        friendForListViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
                    }
                });
    }

    /**
     * Decodes the Base64 photo, caches it under the account id and redraws the rows; failures are
     * only logged.
     */
    public void getAccountProfilePhoto(final Long accountId) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal",
                new MyCallback<Photo>() {
                    @Override
                    public void success(Photo photo, Response response) {
                        Log.i("Get account profile photo success", "");
                        Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                        cacheAccountPhoto.put(accountId, bitmap);
                        friendForListViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
                    }
                });
    }

    /**
     * Same flow for a pet's photo, cached under the pet id; callers request only the first pet of
     * each account.
     */
    public void getPetProfilePhoto(final Long petId) {
        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal",
                new MyCallback<Photo>() {
                    @Override
                    public void success(Photo photo, Response response) {
                        Log.i("Get pet profile photo success", "");
                        Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                        cachePetPhoto.put(petId, bitmap);
                        friendForListViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
                    }
                });
    }

    /**
     * Searches all accounts by term and handles pages the same way as getFriendList.
     */
    public void getAccountList(final int page, String term) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountList(getCurrentAccount().getAuthorizationToken(), page, term,
                new MyCallback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        // A reply for another term than the search box now holds is dropped.
                        if (!term.equals(((EditText) findViewById(R.id.searchFriendsEditText)).getText().toString()))
                            return;
                        for (Account account : apiResponse.getAccountList()) {
                            getAccountProfilePhoto(account.getId());
                            if (account.getPetList().size() > 0) {
                                getPetProfilePhoto(account.getPetList().get(0).getId());
                            }
                        }
                        if (page == 1)
                            accountList.clear();
                        accountList.addAll(apiResponse.getAccountList());
                        friendForListViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Get account profile photo fail", error.getMessage());
                    }
                });
    }

}
