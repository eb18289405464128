/*
 * Checks the server date helpers in Tools and the feed list's pull to refresh. Dates are read and
 * written in UTC, and a null passes through as null. On the list, a short pull does nothing and a
 * long pull fires the refresh listener once, until onRefreshComplete allows another. A header row
 * that is not enabled sits before the adapter's rows.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import belrerex.items.PullToRefreshListView;
import belrerex.tools.Tools;

/** The server dates the traffic rests on, and the feed list's pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void serverDatesAreReadAndWrittenInUtc() throws Exception {
        Date date = Tools.convertUTCToLocal("2024-05-01T08:00:00+0000");
        // 1714550400000 ms is 2024-05-01 08:00 UTC, so parsing follows the +0000 offset rather
        // than the default zone.
        assertEquals(1714550400000L, date.getTime());
        assertEquals("2024-05-01T08:00:00+0000", Tools.serverDateFormat().format(date));
        // the local form CalenderEventUpdateActivity builds goes to the server in UTC
        assertEquals("2024-05-01T08:00:00+0000", Tools.convertLocalToUTC("2024-05-01T10:00:00+0200"));
        assertEquals(null, Tools.convertLocalToUTC(null));
    }

    @Test
    public void pullingTheFeedDownRefreshesAndRowsStartAfterTheHeader() {
        PullToRefreshListView list = new PullToRefreshListView(RuntimeEnvironment.getApplication(), null);
        list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[] {"first", "second"}));
        AtomicInteger refreshes = new AtomicInteger();
        list.setOnRefreshListener(refreshes::incrementAndGet);
        // Position 0 is the header, so the adapter's first row sits at 1.
        assertEquals("first", list.getItemAtPosition(1));

        // A 20-pixel pull stays short of the refresh threshold, while 400 pixels goes past it.
        pull(list, 20);
        assertEquals(0, refreshes.get());
        pull(list, 400);
        assertEquals(1, refreshes.get());
        pull(list, 400);
        assertEquals("no second refresh while one runs", 1, refreshes.get());
        // Ends the running refresh, so the next long pull fires the listener again.
        list.onRefreshComplete();
        pull(list, 400);
        assertEquals(2, refreshes.get());
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));
    }

    /**
     * Simulates a drag: down at y 10, a move to half the distance, then up at the full distance,
     * all at x 10 and 10 ms apart.
     */
    private static void pull(PullToRefreshListView list, float distance) {
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + distance / 2, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }
}
