package belrerex.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import belrerex.pojos.enums.ActivityType;

/**
 * A screen with the shared top bar (layout top_bar): title, unread and not-seen badges, chat and
 * notification buttons. Menu screens add their buttons with addMenuButton.
 */
public abstract class TopBarActivity extends BelreRexActivity {

	// call after setContentView with a layout that includes top_bar
	void setTopBar(String title) {
		((TextView) findViewById(R.id.titleText)).setText(title);
		getUnReadMessagesCount((TextView) findViewById(R.id.unReadMessagesTextView));
		setMessageButtonEvent();
		getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
		findViewById(R.id.notificationButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(TopBarActivity.this, NotificationListActivity.class));
			}
		});
	}

	// adds a button to menuLinearLayout that opens the screen, with the "ActivityType" extra when given
	void addMenuButton(String text, final Class<?> screen, final ActivityType activityType) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TopBarActivity.this, screen);
				if (activityType != null)
					intent.putExtra("ActivityType", activityType);
				startActivity(intent);
			}
		});
		((LinearLayout) findViewById(R.id.menuLinearLayout)).addView(button);
	}

	// go back to the previous screen
	public void goBack(View v) {
		super.onBackPressed();
	}
}
