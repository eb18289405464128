/*
 * Fills the shared category menu layout with two buttons, each opening ActivityCreateActivity with
 * its own ActivityType extra; the top bar is set only after setContentView so its views exist.
 */
package belrerex.activities;

import android.os.Bundle;

import belrerex.pojos.enums.ActivityType;

/**
 * Fun menu: outdoor or home fun, each logged with ActivityCreateActivity.
 */
public class FunActivity extends TopBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_menu);
		setTopBar(getString(R.string.fun));
		addMenuButton(getString(R.string.funOutdoor), ActivityCreateActivity.class, ActivityType.FUN_AIR);
		addMenuButton(getString(R.string.funInHome), ActivityCreateActivity.class, ActivityType.FUN_HOME);
	}
}
