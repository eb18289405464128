/*
 * Adds five buttons, in this order, to the shared category menu layout once the top bar is set.
 * The first four pass an ActivityType extra that tells the opened screen what to log; the
 * appointment button passes null, so its screen opens with no extra at all.
 */
package belrerex.activities;

import android.os.Bundle;

import belrerex.pojos.enums.ActivityType;

/**
 * Health menu: food, water and hygiene (ActivityCreateActivity), a vet visit (VetVisitActivity)
 * and a vet appointment (CalendarEventCrateActivity).
 */
public class HealthActivity extends TopBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_menu);
		setTopBar(getString(R.string.health));
		addMenuButton(getString(R.string.easting), ActivityCreateActivity.class, ActivityType.HEALTH_FOOD);
		addMenuButton(getString(R.string.drinking), ActivityCreateActivity.class, ActivityType.HEALTH_WATER);
		addMenuButton(getString(R.string.hygiene), ActivityCreateActivity.class, ActivityType.HEALTH_HYGIENE);
		addMenuButton(getString(R.string.vetVisit), VetVisitActivity.class, ActivityType.HEALTH_DOCTOR);
		addMenuButton(getString(R.string.vetAppointment), CalendarEventCrateActivity.class, null);
	}
}
