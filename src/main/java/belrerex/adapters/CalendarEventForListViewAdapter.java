/*
 * Builds one red-themed timeline row per calendar event for a list view, using the same row layout
 * and the same rules as the activity rows for start markers, the bottom dashed image and the day
 * header. The event name goes into the type label. The second line shows the location when there
 * is one and the description otherwise. A usable description is also copied into its own view.
 * Header, line and time circle are always painted red, and the like area is hidden when the layout
 * has one.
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
import belrerex.pojos.CalendarEvent;

public class CalendarEventForListViewAdapter extends ArrayAdapter<CalendarEvent> {

	private LayoutInflater inflater;
	private int resource;
	private Context context;
	/**
	 * The list given to the constructor, read only to find the last position.
	 */
	List<CalendarEvent> objects;
	
	public CalendarEventForListViewAdapter(Context ctx, int resourceId, List<CalendarEvent> objects) {
		super(ctx, resourceId, objects);
		this.resource=resourceId;
		this.inflater=LayoutInflater.from(ctx);
		this.context=ctx;
		this.objects=objects;
	    }
	
	@SuppressLint("SimpleDateFormat")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated per call without reusing convertView, so visibility changes made
		// for one event never carry over to another.
		RelativeLayout view = (RelativeLayout) inflater.inflate(this.resource, null);  

		CalendarEvent calendarEvent= getItem(position);
		
		
		FrameLayout startFrameLayout=(FrameLayout) view.findViewById(R.id.startFrameLayout);
		FrameLayout startLineFrameLayout=(FrameLayout) view.findViewById(R.id.startLineFrameLayout);
		TextView distancetextView=(TextView)view.findViewById(R.id.distancetextView);
		// The final position, size minus one, shows the start markers instead of the bottom dashed
		// image.
		if(position==(objects.size()-1)){
			startFrameLayout.setVisibility(FrameLayout.VISIBLE);
			startLineFrameLayout.setVisibility(FrameLayout.VISIBLE);
			ImageView dashetBottom=(ImageView) view.findViewById(R.id.dashetBottom);
			dashetBottom.setVisibility(ImageView.GONE);
		}
		                    
		// Position 0 always shows its header; the comparison uses yyyy-MM-dd strings in the
		// default time zone.
		if(position>0){
			CalendarEvent calendarEventPrev=getItem(position - 1);
			// hide the date header when the previous event falls on the same day
			DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			if(dayFormat.format(calendarEventPrev.getCreationDate()).equals(dayFormat.format(calendarEvent.getCreationDate()))){
                FrameLayout dateFrameLayout=(FrameLayout) view.findViewById(R.id.dateFrameLayout);
                dateFrameLayout.setVisibility(FrameLayout.GONE);
                FrameLayout lineFrameLayout=(FrameLayout) view.findViewById(R.id.lineFrameLayout);
                lineFrameLayout.setVisibility(FrameLayout.GONE);
			}
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		TextView dateTextView=(TextView) view.findViewById(R.id.dateTextView);
		String dateString=df.format(calendarEvent.getCreationDate());
		dateTextView.setText(dateString);
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		dateString = timeFormat.format(calendarEvent.getCreationDate());
		TextView timeTextView=(TextView) view.findViewById(R.id.time);
		timeTextView.setText(dateString);
		// The description is written to the second line first so that a non-null location below
		// can replace it; an event with only a description shows it there, one with both shows the
		// location.
		if(calendarEvent.getDescription()!=null){
			if(!calendarEvent.getDescription().equals("null")){
				distancetextView.setText(calendarEvent.getDescription());
				distancetextView.setVisibility(TextView.VISIBLE);
			}
		}
		
		// The header views are looked up again because the earlier references exist only inside
		// the same-day block; repainting them is harmless when they are already GONE.
		FrameLayout dateFrameLayout=(FrameLayout) view.findViewById(R.id.dateFrameLayout);
		FrameLayout lineFrameLayout=(FrameLayout) view.findViewById(R.id.lineFrameLayout);
		dateFrameLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#d73d32")));
		lineFrameLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#d73d32")));
		timeTextView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.circle_red));
		LinearLayout likeLinearLayout=(LinearLayout) view.findViewById(R.id.likeLinearLayout);
		TextView activityTypeTextView=(TextView) view.findViewById(R.id.activityTypeTextView);
		// A null name leaves the type label at the layout's default text.
		if(calendarEvent.getName()!=null){
			activityTypeTextView.setText(calendarEvent.getName());
		}
		if(calendarEvent.getLocation()!=null){
			distancetextView.setText(calendarEvent.getLocation());
			distancetextView.setVisibility(TextView.VISIBLE);
		}
		// As above, null and the literal text "null" count as no description.
		if(calendarEvent.getDescription()!=null && !calendarEvent.getDescription().equals("null")){
			TextView descTextView=(TextView) view.findViewById(R.id.descTextView);
			descTextView.setText(calendarEvent.getDescription());
			descTextView.setVisibility(TextView.VISIBLE);
		}
		if(likeLinearLayout!=null)
			likeLinearLayout.setVisibility(LinearLayout.GONE);
		return view;
		
	}
}
