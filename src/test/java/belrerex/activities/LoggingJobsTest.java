/*
 * Covers the logging screens under Robolectric. Each test opens a menu or form directly as the
 * owner logged in by the @Before method, fills it in, taps done and waits until a
 * DashboardActivity Intent is pending. The saved record is then read back from the server, mostly
 * as the first entry on page 1 of the owner's activities, and compared field by field. Locations
 * are fed through the shadow LocationManager and photos through faked activity results. The friend
 * made in setup is what the friend picker offers, and the last test follows sharing to a social
 * post and a text chooser.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;

import belrerex.pojos.enums.ActivityType;
import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;
import belrerex.tools.Tools;

/** Jobs 8-12, 21, 22: logging a walk, an alarm, education and a vet visit from their menus, tagged friends, sharing. */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobsTest {

    /**
     * Both are created per test; friend is the owner's only friend unless a test adds more.
     */
    private User owner, friend;

    @Before
    public void logIn() {
        owner = TestSupport.newUser("Olga", "Rex", "MALE");
        friend = TestSupport.newUser("Fred", "Azor", "FEMALE");
        TestSupport.befriend(owner, friend);
        // Storing the owner's login lets screens opened with a bare Intent act as the owner.
        TestSupport.logIn(owner);
    }

    /**
     * The first entry of page 1 is taken as the activity just saved, so each test reads it right
     * after a save.
     */
    private JSONObject lastActivity() throws Exception {
        return TestSupport.call("GET", "/client/activities/page/1", owner.token, null)
                .getJSONArray("activityList").getJSONObject(0);
    }

    /**
     * Checks the class of the next started screen before opening it, and consumes that Intent.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return TestSupport.open(type, next);
    }

    /**
     * peekNextStartedActivity leaves the Intent in place, so a caller can still take it
     * afterwards.
     */
    private static void waitForDashboard(Activity screen) {
        TestSupport.idleUntil("the dashboard", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(DashboardActivity.class.getName());
        });
    }

    /**
     * Each fix is stamped with the current wall time; latitude and longitude are in degrees.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void walkWithFedLocationsIsSavedWithDistanceDurationAndWaypoints() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so the map screen has a provider to listen to.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PhysicalActivityActivity menu = TestSupport.open(PhysicalActivityActivity.class, new Intent());
        TestSupport.click(menu, R.id.walkButton);
        PhysicalMapActivity map = follow(menu, PhysicalMapActivity.class);
        shadowOf(lm).simulateLocation(at(54.35, 18.65));
        // Advancing the main looper 65 seconds between the two fixes gives the walk its 65-second
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // The second fix is 0.01 degrees further north. At about 111.2 km per degree of latitude
        // that is close to 1112 m, the distance checked below within 5 m.
        shadowOf(lm).simulateLocation(at(54.36, 18.65));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.click(map, R.id.finishButton);
        SummaryPhysicalActivityActivity summary = follow(map, SummaryPhysicalActivityActivity.class);
        TestSupport.click(summary, R.id.doneButton);
        waitForDashboard(summary);

        JSONObject saved = lastActivity();
        assertEquals("WALKING", saved.getString("activityType"));
        assertEquals(1112, saved.getDouble("distance"), 5);
        assertEquals(65, saved.getLong("duration"));
        JSONArray route = saved.getJSONArray("waypointList");
        // There is one waypoint per fed fix, and the second carries the later latitude.
        assertEquals(2, route.length());
        assertEquals(54.36, route.getJSONObject(1).getDouble("latitude"), 1e-9);
    }

    /** Picks a gallery photo on the screen, then puts a file where the cache folder was: no upload file fits. */
    private static void pickPhotoThenBreakTheCache(Activity screen) throws Exception {
        TestSupport.click(screen, R.id.cameraButton);
        // Item 0 of the image dialog asks for the gallery; the answer is a 40×30 JPEG written into
        // the cache folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        File image = new File(screen.getCacheDir(), "pet.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Idling lets the screen take in the picked photo before the cache folder is swapped for a
        // plain file.
        shadowOf(Looper.getMainLooper()).idle();
        File cache = screen.getCacheDir();
        FileUtils.deleteDirectory(cache);
        assertTrue(cache.createNewFile());
    }

    @Test
    public void aPhotoThatCannotBePreparedIsLeftOutAndTheActivityIsStillSaved() throws Exception {
        // The summary screen takes distance and seconds as strings and the route as a "lat,lng"
        // string; one pair gives one saved waypoint.
        SummaryPhysicalActivityActivity summary = TestSupport.open(SummaryPhysicalActivityActivity.class, new Intent()
                .putExtra("distance", "1.5").putExtra("activityType", ActivityType.RUNNING)
                .putExtra("seconds", "60000").putExtra("wayPointList", "54.35,18.65"));
        pickPhotoThenBreakTheCache(summary);
        TestSupport.click(summary, R.id.doneButton);
        waitForDashboard(summary);
        // Takes the dashboard Intent that waitForDashboard only peeked at.
        shadowOf(summary).getNextStartedActivity();
        assertTrue(ShadowToast.showedToast(summary.getString(R.string.photoCanNotBePrepared)));
        // The progress bar must be hidden again after the failed photo step.
        assertEquals(View.GONE, summary.findViewById(R.id.activityProgressBar).getVisibility());
        JSONObject saved = lastActivity();
        assertEquals("RUNNING", saved.getString("activityType"));
        assertEquals(1, saved.getJSONArray("waypointList").length());
        // Removing the plain file left where the cache folder was lets the second screen write its
        // picked photo.
        assertTrue(summary.getCacheDir().delete());

        // On this form the description is typed into vetDescriptionEditText as well.
        ActivityCreateActivity create = TestSupport.open(ActivityCreateActivity.class,
                new Intent().putExtra("ActivityType", ActivityType.FUN_AIR));
        ((EditText) create.findViewById(R.id.vetDescriptionEditText)).setText("Fetch");
        pickPhotoThenBreakTheCache(create);
        TestSupport.click(create, R.id.doneButton);
        waitForDashboard(create);
        assertEquals(View.GONE, create.findViewById(R.id.activityProgressBarRL).getVisibility());
        assertEquals("Fetch", lastActivity().getString("description"));
    }

    @Test
    public void educationActivityWithTaggedFriend() throws Exception {
        EducationActivity menu = TestSupport.open(EducationActivity.class, new Intent());
        ((LinearLayout) menu.findViewById(R.id.menuLinearLayout)).getChildAt(1).performClick();
        ActivityCreateActivity create = follow(menu, ActivityCreateActivity.class);
        ((EditText) create.findViewById(R.id.vetDescriptionEditText)).setText("Sit and stay");
        TestSupport.click(create, R.id.friendPickerImageView);
        // The picker's Intent is kept so its result can be handed back to the form.
        Intent pick = shadowOf(create).getNextStartedActivity();
        FriendPickerActivity picker = TestSupport.open(FriendPickerActivity.class, pick);
        ListView list = (ListView) picker.findViewById(R.id.friendViewList);
        // The friend made in setup is the only one, so one row is expected.
        TestSupport.idleUntil("the friends", () -> list.getAdapter().getCount() == 1);
        // Clicking position 0 with no view selects that friend before done is tapped.
        list.performItemClick(null, 0, 0);
        TestSupport.click(picker, R.id.doneButton);
        // The two screens were opened separately, so the picker's result code and Intent are
        // passed back to the form by hand.
        shadowOf(create).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.click(create, R.id.doneButton);
        waitForDashboard(create);

        JSONObject saved = lastActivity();
        assertEquals("TEACHING_HOME", saved.getString("activityType"));
        assertEquals("Sit and stay", saved.getString("description"));
        assertEquals(friend.id, saved.getJSONArray("friendIdList").getLong(0));
    }

    @Test
    public void friendPickerPagesThroughASearch() {
        // Eleven more friends named Anna plus the one from setup give twelve, more than the first
        // page of ten.
        for (int i = 0; i < 11; i++) TestSupport.befriend(owner, TestSupport.newUser("Anna", "Rex", "FEMALE"));
        FriendPickerActivity picker = TestSupport.open(FriendPickerActivity.class, new Intent());
        ListView list = (ListView) picker.findViewById(R.id.friendViewList);
        TestSupport.idleUntil("the first page", () -> list.getAdapter().getCount() == 10);
        ((EditText) picker.findViewById(R.id.searchFriendsEditText)).setText("Anna");
        TestSupport.idleUntil("the first page of Annas", () -> list.getAdapter().getCount() == 10);
        // Scrolled until row 8 is the last one shown: the next page of the search is loaded.
        shadowOf(list).getOnScrollListener().onScroll(new ListView(picker) {
            public int getLastVisiblePosition() {
                return 8;
            }
        }, 0, 9, 10);
        TestSupport.idleUntil("the second page", () -> list.getAdapter().getCount() >= 11);
        // The extra idle after the count reaches 11 lets pending loads finish, so the exact count
        // shows the page was added once; every row must still match the search.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list.getAdapter().getCount());
        for (int i = 0; i < 11; i++) assertEquals("Anna", ((belrerex.pojos.Account) list.getAdapter().getItem(i)).getFirstName());
    }

    @Test
    public void vetVisitPrivateNoteReachesServer() throws Exception {
        HealthActivity menu = TestSupport.open(HealthActivity.class, new Intent());
        ((LinearLayout) menu.findViewById(R.id.menuLinearLayout)).getChildAt(3).performClick();
        VetVisitActivity visit = follow(menu, VetVisitActivity.class);
        ((EditText) visit.findViewById(R.id.descriptionEditText)).setText("Check-up");
        ((EditText) visit.findViewById(R.id.vetDescriptionEditText)).setText("Weight 30 kg");
        TestSupport.click(visit, R.id.doneButton);
        waitForDashboard(visit);

        JSONObject saved = lastActivity();
        assertEquals("HEALTH_DOCTOR", saved.getString("activityType"));
        assertEquals("Check-up", saved.getString("description"));
        assertEquals("Weight 30 kg", saved.getString("privateDescription"));
    }

    @Test
    public void appointmentKeepsItsLocationAndDropsAnUntickedDescription() throws Exception {
        HealthActivity menu = TestSupport.open(HealthActivity.class, new Intent());
        ((LinearLayout) menu.findViewById(R.id.menuLinearLayout)).getChildAt(4).performClick();
        CalendarEventCrateActivity create = follow(menu, CalendarEventCrateActivity.class);
        ((EditText) create.findViewById(R.id.nameEditText)).setText("Vaccination");
        TestSupport.click(create, R.id.dateEditText);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2031, 4, 6);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(14);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(30);
        picker.findViewById(R.id.dateTimeSet).performClick();
        ((EditText) create.findViewById(R.id.locationEditText)).setText("Clinic");
        ((EditText) create.findViewById(R.id.descriptionEditText)).setText("Bring the booklet");
        // Clicking the box hides the description field, and its typed text is then saved as an
        // empty description.
        TestSupport.click(create, R.id.isDescriptionCheckBox);
        assertEquals(View.GONE, create.findViewById(R.id.descriptionEditText).getVisibility());
        TestSupport.click(create, R.id.addEventButton);
        waitForDashboard(create);

        JSONObject saved = TestSupport.call("GET", "/client/calendarEvents", owner.token, null)
                .getJSONArray("eventList").getJSONObject(0);
        assertEquals("Vaccination", saved.getString("name"));
        assertEquals("Clinic", saved.getString("location"));
        assertEquals("", saved.getString("description"));
        assertEquals(Tools.serverDateFormat().format(new SimpleDateFormat("yyyy-M-d,H:m").parse("2031-5-6,14:30")),
                saved.getString("eventDate"));
    }

    @Test
    public void alarmWithMyLocationOpensPlacesFromThePost() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The last known GPS fix is what the alarm stores as its single waypoint.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(54.4, 18.6));
        PhysicalActivityActivity menu = TestSupport.open(PhysicalActivityActivity.class, new Intent());
        TestSupport.click(menu, R.id.alarmFrameLayout);
        AlarmActivity alarm = follow(menu, AlarmActivity.class);
        ((EditText) alarm.findViewById(R.id.descriptionEditText)).setText("Rex is lost");
        TestSupport.click(alarm, R.id.doneButton);
        waitForDashboard(alarm);

        JSONObject saved = lastActivity();
        assertEquals("ALARM", saved.getString("activityType"));
        assertEquals(54.4, saved.getJSONArray("waypointList").getJSONObject(0).getDouble("latitude"), 1e-9);
        // The post is opened by the id the server gave it.
        ActivityActivity post = TestSupport.open(ActivityActivity.class,
                new Intent().putExtra("activityId", saved.getLong("id")));
        View mapButton = post.findViewById(R.id.alarmFrameLayout);
        // The map button shows only once the post has loaded.
        TestSupport.idleUntil("the map button", () -> mapButton.getVisibility() == View.VISIBLE);
        mapButton.performClick();
        POIActivity places = follow(post, POIActivity.class);
        String shown = ((TextView) places.findViewById(R.id.locationTextView)).getText().toString();
        // The places screen shows the description, a newline and the waypoint's coordinates.
        assertTrue(shown, shown.startsWith("Rex is lost\n54.4, 18.6"));
    }

    @Test
    public void sharePostToFacebookAndGooglePlus() {
        ActivityCreateActivity create = TestSupport.open(ActivityCreateActivity.class,
                new Intent().putExtra("ActivityType", ActivityType.FUN_AIR));
        ((EditText) create.findViewById(R.id.vetDescriptionEditText)).setText("Frisbee in the park");
        // Signs the owner in with a device account of that type before the Facebook share button
        // is tapped.
        TestSupport.signInOnDevice("com.facebook.auth.login", owner.email, "Olga", "Tester");
        TestSupport.click(create, R.id.fbSharePostButton);
        assertEquals(create.getString(R.string.addedFacebookPostSuccess), ShadowToast.getTextOfLatestToast());
        // The session's access token must not appear in the log.
        TestSupport.assertNotLogged(com.facebook.Session.getActiveSession().getAccessToken());
        TestSupport.click(create, R.id.googlePlusSharePostButton);
        // The second share button starts a chooser wrapping an ACTION_SEND of plain text that
        // holds the description.
        Intent chooser = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Frisbee in the park", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
