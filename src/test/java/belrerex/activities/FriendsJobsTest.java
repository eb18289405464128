/*
 * Covers profiles, friend invitations, notifications, friend removal and e-mail invitations by
 * driving the real screens under Robolectric and checking results on the server through
 * TestSupport.call. Helpers chain the screens: next checks and follows each started intent, and
 * friends goes from the dashboard through the tutorial to the friend list. dashboard logs a user
 * in after deleting the stored Account rows, and list waits for a row count before laying the rows
 * out.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import belrerex.pojos.Account;
import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;

/** Jobs 15-18: profiles, friends, invitations, notifications. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /** Follows the started intent of the given screen and opens its target. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing the component name first makes a wrong target fail here with both class names,
        // not later in a view lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return TestSupport.open(type, intent);
    }

    /** Goes from the dashboard through the friends tutorial to the friend list. */
    private static FriendListActivity friends(DashboardActivity dashboard) {
        TestSupport.click(dashboard, R.id.FriendButton);
        // In these tests the friends button leads through TutorialActivity, whose nextButton opens
        // the friend list.
        TutorialActivity tutorial = next(dashboard, TutorialActivity.class);
        TestSupport.click(tutorial, R.id.nextButton);
        return next(tutorial, FriendListActivity.class);
    }

    private static DashboardActivity dashboard(User u) {
        // Every stored Account row is deleted first, so a later call for another user starts
        // without the previous user's row.
        Account.deleteAll(Account.class);
        return TestSupport.open(DashboardActivity.class, TestSupport.logIn(u));
    }

    private static ListView list(Activity a, int id, int rows) {
        ListView list = (ListView) a.findViewById(id);
        // Waits on the adapter count, then populateItems builds the child views. Without that,
        // getChildAt returns null for rows not laid out.
        TestSupport.idleUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void inviteAcceptAndBothSeeEachOtherAsFriends() {
        User ann = TestSupport.newUser("Ann", "Rex", "FEMALE");
        User bob = TestSupport.newUser("Bob", "Max", "MALE");
        FriendListActivity annFriends = friends(dashboard(ann));
        ((EditText) annFriends.findViewById(R.id.searchFriendsEditText)).setText(bob.email);
        // Searching by Bob's e-mail is expected to narrow the list to exactly one row, Bob's.
        shadowOf(list(annFriends, R.id.friendViewList, 1)).performItemClick(0);
        AccountActivity profile = next(annFriends, AccountActivity.class);
        // The filled name is taken as the sign that the profile has loaded, before the pet and
        // location fields are read.
        TestSupport.idleUntil("the profile", () -> text(profile, R.id.namesTextView).equals("Bob Tester"));
        assertEquals("Max", text(profile, R.id.petNameTextView));
        assertEquals("Gdansk", text(profile, R.id.localizationTextView));
        // The add button must be visible because Ann and Bob are not friends yet.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.addFriendButton).getVisibility());
        TestSupport.click(profile, R.id.addFriendButton);
        // The invitation is first confirmed on the server as one not-seen notification for Bob,
        // before his dashboard opens.
        TestSupport.idleUntil("the invitation", () -> TestSupport.call("GET", "/client/notifications/notSeenCount",
                bob.token, null).optInt("notSeenCount") == 1);

        DashboardActivity dashboard = dashboard(bob);
        TextView badge = (TextView) dashboard.findViewById(R.id.notSeenCountTextView);
        TestSupport.idleUntil("the badge", () -> badge.getText().toString().equals("1"));
        TestSupport.click(dashboard, R.id.notificationButton);
        NotificationListActivity notifications = next(dashboard, NotificationListActivity.class);
        ListView rows = list(notifications, R.id.notificationViewList, 1);
        View row = rows.getChildAt(0);
        assertEquals(notifications.getString(R.string.notificationFriendInvitation),
                ((TextView) row.findViewById(R.id.descriptionTextView)).getText().toString());
        shadowOf(rows).performItemClick(0);
        // Tapping the notification row must open the inviter's profile, so its accountId extra
        // equals Ann's id.
        assertEquals(ann.id, shadowOf(notifications).getNextStartedActivity().getLongExtra("accountId", 0));
        // The accept icon of the same row view is clicked afterwards, and the list must empty once
        // the invitation is accepted.
        row.findViewById(R.id.acceptImageView).performClick();
        TestSupport.idleUntil("the accepted invitation", () -> rows.getAdapter().getCount() == 0);
        // The badge is refreshed by calling getNotificationNotSeenCount directly. With nothing
        // unseen, it must become GONE.
        dashboard.getNotificationNotSeenCount(badge);
        TestSupport.idleUntil("the badge gone", () -> badge.getVisibility() == View.GONE);

        ListView bobFriends = list(friends(dashboard), R.id.friendViewList, 1);
        assertEquals("Ann Tester", ((TextView) bobFriends.getChildAt(0).findViewById(R.id.namesTextView)).getText().toString());
        // Ann's server-side friend list must list Bob first, which shows the acceptance counts for
        // both accounts.
        assertEquals(bob.id, TestSupport.call("GET", "/client/friends/page/1", ann.token, null)
                .optJSONArray("friendList").optJSONObject(0).optLong("id"));
    }

    @Test
    public void twoInvitationsAcceptedTogetherOneFromAnAccountWithoutAPet() {
        User bob = TestSupport.newUser("Bob", "Max", "MALE");
        for (User from : new User[] {TestSupport.newUser("Ann", "Rex", "FEMALE"), TestSupport.newUserWithoutPet("Dan")})
            TestSupport.call("POST", "/client/friends/" + bob.id, from.token, null);
        DashboardActivity dashboard = dashboard(bob);
        TestSupport.click(dashboard, R.id.notificationButton);
        ListView rows = list(next(dashboard, NotificationListActivity.class), R.id.notificationViewList, 2);
        // Both accepts are clicked before any waiting, so the two requests may overlap. The list
        // must still empty, and the server must show two friends.
        rows.getChildAt(0).findViewById(R.id.acceptImageView).performClick();
        rows.getChildAt(1).findViewById(R.id.acceptImageView).performClick();
        TestSupport.idleUntil("both accepted", () -> rows.getAdapter().getCount() == 0);
        assertEquals(2, TestSupport.call("GET", "/client/friends/page/1", bob.token, null).optJSONArray("friendList").length());
    }

    @Test
    public void removeAFriendByLongPress() {
        User ann = TestSupport.newUser("Ann", "Rex", "FEMALE");
        User bob = TestSupport.newUser("Bob", "Max", "MALE");
        TestSupport.befriend(ann, bob);
        FriendListActivity annFriends = friends(dashboard(ann));
        ListView list = list(annFriends, R.id.friendViewList, 1);
        View row = list.getChildAt(0);
        // The noMutualFriends text is expected because Ann and Bob share no other friend.
        assertEquals(annFriends.getString(R.string.noMutualFriends), ((TextView) row.findViewById(R.id.mutualFriendsTextView)).getText().toString());
        // The long-press listener is called directly with the row to show its removeButton.
        // Removal is then confirmed with the dialog's positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        row.findViewById(R.id.removeButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("the removed row", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, TestSupport.call("GET", "/client/friends/page/1", bob.token, null).optJSONArray("friendList").length());
    }

    @Test
    public void emailInvitationsReachTheServer() {
        // The fake cursor on the Email content URI feeds the contact read in
        // Tools.getNameEmailDetails, which calls moveToNext, getString(0) for the name,
        // getString(1) for the address, and close.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new BaseCursor() {
                    // row starts at -1, so the first moveToNext lands on 0. It turns false at 2,
                    // which gives exactly two contacts.
                    int row = -1;

                    public boolean moveToNext() {
                        return ++row < 2;
                    }

                    public String getString(int column) {
                        // Any column other than 0 returns the address, so the name and address
                        // differ only by row number.
                        return column == 0 ? "Friend " + row : "friend" + row + "@example.com";
                    }

                    public void close() {
                    }
                });
        FriendListActivity friends = friends(dashboard(TestSupport.newUser("Ann", "Rex", "FEMALE")));
        TestSupport.click(friends, R.id.tellAFriendAboutTheApplicationButton);
        // Item 2 of the share dialog is expected to be the e-mail option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // System.out is swapped for a buffer to capture what the sending prints. The finally block
        // restores it even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waiting for the success toast means every send has finished before the captured
            // output is read.
            TestSupport.idleUntil("the sent invitations", () -> friends.getString(R.string.sendInvitatiobSuccess).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setOut(out);
        }
        // Both addresses from the fake cursor must follow "mail to". The captured text serves as
        // the failure message.
        assertTrue(printed.toString(), printed.toString().contains("mail to friend0@example.com") && printed.toString().contains("mail to friend1@example.com"));
    }
}
