/*
 * Exercises the history screen under Robolectric against the server that TestSupport.call reaches.
 * Each test posts activities or calendar events as the user made in setUp, opens History through
 * the dashboard and its tutorial, selects an action-bar tab and waits until that tab's list holds
 * the expected number of rows. Long presses open a dialog whose items delete a row or open the
 * event editor. Every change is checked twice: in the list, and by asking the server again, where
 * a deleted activity answers with error code 404.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;

import belrerex.pojos.CalendarEvent;
import belrerex.testing.TestSupport;
import belrerex.tools.Tools;

/** Jobs 12 and 13: history tabs, tap and delete an entry; edit and remove an appointment. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * Made fresh by setUp before each test; its token signs every server call in this class.
     */
    private TestSupport.User user;

    @Before
    public void setUp() {
        user = TestSupport.newUser("Hanna", "Rex", "MALE");
    }

    /** Dashboard → History (through its tutorial the first time). */
    private HistoryActivity openHistory() {
        // TestSupport.logIn returns the Intent the dashboard is opened with, so the dashboard runs
        // as this user.
        DashboardActivity dashboard = TestSupport.open(DashboardActivity.class, TestSupport.logIn(user));
        TestSupport.click(dashboard, R.id.historyButton);
        // getNextStartedActivity consumes the Intent each screen started, so every step opens
        // exactly the screen its predecessor launched.
        TutorialActivity tutorial = TestSupport.open(TutorialActivity.class, shadowOf(dashboard).getNextStartedActivity());
        TestSupport.click(tutorial, R.id.nextButton);
        return TestSupport.open(HistoryActivity.class, shadowOf(tutorial).getNextStartedActivity());
    }

    /**
     * Selects the tab at position, then blocks until the list with listId reports exactly rows
     * entries; callers must pair each position with the list that tab shows.
     */
    private static ListView tab(HistoryActivity history, int position, int listId, int rows) {
        ActionBar bar = history.getSupportActionBar();
        bar.selectTab(bar.getTabAt(position));
        ListView list = (ListView) history.findViewById(listId);
        TestSupport.idleUntil("rows of tab " + position, () -> list.getCount() == rows);
        return list;
    }

    private static void longPressAndPick(ListView list, int position, int item) {
        // Calls the long-click listener directly with no view and id 0, which opens the row's
        // option dialog. The pick then goes to the newest alert dialog, where item 0 deletes in
        // both lists here and item 1 opens the event editor.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void activitiesLandInTheirTabsOpenAndDelete() throws Exception {
        // Index i ties together an activity type, the list id at the same index and tab position
        // i, so each type is expected in its own tab.
        String[] types = {"RUNNING", "TEACHING_HOME", "FUN_AIR", "HEALTH_WATER"};
        int[] lists = {R.id.activityHistoryListView, R.id.activityEducationHistoryListView, R.id.funHistoryListView,
                R.id.healthHistoryListView};
        String[] ids = new String[4];
        for (int i = 0; i < 4; i++)
            ids[i] = TestSupport.call("POST", "/client/activities", user.token, new JSONObject()
                    .put("activityType", types[i]).put("description", types[i]).put("distance", "1200")
                    .put("duration", "600").toString()).getString("activityId");
        HistoryActivity history = openHistory();
        // Runs from the last tab to the first so that tab 0, the one clicked and deleted from
        // below, is left selected.
        for (int i = 3; i >= 0; i--) {
            ListView list = tab(history, i, lists[i], 1);
            assertEquals(types[i], ((belrerex.pojos.Activity) list.getItemAtPosition(0)).getActivityType().name());
        }

        ListView walks = (ListView) history.findViewById(R.id.activityHistoryListView);
        // A real row view from the adapter is clicked; the started Intent must target
        // ActivityActivity and carry the server id of the first posted activity as a long.
        walks.performItemClick(walks.getAdapter().getView(0, null, walks), 0, 0);
        Intent post = shadowOf(history).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(Long.parseLong(ids[0]), post.getLongExtra("activityId", -1));

        // Item 0 of the long-press dialog deletes; the row leaves the list and the server then
        // reports 404 for that id.
        longPressAndPick(walks, 0, 0);
        TestSupport.idleUntil("the deleted row", () -> walks.getCount() == 0);
        assertEquals("404", TestSupport.call("GET", "/client/activities/" + ids[0], user.token, null)
                .getJSONArray("errors").getJSONObject(0).getString("code"));
    }

    @Test
    public void twoDeletesStartedTogetherEachRemoveTheirOwnRow() throws Exception {
        for (int i = 0; i < 3; i++)
            TestSupport.call("POST", "/client/activities", user.token, new JSONObject().put("activityType", "RUNNING")
                    .put("description", "Run " + i).put("distance", "1200").put("duration", "600").toString());
        ListView walks = tab(openHistory(), 0, R.id.activityHistoryListView, 3);
        // Row 2 is held by reference because it is the only row neither delete should touch.
        Object kept = walks.getItemAtPosition(2);
        longPressAndPick(walks, 0, 0);
        // Both deletes start before the test idles, so position 1 still names the second original
        // row; the final check requires each finished delete to remove the row it was started for.
        longPressAndPick(walks, 1, 0);
        TestSupport.idleUntil("both deletes", () -> walks.getCount() == 1);
        assertEquals(kept, walks.getItemAtPosition(0));
    }

    @Test
    public void aDeleteThatEndsAfterTheHistoryIsLeftIsStillMade() throws Exception {
        String id = TestSupport.call("POST", "/client/activities", user.token, new JSONObject()
                .put("activityType", "RUNNING").put("distance", "1200").put("duration", "600").toString()).getString("activityId");
        // Only the stored login matters here; HistoryActivity is built directly with an empty
        // Intent.
        TestSupport.logIn(user);
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, new Intent()).setup();
        ListView walks = tab(history.get(), 0, R.id.activityHistoryListView, 1);
        // A paused executor holds the delete's background work until runAll, so the activity can
        // be paused, stopped and destroyed first.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        longPressAndPick(walks, 0, 0);
        history.pause().stop().destroy();
        background.runAll();
        // Idling the main looper delivers the finished task's results to the destroyed activity;
        // the server must still have removed the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("404", TestSupport.call("GET", "/client/activities/" + id, user.token, null)
                .getJSONArray("errors").getJSONObject(0).getString("code"));
    }

    @Test
    public void theHealthTabReadsItsFirstPageAgainWhenCalendarEventsAreToggled() throws Exception {
        // Eleven rows are one more than the ten on a page, so the tab has to load a second page.
        for (int i = 0; i < 11; i++)
            TestSupport.call("POST", "/client/activities", user.token, new JSONObject().put("activityType", "HEALTH_WATER")
                    .put("description", "Water " + i).toString());
        // the tab is as tall as its rows, so all ten are shown and the second page follows at once
        HistoryActivity history = openHistory();
        ListView health = tab(history, 3, R.id.healthHistoryListView, 11);
        // Ticking the calendar-event box empties the list at once; the test then waits for both
        // pages to come back, not just the first.
        TestSupport.click(history, R.id.showCalenderEventCheckBox);
        assertEquals(0, health.getCount());
        TestSupport.idleUntil("both pages again", () -> health.getCount() == 11);
    }

    @Test
    public void appointmentEditedFromHealthTabKeepsNewDateAndRemovedOneIsGone() throws Exception {
        for (String name : new String[] {"Vaccine", "Checkup"})
            TestSupport.call("POST", "/client/calendarEvents", user.token, new JSONObject().put("name", name)
                    .put("calendarEventType", "DOCTOR_VISIT").put("eventDate", "2031-01-10T10:00:00+0000")
                    .put("location", "Clinic").toString());
        HistoryActivity history = openHistory();
        tab(history, 3, R.id.healthHistoryListView, 0);
        TestSupport.click(history, R.id.showCalenderEventCheckBox);
        ListView events = (ListView) history.findViewById(R.id.eventListView);
        // Three rows are the two posted events plus a header row.
        TestSupport.idleUntil("the events", () -> events.getCount() == 3);
        // Unticking and ticking again checks that the event list drops to its header and is then
        // filled anew.
        TestSupport.click(history, R.id.showCalenderEventCheckBox);
        assertEquals("only the header is left", 1, events.getCount());
        TestSupport.click(history, R.id.showCalenderEventCheckBox);
        TestSupport.idleUntil("the events again", () -> events.getCount() == 3);
        CalendarEvent edited = (CalendarEvent) events.getItemAtPosition(1);

        // Position 1 is the first event under the header; item 1 of its dialog opens
        // CalenderEventUpdateActivity.
        longPressAndPick(events, 1, 1);
        CalenderEventUpdateActivity update = TestSupport.open(CalenderEventUpdateActivity.class,
                shadowOf(history).getNextStartedActivity());
        TestSupport.click(update, R.id.dateEditText);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2032, 2, 7);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(9);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(5);
        picker.findViewById(R.id.dateTimeSet).performClick();
        TestSupport.click(update, R.id.editEventButton);
        TestSupport.idleUntil("the dashboard", () -> shadowOf(update).getNextStartedActivity() != null);
        JSONObject saved = TestSupport.call("GET", "/client/calendarEvents/" + edited.getId(), user.token, null)
                .getJSONObject("event");
        // The same moment, 7 March 2032 at 09:05 in the default zone, is formatted by the app's
        // server date format, so the test fixes no zone of its own.
        String expected = Tools.serverDateFormat().format(new SimpleDateFormat("yyyy-M-d,H:m").parse("2032-3-7,9:5"));
        assertEquals(expected, saved.getString("eventDate"));
        // Name and location are compared together to show that only the date changed.
        assertEquals(edited.getName() + "|Clinic", saved.getString("name") + "|" + saved.getString("location"));

        // Position 2 is the second event; item 0 removes it, leaving the header and one event in
        // the list and one event on the server.
        longPressAndPick(events, 2, 0);
        TestSupport.idleUntil("the removed event", () -> events.getCount() == 2);
        assertEquals(1, TestSupport.call("GET", "/client/calendarEvents", user.token, null)
                .getJSONArray("eventList").length());
    }
}
