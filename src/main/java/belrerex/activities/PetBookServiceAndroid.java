/*
 * Shows a swipeable pager of accounts that match search filters passed in the launching intent,
 * and loads them page by page from the API. onCreate gives the adapter the same list and
 * photo-cache maps the activity fills. It copies the intent extras into a form and requests pages
 * 1 to 5. Each successful response appends at most one account and starts photo downloads for that
 * account and its first pet. Each download stores a bitmap in a cache and refreshes the adapter. A
 * page-change listener requests five more pages near the end, and a response without an account id
 * marks the end of results.
 */
package belrerex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belrerex.forms.PetBookForm;
import belrerex.pojos.Account;
import belrerex.pojos.Photo;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PetBookServiceAndroid extends BelreRexActivity {

	/**
	 * Pager views and adapter are set up once in onCreate; the adapter reads accountList and both
	 * caches by reference.
	 */
	PetBookViewPagerAdapter adapter;
	ViewPager viewPager;

	/**
	 * Same list instance the adapter displays, so an append only shows up after
	 * adapter.notifyDataSetChanged().
	 */
	List<Account> accountList = new ArrayList<>();
	/**
	 * Bitmaps keyed by account id and by pet id, filled asynchronously by the photo callbacks; a
	 * missing key means the adapter draws a placeholder.
	 */
	private Map<Long, Bitmap> cacheAccountPhoto = new LinkedHashMap<Long, Bitmap>();
	private Map<Long, Bitmap> cachePetPhoto = new LinkedHashMap<Long, Bitmap>();
	/**
	 * Next page number to request; it only grows, one step per request, and is never reset.
	 */
	int nextPage = 1;
	PetBookForm petBookForm = new PetBookForm();
	/**
	 * Set once any response arrives without an account id; after that, onPageSelected stops
	 * requesting new batches.
	 */
	boolean isLast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pet_book_service_android);
		
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getString(R.string.petBook));


		viewPager = (ViewPager) findViewById(R.id.pager);

		adapter = new PetBookViewPagerAdapter(PetBookServiceAndroid.this, accountList);
		// These are reference assignments, so later puts into the activity's maps are visible to
		// the adapter without passing anything again.
		adapter.cacheAccountPhoto = cacheAccountPhoto;
		adapter.cachePetPhoto = cachePetPhoto;
		adapter.currentAccount = getCurrentAccount();
		adapter.viewPager = viewPager;
		adapter.authToken = getCurrentAccount().getAuthorizationToken();
		adapter.apiService = getApp().getApiService();

		viewPager.setAdapter(adapter);
		
		// All filters are read as strings from the launching intent's extras and sent unchanged
		// with every page request.
		petBookForm.setLatitudeStr(this.getIntent().getExtras().getString("latitude"));
		petBookForm.setLongitudeStr(this.getIntent().getExtras().getString("longitude"));
		petBookForm.setBreedId(this.getIntent().getExtras().getString("breedId"));
		petBookForm.setDistance(this.getIntent().getExtras().getString("distance"));
		petBookForm.setAgeFrom(this.getIntent().getExtras().getString("ageFrom"));
		petBookForm.setAgeTo(this.getIntent().getExtras().getString("ageTo"));
		petBookForm.setSex(this.getIntent().getExtras().getString("sex"));

		// load the first batch of accounts
		for(int i=1; i<6; i++)
		{
			// Requests pages 1 to 5, so nextPage is 6 afterwards. Callbacks are asynchronous, so
			// accounts are appended in the order responses arrive, not by page number.
			getPetBookRequest(nextPage, petBookForm);
			nextPage++;
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int currentPageIndex = 0;
			private boolean isFirstOrLastPage;


			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Leaving the selected page clears the flag; resting exactly on the first or last
				// page with zero offset sets it.
				if (currentPageIndex != position) {
					isFirstOrLastPage = false;
				} else if ((position == 0 || position == accountList.size() - 1) 
						&& positionOffset == 0f && positionOffsetPixels == 0) {
					if (!isFirstOrLastPage) {
						isFirstOrLastPage = true;
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// load the next batch when the second to last page is reached
				if(isLast == false && position == accountList.size()-2)
				{
					for(int j=1; j<6; j++)
					{
						getPetBookRequest(nextPage, petBookForm);
						nextPage++;
					}
				}
				// Updated after the load check so onPageScrolled compares against the page that
				// was just selected.
				currentPageIndex = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	
	/**
	 * Sends one page request with the current token and the form's filters. The success callback
	 * treats a response with a null account id as the end of results.
	 */
	public void getPetBookRequest(int page, PetBookForm petBookForm)
	{
		ApiService apiService = getApp().getApiService();
		apiService.getPetBook(getCurrentAccount().getAuthorizationToken(),page,
							petBookForm.getLatitudeStr(), petBookForm.getLongitudeStr(),
							petBookForm.getAgeFrom(), petBookForm.getAgeTo(),
							petBookForm.getBreedId(), petBookForm.getSex(), 
							petBookForm.getDistance(), new MyCallback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) {
				if(apiResponse.getAccount().getId()!=null)
				{
					// The adapter's getItemPosition returns POSITION_NONE, so this refresh
					// rebuilds every page, including the new one.
					accountList.add(apiResponse.getAccount());
					adapter.notifyDataSetChanged();
					
					// Photos are fetched only when not cached. The cache fills asynchronously,
					// though, so two responses for the same account can each start a download
					// before the first one finishes.
					if (cacheAccountPhoto.get(apiResponse.getAccount().getId()) == null) {
						getAccountProfilePhoto(apiResponse.getAccount().getId());
					}

					// Only the first pet in the account's pet list is used, matching what the
					// adapter displays.
					if (cachePetPhoto.get(apiResponse.getAccount().getPetList().get(0).getId()) == null) {
						getPetProfilePhoto(apiResponse.getAccount().getPetList().get(0).getId());
					}
				}
				else 
				{
					isLast = true;	
					// An empty first page means nothing matched at all, so the user is told and
					// sent to PetBookActivity; an empty later page only stops paging.
					if(page == 1)
					{
						Toast.makeText(PetBookServiceAndroid.this, getString(R.string.petNotFound), Toast.LENGTH_LONG).show();
						Intent intent = new Intent(PetBookServiceAndroid.this, PetBookActivity.class);		
						startActivity(intent);
					}
				}
			}
		});
	}

	// go back to the previous screen
	public void goBack(View v){
		super.onBackPressed();
	}
	
	// get user photos from api
	public void getAccountProfilePhoto(final Long accountId) {
		ApiService apiService = getApp().getApiService();
		// Asks for the "normal" size photo. On success the base64 data is decoded, cached under
		// accountId and the pages are redrawn; on failure the error is only logged and the
		// placeholder stays.
		apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal", new MyCallback<Photo>() {
			@Override
			public void success(Photo photo, Response response) {
				Log.i("Get account profile photo success", "");
				Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
				cacheAccountPhoto.put(accountId, bitmap);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError error) {
				Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
			}
		});
	}

	// get pet photos from api
	public void getPetProfilePhoto(final Long petId) {
		ApiService apiService = getApp().getApiService();
		// Same flow as the account photo, but the decoded bitmap is cached under petId in
		// cachePetPhoto.
		apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal", new MyCallback<Photo>() {
			@Override
			public void success(Photo photo, Response response) {
				Log.i("Get pet profile photo success", "");
				Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
				cachePetPhoto.put(petId, bitmap);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void failure(RetrofitError error) {
				Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
			}
		});
	}

}
