/*
 * Builds one pager page per account in a list shared with the owning activity. Each page shows the
 * owner's name, the first pet's name, photos from the two caches or a placeholder, and buttons to
 * chat, open the profile, like or reject. The owner assigns the caches, viewPager, apiService,
 * authToken and currentAccount after construction, and the photo caches and the other fields the
 * pages use must be set before the first page is built. getItemPosition returning POSITION_NONE
 * makes every refresh rebuild the pages, so new accounts and newly cached photos appear. Like and
 * reject call the API, mark the account as picked so its buttons stay hidden, and move to the next
 * page when the call succeeds.
 */
package belrerex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import belrerex.pojos.Account;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PetBookViewPagerAdapter extends PagerAdapter {

	/**
	 * Position of the page most recently liked or rejected. It is shared by all pages, so a
	 * success callback only advances the pager if no other page was acted on since.
	 */
	int pos;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Public fields are assigned directly by the creating activity; they stay null until then.
	 */
	public Account currentAccount;
	ViewPager viewPager;
	/**
	 * The caller's own list instance, not a copy, so getCount follows every append the activity
	 * makes.
	 */
	private List<Account> accountList;
	public Map<Long, Bitmap> cacheAccountPhoto;
	public Map<Long, Bitmap> cachePetPhoto;
	public ApiService apiService;
	public String authToken;

	public PetBookViewPagerAdapter(Context context, List<Account> accountList) {
		this.context = context;
		this.accountList = accountList;
	}

	@Override
	public int getCount() {
		return accountList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is its inflated root view, which this cast requires to be a
		// RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final Account account = accountList.get(position);
		Log.i("position", String.valueOf(position));

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.viewpager_petbook_item,
				container, false);

		TextView namesTextView = (TextView) itemView
				.findViewById(R.id.namesTextView);
		// Example: with first name "Ann" and last name "Lee", the text is the "and" string
		// followed by " Ann Lee".
		namesTextView.setText(context.getString(R.string.and) + " "
				+ accountList.get(position).getFirstName() + " "
				+ accountList.get(position).getLastName());

		TextView petNameTextView = (TextView) itemView
				.findViewById(R.id.petNameTextView);

		// Reads the first pet, so every account shown needs at least one pet in its list.
		petNameTextView.setText(accountList.get(position).getPetList().get(0)
				.getName() + " ");

		RoundedImageView fotoUserImageView = (RoundedImageView) itemView
				.findViewById(R.id.fotoUserImageView);

		RoundedImageView fotoDogImageView = (RoundedImageView) itemView
				.findViewById(R.id.fotoDogImageView);

		// Looks up the cached bitmap by account id and falls back to the plug drawable. When the
		// photo arrives later, the refresh rebuilds this page with the bitmap.
		if (cacheAccountPhoto.get(accountList.get(position).getId()) != null) {
			fotoUserImageView.setImageBitmap(cacheAccountPhoto
					.get(accountList.get(position).getId()));
		} else {
			fotoUserImageView.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.plug));
		}

		if (cachePetPhoto.get(accountList.get(position).getPetList().get(0)
				.getId()) != null) {
			fotoDogImageView.setImageBitmap(cachePetPhoto.get(accountList.get(
					position).getPetList().get(0).getId()));
		} else {
			fotoDogImageView.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.plug));
		}

		FrameLayout sandMessButton = (FrameLayout) itemView
				.findViewById(R.id.sandMessButton);

		sandMessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens a chat with this page's account. The cast to Activity means the adapter
				// must be created with an Activity as its context.
				Intent chatIntent = new Intent(context,
						ChatActivity.class);
				chatIntent.putExtra("accountId", account.getId());
				((Activity)context).startActivityForResult(chatIntent, 0);
			}
		});

		// One listener shared by the name and pet-name views. It passes the account and first-pet
		// details as extras and adds "city" only when an address exists.
		View.OnClickListener openProfileListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, AccountActivity.class);
				intent.putExtra("accountId", account.getId());
				intent.putExtra("firstName", account.getFirstName());
				intent.putExtra("lastName", account.getLastName());
				intent.putExtra("petId", account.getPetList().get(0).getId());
				intent.putExtra("petName", account.getPetList().get(0).getName());
				intent.putExtra("description", account.getDescription());
				intent.putExtra("petSex", account.getPetList().get(0).getSex());
				if(account.getAddress()!=null)
				{intent.putExtra("city", account.getAddress().getCity());}
				intent.putExtra("petBirthDate", account.getPetList().get(0).getBirthDate());
				intent.putExtra("petBreedId", account.getPetList().get(0).getBreedId());
				intent.putExtra("isFriend", account.getIsFriend());
				intent.putExtra("xmppUsername", account.getXmppUsername());
				((Activity)context).startActivityForResult(intent, 0);
			}
		};

		namesTextView.setOnClickListener(openProfileListener);
		petNameTextView.setOnClickListener(openProfileListener);

		final RoundedImageView acceptPetBook = (RoundedImageView) itemView
				.findViewById(R.id.acceptPetBook);

		final RoundedImageView rejectPetBook = (RoundedImageView) itemView
				.findViewById(R.id.rejectPetBook);

		// A null isPicker counts as not picked, so the buttons are shown.
		if (account.getIsPicker() != null && account.getIsPicker() == true) {
			acceptPetBook.setVisibility(View.GONE);
			rejectPetBook.setVisibility(View.GONE);
		} else {
			acceptPetBook.setVisibility(View.VISIBLE);
			rejectPetBook.setVisibility(View.VISIBLE);
		}

		acceptPetBook.setOnTouchListener(new RoundedImageView.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The action fires on ACTION_DOWN rather than on release. Returning true consumes
				// every touch event, and ACTION_CANCEL only restores the unpressed image.
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// The flag is set on the list's own Account object, so a rebuilt page for this
					// position keeps the buttons hidden.
					account.setIsPicker(true);
					pos = position;
					acceptPetBook.setVisibility(View.GONE);
					rejectPetBook.setVisibility(View.GONE);
					acceptPetBook.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.petbook_accept_clicked));
					
					apiService.likeAccount(authToken, account.getId(), new MyCallback<ApiResponse>() {
						@Override
						public void success(ApiResponse apiResponse, Response response) {
							Log.w("Like activity success", "");
							Toast.makeText(context, context.getString(R.string.likeAccountSuccess), Toast.LENGTH_LONG).show();
							// Example: liking position 2 sets pos to 2. If the user then rejects
							// position 3 before this reply arrives, pos is 3 and this callback
							// does not move the pager.
							if(pos==position){viewPager.setCurrentItem(position+1);}
						}

						@Override
						public void failure(RetrofitError error) {
							Log.w("Like account fail", error.getMessage() + " " + error.getBody());
						}
					});
					
					break;
				}

				case MotionEvent.ACTION_CANCEL:
					acceptPetBook.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.petbook_accept));
					break;
					
				}
				return true;
			}
		});

		  rejectPetBook.setOnTouchListener(new View.OnTouchListener() {
		     
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		      switch (motionEvent.getAction()) {
		      case MotionEvent.ACTION_DOWN: {
		    	  rejectPetBook.setImageDrawable(context.getResources().getDrawable(R.drawable.petbook_reject_clicked));
		    	  // Reject marks the account as picked just like accept, so both buttons stay
		    	  // hidden on later rebuilds.
		    	  account.setIsPicker(true);
		    	  pos=position;
		    	  acceptPetBook.setVisibility(View.GONE);
					rejectPetBook.setVisibility(View.GONE);

					// On failure the error is only logged; the buttons remain hidden and the pager
					// stays on this page.
					apiService.deleteLikeAccount(authToken, account.getId(), new MyCallback<ApiResponse>() {
						@Override
						public void success(ApiResponse apiResponse, Response response) {
							if(pos==position){viewPager.setCurrentItem(position+1);}
						}

						@Override
						public void failure(RetrofitError error) {
							Log.w("Dislake account fail", error.getMessage() + " " + error.getBody());
						}
					});
		        break;
		      }
		       
		      case MotionEvent.ACTION_CANCEL:
		    	  rejectPetBook.setImageDrawable(context.getResources().getDrawable(R.drawable.petbook_reject));
		        break;
		         
		      }
		      return true;
		    }
		  });

		((ViewPager) container).addView(itemView);

		// Returns the view itself as the page key, which is what isViewFromObject and destroyItem
		// expect.
		return itemView;
	}

	/**
	 * Removes the page view that instantiateItem added to the container.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager) container).removeView((RelativeLayout) object);
	}
	
	/**
	 * Replaces the shared list's contents in place and then rebuilds all pages.
	 */
	public void update(List<Account> accountList)
    {
		this.accountList.clear();
		this.accountList.addAll(accountList);
        notifyDataSetChanged();
    }
	
	// forces all pages to be recreated on notifyDataSetChanged
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}

}
