/*
 * Settings screen that shows unread-message and unseen-notification counts in its header and sends
 * each menu row to its own screen: account update, password change or notification settings.
 * onCreate sets the layout first, because every later findViewById and listener depends on it.
 */
package belrerex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsActivity extends BelreRexActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getString(R.string.settings));

		// The count lookups are handed TextViews from this layout, so they can only run after
		// setContentView.
		TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
		getUnReadMessagesCount(unReadMessagesTextView);
		setMessageButtonEvent();
		setMenuEvents();
		getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
		ImageView imageView = (ImageView) findViewById(R.id.notificationButton);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Code here executes on main thread after user presses button
				Intent intent = new Intent(SettingsActivity.this, NotificationListActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; it leaves this screen the way the Back key
	 * does.
	 */
	public void goBack(View v) {
		super.onBackPressed();
	}

	public void setMenuEvents() {
		FrameLayout profileSettingButton = (FrameLayout) findViewById(R.id.profileSettingButton);
		profileSettingButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingsActivity.this, AccountUpdateActivity.class);

				SettingsActivity.this.startActivity(intent);

			}
		});

		FrameLayout chengePasswordButton = (FrameLayout) findViewById(R.id.chengePasswordButton);
		// Accounts whose getIsSocial is true hide the password row. The listener is still
		// attached, but a GONE view takes no space and gets no taps.
		if (getCurrentAccount().getIsSocial())
			chengePasswordButton.setVisibility(View.GONE);
		chengePasswordButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);

				SettingsActivity.this.startActivity(intent);

			}
		});

		FrameLayout notificationSettingButton = (FrameLayout) findViewById(R.id.notificationSettingButton);
		notificationSettingButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);

				SettingsActivity.this.startActivity(intent);

			}
		});

	}
}
