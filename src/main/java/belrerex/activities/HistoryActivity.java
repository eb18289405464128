/*
 * Shows the history screen: a ViewPager with history pages and four action-bar tabs (activity,
 * education, fun, health) that stay in step with each other. Picking a tab moves the pager, and
 * swiping the pager selects the matching tab, so tab and page positions are used as the same
 * index. The activity also gives its fragments the application object and the current account.
 */
package belrerex.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import java.util.List;

import belrerex.adapters.HistoryFragmentPageAdapter;
import belrerex.pojos.Account;

public class HistoryActivity extends ActionBarActivity implements ActionBar.TabListener {

    /**
     * Supplies the pages by index; the four tabs below are added in the order whose positions
     * become those page indexes.
     */
    private HistoryFragmentPageAdapter pagerAdapter;
    private ViewPager viewpager;
    private ActionBar actionbar;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	

	    // The pager is assigned before any tab is added, so onTabSelected can already use it when
	    // a tab selection is raised during setup.
	    viewpager = (ViewPager) findViewById(R.id.pager);
	    pagerAdapter = new HistoryFragmentPageAdapter(getSupportFragmentManager());

	    actionbar = getSupportActionBar();
	    // Gives the action bar a transparent background colour from resources.
	    actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
	    viewpager.setAdapter(pagerAdapter);
	    actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	
	    ActionBar.Tab activitiesTab = actionbar.newTab().setText(getString(R.string.activity)).setTabListener(this);
	    ActionBar.Tab educationTab = actionbar.newTab().setText(getString(R.string.education)).setTabListener(this);
	    ActionBar.Tab funTab = actionbar.newTab().setText(getString(R.string.fun)).setTabListener(this);
	    ActionBar.Tab healthTab = actionbar.newTab().setText(getString(R.string.health)).setTabListener(this);

	    actionbar.addTab(activitiesTab);
	    actionbar.addTab(educationTab);
	    actionbar.addTab(funTab);
	    actionbar.addTab(healthTab);

	    // keep the selected tab in sync with the swiped page
	    viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		    @Override
		    public void onPageSelected(int page) {
		        // Selecting the tab raises onTabSelected, which sets the pager to the page it is
		        // already showing.
		        actionbar.setSelectedNavigationItem(page);
		    }

		    @Override
		    public void onPageScrolled(int page, float offset, int offsetPixels) {
            }

		    @Override
		    public void onPageScrollStateChanged(int state) {
            }
	    });
    }

    @Override
    public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
        // Tab position 0 to 3 maps straight to page 0 to 3, e.g. the fun tab (position 2) shows
        // page 2.
        viewpager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts like the back button and reports the item as
            // handled.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public BelreRexApplication getApp() {
        return (BelreRexApplication) getApplication();
    }

    /**
     * Treats the first of all stored Account records as the signed-in account, and returns null
     * when none is stored.
     */
    public Account getCurrentAccount(){
        Account account = null;
        List<Account> accounts = Account.listAll(Account.class);

        if(accounts.size() > 0)
        {
            account = Account.listAll(Account.class).get(0);
        }
        return account;
    }

}
