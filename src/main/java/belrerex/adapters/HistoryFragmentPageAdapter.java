/*
 * Supplies the four pages of a history ViewPager: positions 0 to 3 create new physical activity,
 * education, fun and health history fragments, each a HistoryFragment.
 */
package belrerex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import belrerex.activities.ActivityPhysicalHistoryFragment;
import belrerex.activities.EducationHistoryFragment;
import belrerex.activities.FunHistoryFragment;
import belrerex.activities.HealthHistoryFragment;
import belrerex.activities.HistoryFragment;

public class HistoryFragmentPageAdapter extends FragmentPagerAdapter {

    public HistoryFragmentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        // Any position outside 0 to 3 returns null; getCount keeps the pager within that range.
        HistoryFragment fragment = null;

        switch (position) {
            case 0:
                fragment = new ActivityPhysicalHistoryFragment();

                break;
            case 1:
                fragment = new EducationHistoryFragment();

                break;
            case 2:
                fragment = new FunHistoryFragment();

                break;
            case 3:
                fragment = new HealthHistoryFragment();

                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 4;
    }
}
