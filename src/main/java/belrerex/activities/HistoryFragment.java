/*
 * Fetches history data for fragments on the history screen and fills lists that the caller owns.
 * Each method casts its host to HistoryActivity to reach the API service and the current account's
 * token. The request runs in the background, and its success callback appends the results and then
 * refreshes the caller's adapter. Failures are ignored, so the list and adapter stay as they were.
 */
package belrerex.activities;

import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.List;

import belrerex.adapters.ActivityForListViewAdapter;
import belrerex.adapters.CalendarEventForListViewAdapter;
import belrerex.pojos.Activity;
import belrerex.pojos.CalendarEvent;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryFragment extends Fragment {

    /**
     * Results are appended, never replaced, so the caller decides when to clear the list between
     * pages or types.
     */
    public void getActivityList(int page, String type, final List<Activity> activityList, final ActivityForListViewAdapter activityForListViewAdapter) {
        HistoryActivity activity = (HistoryActivity) getActivity();
        ApiService apiService = activity.getApp().getApiService();

        apiService.getActivityList(activity.getCurrentAccount().getAuthorizationToken(), page, type, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                for(Activity activityEntity : apiResponse.getActivityList()) {
                    // Every appended Activity ends up with a non-null description, even if the
                    // response left it out.
                    if(activityEntity.getDescription() == null)
                        activityEntity.setDescription("");
                    activityList.add(activityEntity);
                }

                // The adapter is notified once per response, after the whole page has been added.
                activityForListViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    public void getCalendarEventList(final List<CalendarEvent> eventList, final CalendarEventForListViewAdapter calendarEventForListViewAdapter) {
        HistoryActivity activity = (HistoryActivity) getActivity();
        ApiService apiService = activity.getApp().getApiService();

        apiService.getCalendarEventList(activity.getCurrentAccount().getAuthorizationToken(), "2014-01-01", "2999-01-01", new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Log.i("Calendar event list", String.valueOf(apiResponse.getEventList().size()));
                // Appends the whole response, so calling this twice on the same list repeats every
                // event.
                eventList.addAll(apiResponse.getEventList());
                calendarEventForListViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) { }
        });
    }
}
