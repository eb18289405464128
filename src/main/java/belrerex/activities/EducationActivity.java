/*
 * Fills the shared category menu layout with two buttons; each passes its ActivityType as the
 * "ActivityType" extra so ActivityCreateActivity knows which kind of teaching to log. setTopBar
 * comes after setContentView because it looks up the top bar views.
 */
package belrerex.activities;

import android.os.Bundle;

import belrerex.pojos.enums.ActivityType;

/**
 * Education menu: outdoor or home teaching, each logged with ActivityCreateActivity.
 */
public class EducationActivity extends TopBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_menu);
		setTopBar(getString(R.string.education));
		addMenuButton(getString(R.string.educationOutdoor), ActivityCreateActivity.class, ActivityType.TEACHING_AIR);
		addMenuButton(getString(R.string.educationInHome), ActivityCreateActivity.class, ActivityType.TEACHING_HOME);
	}
}
