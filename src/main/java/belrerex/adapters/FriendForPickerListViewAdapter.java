/*
 * Builds one row per account for choosing friends. A check image is shown only for accounts whose
 * getIsPicker is true. Each row carries a ViewHolder as its plain tag, and also the inner
 * friendLinearLayout under that layout's id. That inner layout carries the row's position as its
 * tag, so code holding either view can get back to the position. Names, the first pet, the
 * mutual-friends text and the photos are filled in the same way as in the plain friends list. The
 * two public cache maps must be set before rows are drawn.
 */
package belrerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.Account;

public class FriendForPickerListViewAdapter extends ArrayAdapter<Account> {
	
	private LayoutInflater inflater;
	private int resource;
	private Context context;
	List<Account> objects;
	/**
	 * Photo caches keyed by account id and by pet id, read on every getView call.
	 */
	public Map<Long,Bitmap> cacheAccountPhoto;
	public Map<Long,Bitmap> cachePetPhoto;
	
	public FriendForPickerListViewAdapter(Context ctx, int resourceId,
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
		// A new holder is made on every call because each row is freshly inflated; it only wraps
		// the marked layout.
		ViewHolder viewHolder;
		viewHolder= new ViewHolder();
		viewHolder.isMarkedRelativeLayout=(RelativeLayout)view.findViewById(R.id.friendLinearLayout);
		view.setTag(viewHolder);
		// The same inner layout is also stored under its own id as a keyed tag, alongside the
		// holder in the plain tag.
		view.setTag(R.id.friendLinearLayout, viewHolder.isMarkedRelativeLayout);
		// The position is stored as an Integer tag on the inner layout, for example 3 for the
		// fourth row.
		viewHolder.isMarkedRelativeLayout.setTag(position);
		// The check image is searched inside the marked layout rather than the whole row.
		ImageView imageView=(ImageView)viewHolder.isMarkedRelativeLayout.findViewById(R.id.isFriendImageView);
		
		// Unmarked accounts get GONE, so the image takes no space; marked ones show it.
		if (!account.getIsPicker())
			imageView.setVisibility(ImageView.GONE);
		else imageView.setVisibility(ImageView.VISIBLE);
			
		
		
		
		TextView namesTextView=(TextView) view.findViewById(R.id.namesTextView);
		namesTextView.setText(account.getFirstName()+" "+account.getLastName());
		TextView petNameTextView=(TextView) view.findViewById(R.id.petNameTextView);
		if(account.getPetList().size()>0)
			petNameTextView.setText(account.getPetList().get(0).getName());
		TextView mutualFriendsTextView=(TextView) view.findViewById(R.id.mutualFriendsTextView);
		// As in the plain list, "0" selects the no-mutual-friends text and any other string is
		// appended to the mutual-friends text.
		if(account.getCommonFriendCount().equals("0"))
			mutualFriendsTextView.setText(context.getString(R.string.noMutualFriends));
		else mutualFriendsTextView.setText(context.getString(R.string.mutualFriends)+" "+account.getCommonFriendCount());	
		
		
		
		RoundedImageView fotoUserImageView=(RoundedImageView)view.findViewById(R.id.fotoUserImageView);
		RoundedImageView fotoDogImageView=(RoundedImageView)view.findViewById(R.id.fotoDogImageView);
		
		if(cacheAccountPhoto.get(account.getId())!=null){
			fotoUserImageView.setImageBitmap(cacheAccountPhoto.get(account.getId()));
		}
		else fotoUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
		
		// The pet photo is looked up only when a first pet exists; otherwise the plug drawable is
		// used.
		if(account.getPetList().size()>0 && (cachePetPhoto.get(account.getPetList().get(0).getId()) != null))
			fotoDogImageView.setImageBitmap(cachePetPhoto.get(account.getPetList().get(0).getId()));
		else fotoDogImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
		
		
		return view;	
	}

	/**
	 * Holds the row's marked layout so it can be found through the row's plain tag.
	 */
	static class ViewHolder {
		RelativeLayout isMarkedRelativeLayout;
	}
}
