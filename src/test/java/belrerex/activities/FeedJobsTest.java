/*
 * Exercises the dashboard feed, a post's comment screen and the pet's profile photo under
 * Robolectric, checking each change on the server through TestSupport.call. The @Before method
 * creates two friends and posts one activity as the friend through the API. It then opens the
 * logged-in user's dashboard and waits until the feed adapter holds two items. The fields me,
 * postId, dashboard and feed carry that setup into each test, which reads rows through
 * getViewByPosition or the adapters and server state through GET calls.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChooserType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;

/** Jobs 5-7: the dashboard feed, a post and its comments, the pet's profile photo. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * me supplies the token, id and petId used in the later API paths.
     */
    User me;
    /**
     * postId is the activityId returned when the post is created; the like and comment calls
     * address it.
     */
    long postId;
    DashboardActivity dashboard;
    ListView feed;

    @Before
    public void logInWithAFriendsPost() throws Exception {
        me = TestSupport.newUser("Anna", "Rex", "FEMALE");
        User friend = TestSupport.newUser("Bob", "Fido", "MALE");
        TestSupport.befriend(me, friend);
        postId = TestSupport.call("POST", "/client/activities", friend.token,
                "{\"activityType\":\"FUN_AIR\",\"description\":\"In the park\"}").getLong("activityId");
        dashboard = TestSupport.open(DashboardActivity.class, TestSupport.logIn(me));
        feed = (ListView) dashboard.findViewById(R.id.eventListView);
        // A single post gives an adapter count of two. The tests read that post at position 1.
        TestSupport.idleUntil("the feed", () -> feed.getAdapter().getCount() == 2);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void friendsPostShowsInTheFeedAndALikeReachesTheServer() {
        View row = dashboard.getViewByPosition(1, feed);
        // The pet name text carries a trailing space, so the expected value includes it.
        assertEquals("Fido ", text(row, R.id.petNameTextView));
        assertEquals("In the park", text(row, R.id.descTextView));
        row.findViewById(R.id.likeLinearLayout).performClick();
        // The row is fetched again on each poll because it may be rebuilt after the like. The
        // server's likeCount must then also be 1.
        TestSupport.idleUntil("the like shown", () -> text(dashboard.getViewByPosition(1, feed), R.id.likeCountTextView).equals("1"));
        assertEquals(1, TestSupport.call("GET", "/client/activities/" + postId, me.token, null)
                .optJSONObject("activity").optInt("likeCount"));
    }

    @Test
    public void scrollingHidesTheRemoveButtonOfTheRowItWasShownOn() {
        // Adds the user's own post through the API before opening a new dashboard, so that feed is
        // expected to hold three items.
        TestSupport.call("POST", "/client/activities", me.token, "{\"activityType\":\"FUN_AIR\",\"description\":\"Mine\"}");
        DashboardActivity home = TestSupport.open(DashboardActivity.class, new Intent());
        ListView posts = (ListView) home.findViewById(R.id.eventListView);
        TestSupport.idleUntil("both posts", () -> posts.getAdapter().getCount() == 3);
        // populateItems lays out child views, so getViewByPosition can return the live row whose
        // button is checked.
        shadowOf(posts).populateItems();
        posts.getOnItemLongClickListener().onItemLongClick(posts, null, 2, 0);
        View removeButton = home.getViewByPosition(2, posts).findViewById(R.id.removeButton);
        assertEquals(View.VISIBLE, removeButton.getVisibility());
        // Only the scroll-state callback is invoked. Entering a touch scroll must hide the button
        // on the row that showed it.
        shadowOf(posts).getOnScrollListener().onScrollStateChanged(posts, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(View.GONE, removeButton.getVisibility());
    }

    @Test
    public void aCommentAddedOnAPostShowsInItsList() {
        // Clicking position 1 starts ActivityActivity for the friend's post, which is opened from
        // the dashboard's started intent.
        feed.performItemClick(dashboard.getViewByPosition(1, feed), 1, 0);
        ActivityActivity post = TestSupport.open(ActivityActivity.class, shadowOf(dashboard).getNextStartedActivity());
        EditText comment = (EditText) post.findViewById(R.id.commentEditText);
        // Gives the screen a current focus, as typing into the comment box would on a device.
        shadowOf(post).setCurrentFocus(comment);
        comment.setText("Nice walk");
        post.findViewById(R.id.okButton).performClick();
        ListView comments = (ListView) post.findViewById(R.id.commentListView);
        TestSupport.idleUntil("the comment", () -> comments.getAdapter().getCount() == 2);
        assertEquals("Nice walk", text(comments.getAdapter().getView(1, null, comments), R.id.commentTextView));
    }

    @Test
    public void aCommentAddedAfterPagingReadsTheCommentsAgainFromTheFirstPage() {
        // Eleven comments make the screen show 11 items on its first page and 12 once the second
        // page loads after scrolling.
        for (int i = 0; i < 11; i++)
            TestSupport.call("POST", "/client/activities/" + postId + "/comments", me.token, "{\"content\":\"Comment " + i + "\"}");
        ActivityActivity post = TestSupport.open(ActivityActivity.class, new Intent().putExtra("activityId", postId));
        ListView comments = (ListView) post.findViewById(R.id.commentListView);
        TestSupport.idleUntil("the first page", () -> comments.getAdapter().getCount() == 11);
        TestSupport.scrollPastFirstPage(comments);
        TestSupport.idleUntil("the second page", () -> comments.getAdapter().getCount() == 12);

        EditText comment = (EditText) post.findViewById(R.id.commentEditText);
        shadowOf(post).setCurrentFocus(comment);
        comment.setText("Nice walk");
        post.findViewById(R.id.okButton).performClick();
        // After posting, the count falls back to 11, showing the list was reloaded from page one
        // rather than appended to. The second scroll then gives 13, one more than before.
        TestSupport.idleUntil("the first page again", () -> comments.getAdapter().getCount() == 11);
        TestSupport.scrollPastFirstPage(comments);
        TestSupport.idleUntil("all comments", () -> comments.getAdapter().getCount() == 13);
    }

    @Test
    public void aPickedPhotoBecomesThePetsProfilePhoto() throws Exception {
        // a dashboard built again while the picker was open has no chooser: its result is dropped
        TestSupport.open(DashboardActivity.class, new Intent())
                .onActivityResult(ChooserType.REQUEST_PICK_PICTURE, Activity.RESULT_OK, new Intent());
        dashboard.findViewById(R.id.profileFotoDogImageView).performClick();
        // Item 0 of the dialog starts the picker for a result. That intent is kept so the result
        // can be delivered for the same request.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // A real 40 x 30 JPEG is written to the cache dir, so the returned Uri points at a
        // decodable file.
        File image = new File(dashboard.getCacheDir(), "dog.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Polls the server until the pet has a normal-size profile photo.
        TestSupport.idleUntil("the profile photo", () -> TestSupport.call("GET",
                "/client/pets/" + me.petId + "/photos/profile/normal", me.token, null).has("photo"));

        // Job 15: on my own profile a long press removes the photo from my gallery.
        TestSupport.click(dashboard, R.id.accountName);
        AccountActivity profile = TestSupport.open(AccountActivity.class, shadowOf(dashboard).getNextStartedActivity());
        LinearLayout gallery = (LinearLayout) profile.findViewById(R.id.linearLayoutGallery);
        TestSupport.idleUntil("the gallery", () -> gallery.getChildCount() == 1);
        // A long press on the only gallery child opens a dialog whose item 0 is expected to remove
        // the photo. Page 1 of the server's photo list must then be empty.
        gallery.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        TestSupport.idleUntil("the removed photo", () -> TestSupport.call("GET", "/client/photos/accounts/" + me.id
                + "/pets/" + me.petId + "/page/1", me.token, null).optJSONArray("photoList").length() == 0);
    }
}
