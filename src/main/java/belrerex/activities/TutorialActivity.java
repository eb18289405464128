/*
 * Shows one tutorial page for a category passed in the launching intent. It fills the name and
 * description from two parallel string arrays at the category's index, and picks a large icon per
 * category. It loads the current account's Settings, creating and saving one if none exists, so
 * the Next handler always has a record to change. Pressing Next clears that category's tutorial
 * flag, opens the matching feature screen and saves the settings. For POI, the flag is cleared and
 * the screen opened only when GPS is on; otherwise a dialog is shown.
 */
package belrerex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import belrerex.enums.TuturialCategory;
import belrerex.pojos.Settings;
import belrerex.tools.Tools;

public class TutorialActivity extends BelreRexActivity {

    /**
     * Set in onCreate from the intent and read again by the Next click handler. Clicks can only
     * arrive after onCreate has returned, so it is always assigned by then.
     */
    private TuturialCategory tuturialCategory;
    /**
     * Shared between onCreate, which guarantees it is non-null, and the click handler, which
     * changes one flag and then saves it.
     */
    private Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuturial);
        // Both arrays are read at the same getIndex() value, so each must have an entry at every
        // category index, in the same order.
        String[] description = getResources().getStringArray(R.array.tuturial_description);
        String[] categories =  getResources().getStringArray(R.array.tuturial_categories);

        // The caller must put a TuturialCategory under the key "tuturialCategory". getIndex() is
        // called on it right away, and both switches below depend on it.
        tuturialCategory = (TuturialCategory)getIntent().getSerializableExtra("tuturialCategory");
        TextView nameTextView = (TextView)findViewById(R.id.nameTextView);
        nameTextView.setText(categories[tuturialCategory.getIndex()]);
        TextView descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(description[tuturialCategory.getIndex()]);
        ImageView iconImageView = (ImageView)findViewById(R.id.IconImageView);

        settings = Settings.getCurrentSetting(getCurrentAccount().getAccountId());
        // On an account's first visit, a new Settings bound to the account id is saved at once, so
        // later getCurrentSetting calls for that account find it.
        if(settings==null)
        {
            settings = new Settings();
            settings.setAccountId(getCurrentAccount().getAccountId());
            settings.save();
        }

        // A category with no case here, such as PETBOOK, leaves the icon as the layout set it.
        switch (tuturialCategory)
        {
            case POI:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.poi_big));
                break;
            case HISTORY:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.history_big));
                break;
            case FRIENDS:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.friend_big));
                break;
            case PSYCHICAL:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.psychical_big));
                break;
            case HEALTH:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.health_big));
                break;
            case FUN:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.fun_big));
                break;
            case EDUCATION:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.education_big));
                break;
            // Both splash variants show the same white logo.
            case SPLASH_SCREEN:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.logowhite));
                break;
            case SPLASH_SCREEN_SOCIAL:
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.logowhite));
                break;
        }

        FrameLayout nextButton = (FrameLayout)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each case sets one tutorial flag to false before starting its target screen.
                // This activity is not finished, so it stays on the back stack.
                switch (tuturialCategory)
                {
                    case PETBOOK:
                        settings.setIsPetbookTuturial(false);
                        startActivity(new Intent(TutorialActivity.this, PetBookActivity.class));
                        break;
                    case POI:
                        // With GPS off, the POI flag stays set and no screen opens, so the user
                        // can turn GPS on and press Next again.
                        if(Tools.isGpsEnabled(TutorialActivity.this))
                        {
                            settings.setIsPoiTuturial(false);
                            Intent intent = new Intent(TutorialActivity.this, POIActivity.class);
                            startActivity(intent);
                        } else
                        Tools.showDialog(TutorialActivity.this);
                        break;
                    case HISTORY:
                        settings.setIsHistoryTuturial(false);
                        // This intent is declared inside the HISTORY case, but a switch shares one
                        // scope, so later cases reuse the variable and assign it before use.
                        Intent intent = new Intent(TutorialActivity.this, HistoryActivity.class);
                        startActivity(intent);
                        break;
                    case FRIENDS:
                        settings.setIsFriendTuturial(false);
                        intent = new Intent(TutorialActivity.this, FriendListActivity.class);
                        startActivity(intent);
                        break;
                    case PSYCHICAL:
                        settings.setIsPhysicalTuturial(false);
                        intent = new Intent(TutorialActivity.this, PhysicalActivityActivity.class);
                        startActivity(intent);
                        break;
                    case HEALTH:
                        settings.setIsHealthTuturial(false);
                        intent = new Intent(TutorialActivity.this, HealthActivity.class);
                        startActivity(intent);
                        break;
                    case FUN:
                        settings.setIsFunTuturial(false);
                        intent = new Intent(TutorialActivity.this, FunActivity.class);
                        startActivity(intent);
                        break;
                    case EDUCATION:
                        settings.setIsEducationTuturial(false);
                        intent = new Intent(TutorialActivity.this, EducationActivity.class);
                        startActivity(intent);
                        break;
                    // Both splash variants clear the same splash flag and go to the dashboard.
                    case SPLASH_SCREEN_SOCIAL:
                        settings.setIsSplashScreen(false);
                        intent = new Intent(TutorialActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        break;
                    case SPLASH_SCREEN:
                        settings.setIsSplashScreen(false);
                        intent = new Intent(TutorialActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        break;

                }

                // Runs after every branch, including POI with GPS off, so any flag cleared above
                // is saved at once.
                settings.save();
            }
        });




    }
}
