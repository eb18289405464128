/*
 * Shows the current account's chats and fills in each partner's account, profile photo and first
 * pet's photo from the API as the responses arrive. onCreate builds the adapter, hands it the
 * three cache maps, then loads the chats and starts one getAccount request per chat. A getAccount
 * success stores the account and starts the account and pet photo requests for anything not cached
 * yet. Each successful account or photo response then passes chatList to the adapter's updateList.
 * Tapping a row opens ChatActivity for that partner, and the two header buttons open the
 * notification list and the friend list.
 */
package belrerex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.adapters.MessageHistoryforListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Chat;
import belrerex.pojos.Pet;
import belrerex.pojos.Photo;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatHistoryActivity extends BelreRexActivity {

    private MessageHistoryforListViewAdapter messageHistoryforListViewAdapter;
    private ListView massageViewList;
    private List<Chat> chatList = new ArrayList<>();
    /**
     * Keyed by partner account id and filled by getAccountProfilePhoto.
     */
    private Map<Long, Bitmap> cacheAccountPhotoMap = new LinkedHashMap<>();
    /**
     * Keyed by pet id, not account id, and filled by getPetProfilePhoto.
     */
    private Map<Long, Bitmap> cachePetPhotoMap = new LinkedHashMap<>();
    /**
     * Keyed by partner account id and filled by getAccount with the account the API returns.
     */
    private Map<Long, Account> cacheAccountMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);
        // The adapter is built on the empty list the field starts with; chatList is reassigned
        // further down, and the stored chats are handed over later by updateList(chatList) in the
        // request callbacks.
        messageHistoryforListViewAdapter = new MessageHistoryforListViewAdapter(this, R.layout.chat_history_row_item, chatList);
        // The adapter receives the same map objects, not copies, so entries the callbacks add
        // later are present in the maps it holds.
        messageHistoryforListViewAdapter.cacheAccountPhotoMap = cacheAccountPhotoMap;
        messageHistoryforListViewAdapter.cachePetPhotoMap = cachePetPhotoMap;
        messageHistoryforListViewAdapter.cacheAccountMap = cacheAccountMap;
        massageViewList= (ListView)findViewById(R.id.massageViewList);
        massageViewList.setAdapter(messageHistoryforListViewAdapter);
        // setEvents uses massageViewList, so it must run after the lookup and setAdapter above.
        setEvents();

        TextView unReadMessagesTextView = (TextView)findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessagesTextView);

        // One getAccount request starts per chat in the loop below, so two chats with the same
        // partner cause two requests.
        chatList = Chat.getByCurrentAccountId(getCurrentAccount().getAccountId());
        for( Chat chat :chatList){

            getAccount(chat.getCommunicateAccountId());
        }

        TextView notSeenCountTextView = (TextView)findViewById(R.id.notSeenCountTextView);
        getNotificationNotSeenCount(notSeenCountTextView);

        ImageView notificationButton = (ImageView)findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatHistoryActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });

        final FrameLayout sandMessButton = (FrameLayout)findViewById(R.id.sandMessButton);
        sandMessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatHistoryActivity.this, ChatFriendListActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    public void goBack(View view) {
        super.onBackPressed();
    }

    public void setEvents() {

        massageViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row's Chat is read back from the adapter view by position, and its partner
                // account id goes to ChatActivity as the accountId extra.
                Chat chat = (Chat) parent.getItemAtPosition(position);
                view.setBackgroundColor(Color.parseColor("#ffffff"));
                Intent intent = new Intent(view.getContext(), ChatActivity.class);
                intent.putExtra("accountId", chat.getCommunicateAccountId());
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Fetches the partner's account with the current account's token. On success it caches the
     * account, starts photo requests only for what is not cached yet, then refreshes the list;
     * failure is left to MyCallback's own handling.
     */
    private void getAccount(final Long accountId) {

        final ApiService apiService = getApp().getApiService();
        apiService.getAccount(getCurrentAccount().getAuthorizationToken(), accountId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {

                cacheAccountMap.put(accountId, apiResponse.getAccount());

                // The cache is checked when this response arrives, so a partner whose photo is
                // already stored is not requested again.
                if(cacheAccountPhotoMap.get(accountId) == null){
                    getAccountProfilePhoto(accountId);
                }

                // Only the first pet's photo is fetched, for an account that has a pet.
                if(apiResponse.getAccount().getPetList().size() > 0 && cachePetPhotoMap.get(apiResponse.getAccount().getPetList().get(0).getId()) == null){
                    getPetProfilePhoto(apiResponse.getAccount().getPetList().get(0).getId());
                }

                messageHistoryforListViewAdapter.updateList(chatList);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        });
    }

    /**
     * Requests the "normal" photo, decodes its base64 body into a Bitmap and caches it under
     * accountId; a failure is only logged, so that partner stays without a cached photo.
     */
    public void getAccountProfilePhoto(final Long accountId) {

        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get account profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                cacheAccountPhotoMap.put(accountId, bitmap);
                messageHistoryforListViewAdapter.updateList(chatList);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage()+" "+error.getBody());
            }
        });
    }

    /**
     * Same flow as getAccountProfilePhoto but keyed by pet id; getAccount passes the id of the
     * account's first pet.
     */
    public void getPetProfilePhoto(final Long petId) {

        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get pet profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                cachePetPhotoMap.put(petId, bitmap);
                messageHistoryforListViewAdapter.updateList(chatList);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage()+" "+error.getBody());
            }
        });
    }
}
