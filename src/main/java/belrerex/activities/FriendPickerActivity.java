/*
 * Lets the user tick friends in a paged, searchable list and hands the picks back to the caller.
 * onCreate gives the row adapter accountList and both photo caches, then asks getFriendList for
 * page 1 with an empty term. Each reply appends friends to accountList and starts photo requests
 * that fill the caches and redraw the list. Typing resets paging and the list, scrolling near the
 * end asks for the next page, and a row tap flips that Account's picked flag. Done joins the
 * picked ids and names into two extras and finishes with result code 2.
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
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.adapters.FriendForPickerListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Photo;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendPickerActivity extends BelreRexActivity {
    private ListView friendViewList;
    private FriendForPickerListViewAdapter friendForPickerListViewAdapter;
    /**
     * Backs the adapter directly: every page is appended here and the picked state lives on these
     * Account objects, so clearing the list also drops earlier picks.
     */
    private List<Account> accountList = new ArrayList<Account>();
    /**
     * Highest page requested so far; the scroll check compares against it and the search listener
     * resets it to 1.
     */
    private int page = 1;

    /**
     * Photos keyed by account id here and by pet id below; the adapter is given these same map
     * objects in onCreate, so a photo put here shows on the next redraw.
     */
    private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<Long, Bitmap>();
    private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<Long, Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_picker);

        // The adapter wraps accountList itself, so what it shows follows each append or clear once
        // notifyDataSetChanged is called.
        friendForPickerListViewAdapter = new FriendForPickerListViewAdapter(this, R.layout.friend_row_item, accountList);
        friendForPickerListViewAdapter.cacheAccountPhoto = this.cacheAccountPhoto;
        friendForPickerListViewAdapter.cachePetPhoto = this.cachePetPhoto;

        friendViewList = (ListView) findViewById(R.id.friendViewList);
        friendViewList.setAdapter(friendForPickerListViewAdapter);

        // The empty term loads the first page unfiltered; it must equal the search box's text when
        // the reply arrives, or the check in getFriendList drops it.
        getFriendList(page, "");
        setEvents();
    }

    public void goBack(View v) {
        super.onBackPressed();
    }

    public void setEvents() {
        final EditText searchFriendsEditText = (EditText) findViewById(R.id.searchFriendsEditText);
        searchFriendsEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts over from page 1 with an empty list, so the reply for the
                // new term replaces the rows rather than extending them.
                page = 1;
                accountList.clear();
                getFriendList(page, searchFriendsEditText.getText().toString());
            }
        });

        friendViewList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the list nears the end of the loaded pages (10 items per page)
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    // With page 1 the threshold is 8, so once row index 8 is visible page 2 is
                    // requested and the threshold moves to 18; page is raised before the call, so
                    // the next scroll event compares against the new bound.
                    getFriendList(++ page, searchFriendsEditText.getText().toString());
                }
            }
        });

        friendViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Account account = (Account) adapterView.getItemAtPosition(i);
                // The flag is toggled on the Account itself, so the choice stays with that object
                // as more pages are appended; the redraw lets the row show its new state.
                if (account.getIsPicker()) {
                    account.setIsPicker(false);
                } else {
                    account.setIsPicker(true);
                }
                friendForPickerListViewAdapter.notifyDataSetChanged();
            }
        });

        FrameLayout doneButton = (FrameLayout) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                String friendIdList = "";
                String friendNamesList = "";
                int friendMarkerCount = 0;
                // The first pass counts picks so that the second pass knows which pick is last and
                // adds no trailing separator.
                for (int i=0; i<accountList.size(); ++i) {
                    if (accountList.get(i).getIsPicker())
                        ++ friendMarkerCount;
                }

                int friendAddedCount = 0;
                // Example: picks with ids 4, 7 and 9 give friendMarkerCount 3; separators follow
                // only the first two, giving "4,7,9", and the names are joined by ", ". With no
                // picks both strings stay empty.
                for (int j = 0; j < accountList.size(); ++j) {
                    if (accountList.get(j).getIsPicker()) {
                        friendIdList += accountList.get(j).getId();
                        friendNamesList += accountList.get(j).getFirstName() + " " + accountList.get(j).getLastName();
                        ++ friendAddedCount;
                        if (friendAddedCount < friendMarkerCount) {
                            friendIdList += ",";
                            friendNamesList += ", ";
                        }
                    }
                }
                intent.putExtra("friendIdList", friendIdList);
                intent.putExtra("friendNamesList", friendNamesList);
                // The caller receives both strings under result code 2 and this screen closes.
                setResult(2, intent);
                finish();

            }
        });

    }

    /**
     * The page parameter shadows the field; callers pass the page they want.
     */
    public void getFriendList(int page, String term) {
        ApiService apiService = getApp().getApiService();
        apiService.getFriendList(getCurrentAccount().getAuthorizationToken(), page, term, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                // A reply for another term than the search box now holds is dropped.
                if (!term.equals(((EditText) findViewById(R.id.searchFriendsEditText)).getText().toString()))
                    return;
                // Each friend starts one account photo request and, if it has pets, one request
                // for its first pet's photo only; its picked flag is set false, so no row starts
                // selected.
                for (Account account : apiResponse.getFriendList()) {
                    getAccountProfilePhoto(account.getId());
                    if (account.getPetList().size() > 0)
                        getPetProfilePhoto(account.getPetList().get(0).getId());
                    account.setIsPicker(false);
                }

                // Appending keeps earlier pages, so rows follow the order in which replies come
                // back.
                accountList.addAll(apiResponse.getFriendList());
                friendForPickerListViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }

        });
    }

    /**
     * accountId is final so the callback can key the cache by it; the photo string is converted by
     * ImageTools.changeBase64ToBitmap.
     */
    public void getAccountProfilePhoto(final Long accountId) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get account profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                cacheAccountPhoto.put(accountId, bitmap);
                // Notifying redraws the list, so the row for this account can pick up its photo
                // from the shared cache.
                friendForPickerListViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }

        });
    }

    /**
     * Same flow as getAccountProfilePhoto, but keyed by pet id into cachePetPhoto.
     */
    public void getPetProfilePhoto(final Long petId) {
        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get pet profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                cachePetPhoto.put(petId, bitmap);
                friendForPickerListViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }

        });
    }

}
