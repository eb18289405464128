/*
 * Builds one row per comment, showing the author's name after the R.string.and text, the first
 * pet's name, the comment content, its time or date, and two photos. The photos come from two
 * public maps keyed by account id and pet id, which getView reads directly. The caller must
 * therefore assign both maps before the list is drawn. A missing entry falls back to the plug
 * drawable. getView reads the first pet without a size check, so each comment's account needs at
 * least one pet.
 */
package belrerex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import belrerex.activities.R;
import belrerex.pojos.ActivityComment;
import belrerex.tools.Tools;

public class CommentForListViewAdapter extends ArrayAdapter<ActivityComment> {
	
	private LayoutInflater inflater;
	private int resource;	
	private Context context;
	/**
	 * Account photos by account id; a null value for an id shows the placeholder.
	 */
	public Map<Long,Bitmap> cacheAccountPhoto;
	/**
	 * Pet photos by pet id, looked up with the first pet of the comment's account.
	 */
	public Map<Long,Bitmap> cachePetPhoto;
	List<ActivityComment> objects;
	
	public CommentForListViewAdapter(Context ctx, int resourceId,
			List<ActivityComment> objects) {
		super(ctx, resourceId, objects);
		this.resource=resourceId;
		this.inflater=LayoutInflater.from(ctx);
		this.context=ctx;
		this.objects=objects;
	    }
	
	@SuppressLint("SimpleDateFormat")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Every row is inflated anew, so no state from an earlier row is reused.
		RelativeLayout view = (RelativeLayout) inflater.inflate(this.resource, null);  
	   
		ActivityComment activityComment= getItem(position);
		
		TextView namesTextView=(TextView) view.findViewById(R.id.namesTextView);
		namesTextView.setText(context.getString(R.string.and)+" "+activityComment.getAccount().getFirstName()+" "+activityComment.getAccount().getLastName());
		TextView petNameTextView=(TextView) view.findViewById(R.id.petNameTextView);
		petNameTextView.setText(activityComment.getAccount().getPetList().get(0).getName());
		TextView commentTextView=(TextView) view.findViewById(R.id.commentTextView);
		commentTextView.setText(activityComment.getContent());
		TextView timeTextView=(TextView) view.findViewById(R.id.timeTextView);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// When Tools.isBeforeToday is false for the creation date, the format switches from
		// yyyy-MM-dd to HH:mm, so such a comment shows a time like 09:15 instead of a date.
		if(!Tools.isBeforeToday(activityComment.getCreationDate())){
			df=new SimpleDateFormat("HH:mm");
		}
	    String dateString=df.format(activityComment.getCreationDate());
	    
	    timeTextView.setText(dateString);
	    
	    RoundedImageView fotoUserImageView=(RoundedImageView)view.findViewById(R.id.fotoUserImageView);
	    RoundedImageView fotoDogImageView=(RoundedImageView)view.findViewById(R.id.fotoDogImageView);
		// An id with no cached bitmap, or a null one, shows the plug drawable.
		if(cacheAccountPhoto.get(activityComment.getAccount().getId())!=null){
			fotoUserImageView.setImageBitmap(cacheAccountPhoto.get(activityComment.getAccount().getId()));
		}
		else fotoUserImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
		
		if(cachePetPhoto.get(activityComment.getAccount().getPetList().get(0).getId()) != null)
			fotoDogImageView.setImageBitmap(cachePetPhoto.get(activityComment.getAccount().getPetList().get(0).getId()));
		else fotoDogImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.plug));
		
		
		return view;	
	}
}
