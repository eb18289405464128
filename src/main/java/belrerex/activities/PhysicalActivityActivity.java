/*
 * Menu screen for physical activities with message and notification counters in the header and
 * four tiles. The walk, run and cycle tiles open PhysicalMapActivity with the matching
 * ActivityType extra, but only when both the GPS and the network location providers are on.
 * Otherwise Tools.showDialog is shown instead. The alarm tile opens AlarmActivity without any
 * location check. Analytics tracking starts in onCreate and stops in onStop.
 */
package belrerex.activities;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import belrerex.pojos.enums.ActivityType;
import belrerex.tools.Tools;

public class PhysicalActivityActivity extends BelreRexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_physical);
		// Paired with activityStop in onStop so the analytics session covers exactly the visible
		// lifetime of this screen.
		EasyTracker.getInstance(this).activityStart(this); 
		
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getString(R.string.physicalActivity));
		
		TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
		// Passes the counter views to inherited helpers, and setMessageButtonEvent wires the
		// message button the same inherited way.
		getUnReadMessagesCount(unReadMessagesTextView);
		setMessageButtonEvent();
		
		TextView notSeenCountTextView = (TextView) findViewById(R.id.notSeenCountTextView);
		getNotificationNotSeenCount(notSeenCountTextView);

		ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);

		notificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PhysicalActivityActivity.this, NotificationListActivity.class);
				startActivity(intent);
			}
		});
		
		setMenuEvents();

	}
	
	// go back to the previous screen
	public void goBack(View v){
		super.onBackPressed();
	}
	
	
	/**
	 * Attaches one click listener per tile. The tiles differ only in the ActivityType extra they
	 * pass, except the alarm tile, which skips the location check.
	 */
	public void setMenuEvents(){

		FrameLayout walkButton = (FrameLayout) findViewById(R.id.walkButton);
		walkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The providers are checked at click time, so turning location on and coming back
				// works without recreating the activity.
				if(isGpsEnabled())
				{
					Intent intent = new Intent(PhysicalActivityActivity.this, PhysicalMapActivity.class);
					// The enum travels as a Serializable extra under the key "ActivityType", which
					// the receiving screen reads.
					intent.putExtra("ActivityType", ActivityType.WALKING);
					startActivity(intent);
				}
				else
				{
					Tools.showDialog(PhysicalActivityActivity.this);
				}
			}
		});
		
		FrameLayout runningButton = (FrameLayout) findViewById(R.id.runningButton);
		runningButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(isGpsEnabled()){
					Intent intent = new Intent(PhysicalActivityActivity.this, PhysicalMapActivity.class);
					intent.putExtra("ActivityType", ActivityType.RUNNING);
					startActivity(intent);
				}
				else
				{
					Tools.showDialog(PhysicalActivityActivity.this);
				}
			}
		});
		
		FrameLayout cycleButton = (FrameLayout) findViewById(R.id.cycleButton);
		cycleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(isGpsEnabled()){
					Intent intent = new Intent(PhysicalActivityActivity.this, PhysicalMapActivity.class);
					intent.putExtra("ActivityType", ActivityType.CYCLING);
					startActivity(intent);
				}
				else
				{
					Tools.showDialog(PhysicalActivityActivity.this);
				}
			}
		});
		
		FrameLayout alarmFrameLayout = (FrameLayout) findViewById(R.id.alarmFrameLayout);
		alarmFrameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// No location check here, since the alarm screen does not need a map.
				Intent intent = new Intent(PhysicalActivityActivity.this, AlarmActivity.class);
				intent.putExtra("ActivityType", ActivityType.ALARM);
				startActivity(intent);
			}
		});

		
	}
	
	// both the GPS and the network provider have to be enabled
	private boolean isGpsEnabled()
	{
		// Example: GPS on and network off gives false, so the tiles show the dialog; only both on
		// gives true.
		LocationManager locationManager = (LocationManager) PhysicalActivityActivity.this.getSystemService(LOCATION_SERVICE);
	    boolean enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    boolean enabledNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    
	    if(!enabledGPS || !enabledNetwork)
	    {
	    	return false;
	    }
	    else
	    {
	    	return true;
	    }
	    
	}
	


	@Override 
	public void onStop() { 
		super.onStop(); 
		// Stops the analytics tracking started in onCreate.
		EasyTracker.getInstance(this).activityStop(this); 
	}


}
