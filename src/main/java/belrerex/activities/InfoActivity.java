/*
 * Info screen: starts the feed task, shows the unread-message and unseen-notification counts,
 * wires the message button, and opens the notification list when the bell image is tapped.
 */
package belrerex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends BelreRexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // A new task object is made on each create, because an AsyncTask instance can only be
        // executed once.
        BelreRexActivity.RetrieveFeedTask task = new BelreRexActivity.RetrieveFeedTask();
        task.execute();

        TextView unReadMessages = (TextView)findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessages);

        setMessageButtonEvent();

        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));

        ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler, and simply performs the normal back action.
     */
    public void goBack(View v)
    {
        super.onBackPressed();
    }
}
