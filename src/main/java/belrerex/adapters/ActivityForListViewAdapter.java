/*
 * Builds one timeline row per activity for a list view, filling in the date, time, like count,
 * type label and a second line from the item at the given position. Neighbouring items shape each
 * row. The last position shows the start markers and hides the bottom dashed image. A row whose
 * creation day matches the item before it hides its date header and line. Walking, running and
 * cycling items show distance and duration. Other types show their description instead. Items of
 * type CALENDER_EVENT are recoloured red, show their description in a separate view and hide the
 * like area.
 */
package belrerex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import belrerex.activities.R;
import belrerex.pojos.Activity;
import belrerex.pojos.enums.ActivityType;

public class ActivityForListViewAdapter extends ArrayAdapter<Activity> {

	private LayoutInflater inflater;
	private int resource;
	private Context context;
	/**
	 * The list given to the constructor, kept so getView can tell when a position is the last one.
	 */
	List<Activity> objects;
	
	public ActivityForListViewAdapter(Context ctx, int resourceId,
			List<Activity> objects) {
		super(ctx, resourceId, objects);
		resource=resourceId;
		inflater=LayoutInflater.from(ctx);
		this.context=ctx;
		this.objects=objects;
	    }
	
	@SuppressLint("SimpleDateFormat")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each call inflates a fresh row and never reuses convertView, so every visibility and
		// background set below starts from the layout's own defaults and cannot leak from another
		// row.
		RelativeLayout view = (RelativeLayout) inflater.inflate(this.resource, null);  

		Activity act= getItem(position);
		
		FrameLayout startFrameLayout=(FrameLayout) view.findViewById(R.id.startFrameLayout);
		FrameLayout startLineFrameLayout=(FrameLayout) view.findViewById(R.id.startLineFrameLayout);
		TextView distancetextView=(TextView)view.findViewById(R.id.distancetextView);
		// Only position size minus one gets the start markers; with five items that is position 4.
		if(position==(objects.size()-1)){
			startFrameLayout.setVisibility(FrameLayout.VISIBLE);
			startLineFrameLayout.setVisibility(FrameLayout.VISIBLE);
			ImageView dashetBottom=(ImageView) view.findViewById(R.id.dashetBottom);
			dashetBottom.setVisibility(ImageView.GONE);
		}
		                    
		// Position 0 always keeps its date header. The day strings are built with the device's
		// default time zone, so two items at 09:00 and 18:00 on the same local day share one
		// header.
		if(position>0){
			Activity activityPrev=getItem(position-1);
			// hide the date header when the previous item falls on the same day
			DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			if(dayFormat.format(activityPrev.getCreationDate()).equals(dayFormat.format(act.getCreationDate()))){
                FrameLayout dateFrameLayout=(FrameLayout) view.findViewById(R.id.dateFrameLayout);
                dateFrameLayout.setVisibility(FrameLayout.GONE);
                FrameLayout lineFrameLayout=(FrameLayout) view.findViewById(R.id.lineFrameLayout);
                lineFrameLayout.setVisibility(FrameLayout.GONE);
			}
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		TextView dateTextView=(TextView) view.findViewById(R.id.dateTextView);
		String dateString=df.format(act.getCreationDate());
		dateTextView.setText(dateString);
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		dateString = timeFormat.format(act.getCreationDate());
		TextView timeTextView=(TextView) view.findViewById(R.id.time);
		timeTextView.setText(dateString);
		TextView likeCountTextView=(TextView) view.findViewById(R.id.likeCountTextView);
		// A null like count leaves whatever text the layout defines.
		if(act.getLikeCount()!=null){
			likeCountTextView.setText(String.valueOf(act.getLikeCount()));
		}
		TextView activityTypeTextView=(TextView) view.findViewById(R.id.activityTypeTextView);
		
		
		if(act.getActivityType()==ActivityType.WALKING)
			activityTypeTextView.setText(context.getString(R.string.walk));
		if(act.getActivityType()==ActivityType.RUNNING)
			activityTypeTextView.setText(context.getString(R.string.running));
		if(act.getActivityType()==ActivityType.CYCLING)
			activityTypeTextView.setText(context.getString(R.string.cycling));
		// Any type other than the three sports lands here: the description replaces the type label
		// and the distance line is hidden, though a private description below can make it visible
		// again.
		if(act.getActivityType()!=ActivityType.CYCLING && act.getActivityType()!=ActivityType.RUNNING && act.getActivityType()!=ActivityType.WALKING)
		{
			activityTypeTextView.setText(act.getDescription());
			distancetextView.setVisibility(TextView.GONE);
		}
		else{
			// The distance is scaled by 0.001 and shown with a km suffix; strings longer than five
			// characters are cut to four, so 2500 gives "2.5", 1234 gives "1.234" (five
			// characters, kept) and 12345 gives "12.345" cut to "12.3".
			double kilometers = act.getDistance()*0.001;
			
			String distance=String.valueOf(kilometers);
			if(distance.length()>5)
				distance=distance.substring(0, 4);
			// Duration is split as seconds: 3725 gives 1 h, 2 m, 5 s and prints "01:02:05"; hours
			// are not capped at two digits.
			Long h = act.getDuration() / 3600;
			Long m = act.getDuration() % 3600 / 60;
			Long s = act.getDuration() % 60;
			String timeString=String.format("%02d:%02d:%02d", h, m, s);
			distancetextView.setText(distance+"km "+context.getString(R.string.time)+": "+timeString);
		}
		// A private description that is neither null nor the text "null" overwrites the distance
		// line and forces it visible, even for types that hid it above.
		if(act.getPrivateDescription()!=null){
			if(!act.getPrivateDescription().equals("null")){
				distancetextView.setText(act.getPrivateDescription());
				distancetextView.setVisibility(TextView.VISIBLE);
			}
		}
		
		// findViewById returns null when the layout has no view with that id, which is why the
		// like area is checked before it is hidden.
		if(act.getActivityType()==ActivityType.CALENDER_EVENT){
			FrameLayout dateFrameLayout=(FrameLayout) view.findViewById(R.id.dateFrameLayout);
			FrameLayout lineFrameLayout=(FrameLayout) view.findViewById(R.id.lineFrameLayout);
			dateFrameLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#d73d32")));
			lineFrameLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#d73d32")));
			timeTextView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_red));
			LinearLayout likeLinearLayout=(LinearLayout) view.findViewById(R.id.likeLinearLayout);
			if(act.getDescription()!=null){
				
				TextView descTextView=(TextView) view.findViewById(R.id.descTextView);
				descTextView.setText(act.getDescription());
				descTextView.setVisibility(TextView.VISIBLE);
			}
			if(likeLinearLayout!=null)
				likeLinearLayout.setVisibility(LinearLayout.GONE);
		}
		
		
	          


	return view;
		
	}
}
