/*
 * Builds one row per account for a friends list. Each row shows the names, the first pet's name
 * when there is one, a mutual-friends line, a friend badge with a remove button, and photos from
 * two caller-supplied caches. The public isPicker flag is read for every row and hides the badge
 * and remove button for all accounts while it is true. Both cache maps are dereferenced on each
 * call, so they must be assigned before the list is shown.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.Account;

public class FriendForListViewAdapter extends ArrayAdapter<Account> {
	
	private LayoutInflater inflater;
	private int resource;
	private Context context;
	List<Account> objects;
	
	/**
	 * Photo caches keyed by account id and by pet id; a missing or null entry yields the plug
	 * drawable.
	 */
	public Map<Long,Bitmap> cacheAccountPhoto;
	public Map<Long,Bitmap> cachePetPhoto;
	
	/**
	 * When true, rows drop the friend badge and remove button regardless of friendship.
	 */
	public boolean isPicker=false;

	
	public FriendForListViewAdapter(Context ctx, int resourceId,
			List<Account> objects) {
		super(ctx, resourceId, objects);
		this.resource=resourceId;
		this.inflater=LayoutInflater.from(ctx);
		this.context=ctx;
		this.objects=objects;
	    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(this.resource, null);  
	   
		Account account= getItem(position);
		
		TextView namesTextView=(TextView) view.findViewById(R.id.namesTextView);
		namesTextView.setText(account.getFirstName()+" "+account.getLastName());
		TextView petNameTextView=(TextView) view.findViewById(R.id.petNameTextView);
		// Accounts with no pets keep the layout's default pet name text.
		if(account.getPetList().size()>0)
			petNameTextView.setText(account.getPetList().get(0).getName());
		TextView mutualFriendsTextView=(TextView) view.findViewById(R.id.mutualFriendsTextView);
		// The common friend count is compared as a string: "0" selects the no-mutual-friends text,
		// while "3" gives the mutual-friends text followed by " 3".
		if(account.getCommonFriendCount().equals("0"))
			mutualFriendsTextView.setText(context.getString(R.string.noMutualFriends));
		else mutualFriendsTextView.setText(context.getString(R.string.mutualFriends)+" "+account.getCommonFriendCount());
		
		
		
		ImageView isFriendImageView=(ImageView)view.findViewById(R.id.isFriendImageView);
		// Non-friends and every row in picker mode get an INVISIBLE badge, which keeps its space,
		// and a GONE remove button; friends outside picker mode keep the remove button as the
		// layout defines it.
		if (!account.getIsFriend() || isPicker){
			isFriendImageView.setVisibility(ImageView.INVISIBLE);
			FrameLayout removeButton=(FrameLayout) view.findViewById(R.id.removeButton);
			removeButton.setVisibility(FrameLayout.GONE);
		}
		else isFriendImageView.setVisibility(ImageView.VISIBLE);
		
		RoundedImageView fotoUserImageView=(RoundedImageView)view.findViewById(R.id.fotoUserImageView);
		RoundedImageView fotoDogImageView=(RoundedImageView)view.findViewById(R.id.fotoDogImageView);
		
		if(cacheAccountPhoto.get(account.getId())!=null){
			fotoUserImageView.setImageBitmap(cacheAccountPhoto.get(account.getId()));
		}
		else fotoUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
		
		// The size check comes first so get(0) is never reached for an account without pets, which
		// then shows the placeholder.
		if(account.getPetList().size()>0 && (cachePetPhoto.get(account.getPetList().get(0).getId()) != null))
			fotoDogImageView.setImageBitmap(cachePetPhoto.get(account.getPetList().get(0).getId()));
		else fotoDogImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
		
		return view;	
	}
}
