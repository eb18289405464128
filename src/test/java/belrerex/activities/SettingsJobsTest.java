/*
 * Robolectric tests for settings, section tutorials, password change and push notifications, each
 * run as a freshly created user. The @Before method logs that user in and keeps the dashboard's
 * controller so a test can drive its lifecycle, and follow taps a button, asserts which activity
 * it started and opens it. push builds a friend, a post and a like on the server and reads back
 * the newest notification, optionally changing its type. It delivers that notification, runs
 * GcmIntentService on the intent the delivery started and waits until the latest wake lock is
 * released. postId is written by push and read by the test that opens the post.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import belrerex.enums.TuturialCategory;
import belrerex.items.GcmIntentService;
import belrerex.pojos.Account;
import belrerex.pojos.Settings;
import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private User me;
    /**
     * The controller is kept, not only the activity, so a test can step the dashboard through
     * pause, stop, restart and resume.
     */
    private ActivityController<DashboardActivity> home;
    private DashboardActivity dashboard;
    /**
     * Set by each push() call, so it holds the post from the most recent push.
     */
    private String postId;

    @Before
    public void logIn() {
        me = TestSupport.newUser("Ola", "Rex", "MALE");
        home = Robolectric.buildActivity(DashboardActivity.class, TestSupport.logIn(me)).setup();
        dashboard = home.get();
    }

    private <T extends Activity> T follow(Activity from, int button, Class<T> next) {
        TestSupport.click(from, button);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A wrong target fails here with both class names, instead of later when the activity is
        // opened.
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return TestSupport.open(next, intent);
    }

    @Test
    public void editingThePetNameReachesTheServerAndTheDashboard() throws Exception {
        SettingsActivity settings = follow(dashboard, R.id.settingsButton, SettingsActivity.class);
        AccountUpdateActivity update = follow(settings, R.id.profileSettingButton, AccountUpdateActivity.class);
        EditText petName = (EditText) update.findViewById(R.id.petNameEditText);
        // The form fills in from a load, so the edit waits until the original pet name "Rex"
        // shows; typing earlier could be overwritten.
        TestSupport.idleUntil("the loaded form", () -> petName.getText().toString().equals("Rex"));
        petName.setText("Max");
        TestSupport.click(update, R.id.saveButton);
        // Saving ends by starting another activity, which is how the test knows the save finished.
        TestSupport.idleUntil("the save", () -> shadowOf(update).peekNextStartedActivity() != null);

        JSONObject account = TestSupport.call("GET", "/client/accounts/" + me.id, me.token, null).getJSONObject("account");
        // The server's account must list the renamed pet first in petList.
        assertEquals("Max", account.getJSONArray("petList").getJSONObject(0).getString("name"));
        // This local home shadows the field and is the dashboard that the update screen started.
        DashboardActivity home = TestSupport.open(DashboardActivity.class, shadowOf(update).getNextStartedActivity());
        assertEquals("Max", ((TextView) home.findViewById(R.id.petName)).getText().toString());
    }

    @Test
    public void aSectionShowsItsTutorialOnlyBeforeItsFirstUseAndTheDrawerOpensTheInfo() {
        TutorialActivity tutorial = follow(dashboard, R.id.historyButton, TutorialActivity.class);
        // The extra key is spelled "tuturialCategory" as the activity reads it, and the tutorial
        // must be for HISTORY.
        assertEquals(TuturialCategory.HISTORY, tutorial.getIntent().getSerializableExtra("tuturialCategory"));
        assertEquals("History", ((TextView) tutorial.findViewById(R.id.nameTextView)).getText().toString());
        follow(tutorial, R.id.nextButton, HistoryActivity.class);
        // Passing the tutorial once clears the stored history-tutorial flag for this user.
        assertFalse(Settings.getCurrentSetting(me.id).isHistoryTuturial());

        // After this return through the lifecycle the same button must skip the tutorial and start
        // HistoryActivity directly.
        home.pause().stop().restart().start().resume(); // back from the section
        follow(dashboard, R.id.historyButton, HistoryActivity.class);
        follow(dashboard, R.id.infoButton, InfoActivity.class);
    }

    @Test
    public void aWrongOldPasswordIsRefused() {
        SettingsActivity settings = follow(dashboard, R.id.settingsButton, SettingsActivity.class);
        // The settings screen and the change screen both use an id named chengePasswordButton, one
        // to open the screen and one to submit.
        ChangePasswordActivity change = follow(settings, R.id.chengePasswordButton, ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.oldPasswordEditText)).setText("wrong1");
        ((EditText) change.findViewById(R.id.newPasswordEditText)).setText("better1");
        TestSupport.click(change, R.id.chengePasswordButton);
        String refused = change.getString(R.string.invalidOldPassword);
        // The refusal is the invalidOldPassword text shown as the latest toast.
        TestSupport.idleUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A friend likes my post; the server's notification is pushed to this device. */
    private NotificationManager push() throws Exception {
        return push(null);
    }

    /** As push(), with the notification's type changed where a type is given. */
    private NotificationManager push(String type) throws Exception {
        // Each call makes a new friend and a new post, so two pushes in one test carry two
        // different posts.
        User friend = TestSupport.newUser("Ewa", "Burek", "FEMALE");
        TestSupport.befriend(me, friend);
        postId = TestSupport.call("POST", "/client/activities", me.token,
                "{\"activityType\":\"FUN_AIR\",\"description\":\"Ball\"}").getString("activityId");
        TestSupport.call("POST", "/client/activities/" + postId + "/likes", friend.token, null);
        JSONObject like = TestSupport.call("GET", "/client/notifications/page/1", me.token, null)
                .getJSONArray("notificationList").getJSONObject(0);
        // The first entry of page 1 must be the like, which confirms it is the notification about
        // to be pushed.
        assertEquals("ACTIVITY_LIKE", like.getString("notificationType"));
        if (type != null)
            like.put("notificationType", type);

        Application app = RuntimeEnvironment.getApplication();
        GoogleCloudMessaging.deliver(app, like.toString());
        // The delivered message must start a service before its intent can be handed to
        // GcmIntentService.
        TestSupport.idleUntil("the receiver", () -> shadowOf(app).peekNextStartedService() != null);
        // The service is created and given one start command (flags 0, start id 1) with the intent
        // the delivery started.
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Handling counts as done once the latest wake lock is no longer held.
        TestSupport.idleUntil("the handled push", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushedLikeOpensThePost() throws Exception {
        push(); // the next push replaces this notification and opens its own post
        NotificationManager manager = push();
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        posted.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The tapped intent must carry the second push's post id; the default of 0 would fail the
        // match.
        assertEquals(Long.parseLong(postId), tap.getLongExtra("activityId", 0));
        ActivityActivity post = TestSupport.open(ActivityActivity.class, tap);
        TextView petName = (TextView) post.findViewById(R.id.petNameTextView);
        TestSupport.idleUntil("the post", () -> "Rex".equals(petName.getText().toString()));
    }

    @Test
    public void eachPushTypeGetsItsOwnTitleAndDataAndAnUnknownOneIsDropped() throws Exception {
        // A comment-too push uses the notificationActivityCommentToo string as its ticker text.
        Notification commentToo = shadowOf(push("ACTIVITY_COMMENT_TOO")).getAllNotifications().get(0);
        assertEquals(dashboard.getString(R.string.notificationActivityCommentToo), commentToo.tickerText.toString());

        // The type keeps its spelling "ACCPETED"; its tap intent carries the friend's description
        // and a chat user name starting with "u".
        NotificationManager manager = push("FRIEND_INVITATION_ACCPETED");
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("About Ewa", tap.getStringExtra("description"));
        assertTrue(tap.getStringExtra("xmppUsername").startsWith("u"));

        // Cancelling everything first means the empty checks below see only what the later pushes
        // post.
        manager.cancelAll();
        // A PHOTO_COMMENT push must post no notification.
        assertTrue(shadowOf(push("PHOTO_COMMENT")).getAllNotifications().isEmpty());
        Account.deleteAll(Account.class); // logged out
        // With no account stored, even a plain like posts nothing.
        assertTrue(shadowOf(push()).getAllNotifications().isEmpty());
    }

    @Test
    public void noPushIsPostedWithPushSwitchedOff() throws Exception {
        SettingsActivity settings = follow(dashboard, R.id.settingsButton, SettingsActivity.class);
        NotificationSettingsActivity prefs = follow(settings, R.id.notificationSettingButton, NotificationSettingsActivity.class);
        // One click on the push checkbox turns it off, and save stores the change before the like
        // is pushed.
        TestSupport.click(prefs, R.id.isPushCheckBox);
        TestSupport.click(prefs, R.id.saveButton);
        assertTrue(shadowOf(push()).getAllNotifications().isEmpty());
    }
}
