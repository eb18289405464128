/*
 * Shows and edits the notification preferences of the signed-in account. The Settings object is
 * loaded once for the current account id. Four click listeners share it: each flips the push,
 * sound, vibration or LED flag and swaps that icon between white_check and white_uncheck. Changes
 * stay on that in-memory object until the Save button calls settings.save(). The header also shows
 * unread and unseen counts through inherited helpers and opens NotificationListActivity from the
 * notification button.
 */
package belrerex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import belrerex.pojos.Settings;

public class NotificationSettingsActivity extends BelreRexActivity {

    /**
     * Loaded in onCreate before any listener is set; every toggle handler reads and writes this
     * same instance, so each icon and its flag change together.
     */
    private Settings settings ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_settings);

        // Must run before the toggles are built, since each initial icon and each click handler
        // depends on this object.
        settings = Settings.getCurrentSetting(getCurrentAccount().getAccountId());



        TextView titleText = (TextView) findViewById(R.id.titleText) ;
        titleText.setText(getString(R.string.notificationSetting));

        TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView) ;

        getUnReadMessagesCount(unReadMessagesTextView);

        setMessageButtonEvent();

        getNotificationNotSeenCount((TextView)findViewById(R.id.notSeenCountTextView)) ;

        ImageView imageView = (ImageView) findViewById(R.id.notificationButton) ;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSettingsActivity.this , NotificationListActivity.class) ;

                NotificationSettingsActivity.this.startActivity(intent);
            }
        });

        final ImageView isPushCheckBox = (ImageView) findViewById(R.id.isPushCheckBox) ;
        // Only the false case is drawn here; a true flag keeps whatever image the layout supplies,
        // so the layout default has to be the checked icon for icon and flag to agree.
        if (!settings.isPush())
        {
            isPushCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
        }

        isPushCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored flag, not the icon, decides the new state, and both are then set; for
                // example a tap while push is true shows white_uncheck and stores false.
                if (settings.isPush()){
                    isPushCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    settings.setIsPush(false);
                } else {
                    isPushCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    settings.setIsPush(true);
                }
            }
        });


        final ImageView isSoundCheckBox = (ImageView) findViewById(R.id.isSoundCheckBox) ;
        if (!settings.isSound())
        {
            isSoundCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
        }
        isSoundCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle scheme as push, applied to the sound flag; vibration and LED below
                // repeat it for their own flags.
                if (settings.isSound()){
                    isSoundCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    settings.setIsSound(false);
                } else {
                    isSoundCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    settings.setIsSound(true);
                }
            }
        });


        final ImageView isVibesCheckBox = (ImageView) findViewById(R.id.isVibesCheckBox) ;
        if (!settings.isVibes())
        {
            isVibesCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
        }

        isVibesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.isVibes()){
                    isVibesCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    settings.setIsVibes(false);
                } else {
                    isVibesCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    settings.setIsVibes(true);
                }

            }
        });

        final ImageView isLedCheckBox = (ImageView) findViewById(R.id.isLedCheckBox);
        if (!settings.isLed())
        {
            isLedCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
        }

        isLedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.isLed()){
                    isLedCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    settings.setIsLed(false);
                } else {
                    isLedCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    settings.setIsLed(true);
                }
            }
        });

        FrameLayout saveButton = (FrameLayout) findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persists all four flags at once; this activity calls save() nowhere else, so
                // toggles made since onCreate are written only if Save is tapped.
                settings.save();
                Toast.makeText(NotificationSettingsActivity.this,getString(R.string.saved) ,Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler bound from the layout; it hands off to the
     * base class back behaviour.
     */
    public void goBack(View v){

        super.onBackPressed();
    }

}
