/*
 * Shows another user's profile. onCreate reads the target account id and a friend flag from the
 * launching Intent and starts getAccount. When the account arrives, the success callback fills the
 * name, pet, description, birth date and city views, hiding rows whose data is null. It also
 * starts further requests for the breed name, both profile photos and the photo gallery. setEvent
 * runs only from that callback and wires the invite, message and gallery arrow buttons; the arrows
 * share the currentWidth and width fields to page the gallery one screen at a time.
 */
package belrerex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;

import java.text.SimpleDateFormat;

import belrerex.pojos.Account;
import belrerex.pojos.Photo;
import belrerex.pojos.RestErrors;
import belrerex.pojos.enums.Sex;
import belrerex.request.GetAccountAndPetPhotoRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountActivity extends BelreRexActivity {
    /**
     * Id of the profile being shown, or -1 when the Intent lacks the extra; it is compared with
     * the signed-in account's id to detect the user's own profile.
     */
    Long accountId;
    /**
     * Horizontal scroll offset of the gallery in pixels, moved in steps of width by the arrow
     * buttons and reset to 0 in onCreate.
     */
    int currentWidth;
    boolean isFriend;
    /**
     * Screen width in pixels, used as the size of one gallery page.
     */
    int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.titleUser));
        TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessagesTextView);
        setMessageButtonEvent();
        accountId = getIntent().getLongExtra("accountId", -1);
        // getBoolean gives false when the key is absent, so the invite button stays visible unless
        // the caller says otherwise.
        isFriend = getIntent().getExtras().getBoolean("isFriend");
        // The request returns at once; the views are filled and setEvent called from its success
        // callback, not here.
        getAccount();
        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
        DisplayMetrics display = getResources().getDisplayMetrics();
        width = display.widthPixels;
        Log.i("width", String.valueOf(width));
        currentWidth = 0;
    }

    /**
     * Runs only after the account has loaded. The invite button is hidden for existing friends and
     * for the user's own profile, since neither can be invited.
     */
    void setEvent() {

        final LinearLayout linearLayoutGallery = (LinearLayout) findViewById(R.id.linearLayoutGallery);

        FrameLayout addFriendButton = (FrameLayout) findViewById(R.id.addFriendButton);
        if(isFriend || accountId.equals(getCurrentAccount().getAccountId())){
            addFriendButton.setVisibility(View.GONE);
        }
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriend(accountId);
            }
        });

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Returning false leaves vertical scrolling to the ScrollView's own handling.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        final ImageView rightButtonImageView = (ImageView) findViewById(R.id.rightButtonImageView);
        final ImageView leftButtonImageView = (ImageView) findViewById(R.id.leftButtonImageView);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        // Returning true consumes every touch, so the gallery cannot be swiped; it moves only
        // through scrollTo in the arrow handlers below.
        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Asks the parent views not to take over touch events that start on the gallery.
        horizontalScrollView.requestDisallowInterceptTouchEvent(true);
        ViewGroup viewGroup = (ViewGroup) horizontalScrollView.getChildAt(0);
        // A container with a single child is one page, so there is no next page and the right
        // arrow is hidden.
        if (viewGroup.getChildCount() == 1) {
            rightButtonImageView.setVisibility(View.GONE);
        }
        rightButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with width 1080 and three gallery children: clicks move the offset to
                // 1080, then 2160. At 2160 the check 3*1080-1080 <= 2160 holds, so the right arrow
                // hides on the last page.
                currentWidth += width;
                horizontalScrollView.scrollTo(currentWidth, 0);
                Log.i("currentWidth", String.valueOf(currentWidth));
                if (currentWidth > 0)
                    leftButtonImageView.setVisibility(View.VISIBLE);

                if (linearLayoutGallery.getChildCount() * width - width <= currentWidth) {
                    rightButtonImageView.setVisibility(View.GONE);
                }
            }
        });
        leftButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing the example, a click from 2160 gives 1080. Since 3*1080 > 1080 the
                // right arrow shows again, and a further click to 0 hides the left arrow.
                currentWidth -= width;
                Log.i("currentWidth", String.valueOf(currentWidth));
                horizontalScrollView.scrollTo(currentWidth, 0);
                if (currentWidth <= 0)
                    leftButtonImageView.setVisibility(View.GONE);

                if (linearLayoutGallery.getChildCount() * width > currentWidth) {
                    rightButtonImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        FrameLayout sendMessage = (FrameLayout)findViewById(R.id.sendMessage);
        // Users cannot message themselves, so the button is hidden on their own profile.
        if(accountId.equals(getCurrentAccount().getAccountId())){
            sendMessage.setVisibility(View.GONE);
        }
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AccountActivity.this,ChatActivity.class);
                intent.putExtra("accountId",accountId);
                // Opens the chat with this profile's account; request code 0 tags the result.
                startActivityForResult(intent, 0);
            }
        });


    }

    /**
     * Fetches the profile with the signed-in user's token and drives the rest of the screen from
     * the response.
     */
    private void getAccount() {
        ApiService apiService = getApp().getApiService();
        apiService.getAccount(getCurrentAccount().getAuthorizationToken(), accountId, new MyCallback<ApiResponse>() {

            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Account account = apiResponse.getAccount();
                Log.w("Get account success", String.valueOf(account.getId()));

                // Wires the buttons before any view is filled, so they work while later requests
                // are still pending.
                setEvent();

                TextView namesTextView = (TextView) findViewById(R.id.namesTextView);
                namesTextView.setText(account.getFirstName() + " " + account.getLastName());

                TextView petNameTextView = (TextView) findViewById(R.id.petNameTextView);
                // Only the first pet of the list is used, here and for sex, birth date, breed,
                // photo and gallery below.
                petNameTextView.setText(account.getPetList().get(0).getName());

                TextView petSexTextView = (TextView) findViewById(R.id.petSexTextView);
                // Any value other than FEMALE, including null, shows the male text.
                if (account.getPetList().get(0).getSex() == Sex.FEMALE) {
                    petSexTextView.setText(getString(R.string.female));
                } else {
                    petSexTextView.setText(getString(R.string.male));
                }

                TextView descriptionNameTextView = (TextView) findViewById(R.id.descritpionTextView);
                // A null description hides both its row and frameLayout4; an empty string is still
                // shown.
                if (account.getDescription() == null) {
                    LinearLayout descritpionLinearLayout = (LinearLayout) findViewById(R.id.descritpionLinearLayout);
                    descritpionLinearLayout.setVisibility(View.GONE);
                    FrameLayout frameLayout4 = (FrameLayout) findViewById(R.id.frameLayout4);
                    frameLayout4.setVisibility(View.GONE);
                } else {
                    descriptionNameTextView.setText(account.getDescription());
                }

                TextView birthDateTextView = (TextView) findViewById(R.id.birthDateTextView);
                if (account.getPetList().get(0).getBirthDate() == null) {
                    LinearLayout birthDateLinearLayout = (LinearLayout) findViewById(R.id.birthDateLinearLayout);
                    birthDateLinearLayout.setVisibility(View.GONE);
                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
                    frameLayout.setVisibility(View.GONE);
                } else {
                    // Shows the birth date as a four-digit year, month and day joined by hyphens.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = simpleDateFormat.format(account.getPetList().get(0).getBirthDate());
                    birthDateTextView.setText(date);
                }

                TextView localizationTextView = (TextView) findViewById(R.id.localizationTextView);
                // The city is shown only when both the address and its city are non-null;
                // otherwise its row and frameLayout3 are hidden.
                if (account.getAddress() != null && account.getAddress().getCity() != null) {
                    localizationTextView.setText(account.getAddress().getCity());
                } else {
                    LinearLayout localizationLinearLayout = (LinearLayout) findViewById(R.id.localizationLinearLayout);
                    localizationLinearLayout.setVisibility(View.GONE);
                    FrameLayout frameLayout3 = (FrameLayout) findViewById(R.id.frameLayout3);
                    frameLayout3.setVisibility(View.GONE);
                }

                TextView breedTextView = (TextView) findViewById(R.id.breedTextView);
                // The breed arrives by id, so its name is filled in later by a separate request.
                getBreed(account.getPetList().get(0).getBreedId(), breedTextView);


                RoundedImageView fotoUserImageView = (RoundedImageView) findViewById(R.id.fotoUserImageView);
                getAccountProfilePhoto(accountId, fotoUserImageView);

                RoundedImageView fotoDogImageView = (RoundedImageView) findViewById(R.id.fotoDogImageView);
                getPetProfilePhoto(account.getPetList().get(0).getId(), fotoDogImageView);

                // Passes the pet and account ids as strings, the context, token, API base URL and
                // the gallery layout that setEvent's arrows page through; isOwner is true on the
                // user's own profile.
                GetAccountAndPetPhotoRequest getAccountAndPetPhotoRequest = new GetAccountAndPetPhotoRequest();
                getAccountAndPetPhotoRequest.petId = String.valueOf(account.getPetList().get(0).getId());
                getAccountAndPetPhotoRequest.accountId = String.valueOf(accountId);
                getAccountAndPetPhotoRequest.context = AccountActivity.this;
                getAccountAndPetPhotoRequest.authorizationToken = getCurrentAccount().getAuthorizationToken();
                getAccountAndPetPhotoRequest.url = getString(R.string.api_url);
                getAccountAndPetPhotoRequest.view = (LinearLayout) findViewById(R.id.linearLayoutGallery);
                getAccountAndPetPhotoRequest.isOwner = accountId.equals(getCurrentAccount().getAccountId());
                getAccountAndPetPhotoRequest.execute();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged, so the views keep their layout defaults and setEvent
                // never runs, leaving the buttons without listeners.
                Log.w("Get account fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler and behaves like the Back key.
     */
    public void goBack(View view) {
        super.onBackPressed();
    }

    /**
     * Requests the account's photo in "normal" size and decodes the Base64 text in the reply to a
     * bitmap. A null imageView skips the display but not the request.
     */
    public void getAccountProfilePhoto(Long accountId, final RoundedImageView imageView) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get account profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());

                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Same flow as getAccountProfilePhoto, but for the pet's photo.
     */
    public void getPetProfilePhoto(Long petId, final RoundedImageView imageView) {
        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
            @Override
            public void success(Photo photo, Response response) {
                Log.i("Get pet profile photo success", "");
                Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());

                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Looks up a breed by id and writes its name into the given view; failures only log.
     */
    public void getBreed(Long breedId, final TextView textView) {
        ApiService apiService = getApp().getApiService();
        apiService.getBreed(getCurrentAccount().getAuthorizationToken(), breedId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                textView.setText(apiResponse.getBreed().getName());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
            }
        });
    }

    /**
     * Sends a friend invitation to the given account and confirms success with a toast.
     */
    public void inviteFriend(Long accountId) {
        ApiService apiService = getApp().getApiService();
        apiService.inviteFriend(getCurrentAccount().getAuthorizationToken(), accountId, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Toast.makeText(AccountActivity.this, getString(R.string.invideFriendSuccess), Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(RetrofitError error) {
                // Errors without an HTTP response show nothing. Otherwise the body is parsed into
                // RestErrors, and a toast appears only for code "101", once per such entry; all
                // other codes are just logged by count.
                if (error.getResponse() != null) {
                    RestErrors restErrors = RestErrors.from(error);
                    Log.i("Update account", error.getMessage() + " " + restErrors.getErrors().size());

                    for (RestErrors.RestError restError : restErrors.getErrors()) {
                        if (restError.getCode().equals("101")) {
                            Toast.makeText(AccountActivity.this, getString(R.string.alreadySentInvitationToThisUser), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }


}
