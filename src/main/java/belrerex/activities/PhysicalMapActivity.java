/*
 * Builds up distance and a waypoint string from every GPS fix while a chronometer counts from the
 * moment the screen opens. Finish hands all three, with the activity type, to the summary as
 * extras and closes this screen. The listener field holds the running state and stays registered
 * until onDestroy removes it.
 */
package belrerex.activities;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import belrerex.pojos.enums.ActivityType;

/**
 * Records a walk, run or ride ("ActivityType" extra) from GPS updates: route, distance and elapsed
 * time. Finish opens SummaryPhysicalActivityActivity with them. No map is drawn.
 */
public class PhysicalMapActivity extends TopBarActivity {

	private ActivityType activityType;
	private LocationManager locationManager;
	/**
	 * Previous fix; null before the first one.
	 */
	private Location lastLocation;
	// metres
	private double distance = 0;
	// "lat,lng;lat,lng" as the summary reads it
	private StringBuilder wayPoints = new StringBuilder();
	private TextView distanceTextView;
	private Chronometer chronometer;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The first fix only sets the start point: later fixes 120 m and then 80 m apart give
			// 200 m, shown as "0.20 km".
			if (lastLocation != null)
				distance += lastLocation.distanceTo(location);
			lastLocation = location;
			// The separator goes only between points, so a single fix gives "lat,lng" with no
			// semicolon.
			if (wayPoints.length() > 0)
				wayPoints.append(";");
			wayPoints.append(location.getLatitude()).append(",").append(location.getLongitude());
			distanceTextView.setText(String.format("%.2f km", distance / 1000));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_physical_map);
		setTopBar(getString(R.string.physicalActivity));
		activityType = (ActivityType) getIntent().getSerializableExtra("ActivityType");
		distanceTextView = (TextView) findViewById(R.id.distanceTextView);

		chronometer = (Chronometer) findViewById(R.id.timeChronometer);
		// Base is now, so the elapsed time starts at zero.
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// 0 ms and 0 m ask for every GPS fix.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

		findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PhysicalMapActivity.this, SummaryPhysicalActivityActivity.class);
				// Kilometres as text: 2500 m becomes "2.5".
				intent.putExtra("distance", String.valueOf(distance / 1000));
				intent.putExtra("activityType", activityType);
				// milliseconds, though the key says seconds
				intent.putExtra("seconds", String.valueOf(SystemClock.elapsedRealtime() - chronometer.getBase()));
				intent.putExtra("wayPointList", wayPoints.toString());
				startActivity(intent);
				// finish leads to onDestroy, which stops the GPS updates.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Updates stop however the screen ends.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
}
