/*
 * Shows health activities of the four HEALTH_ types in a paged list and, while the header checkbox
 * is ticked, calendar events in a second list. Both lists share one long-press listener that tells
 * rows apart by class: activities offer deletion, and events offer deletion or editing in
 * CalenderEventUpdateActivity. Ticking or unticking clears lists, resets page to 1 and reloads
 * through the inherited getActivityList and getCalendarEventList. Delete requests report back
 * through delegates that find the row again by its object and then call processFinish or
 * processDeleteCalenderEventFinish.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import belrerex.adapters.ActivityForListViewAdapter;
import belrerex.adapters.CalendarEventForListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Activity;
import belrerex.pojos.CalendarEvent;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.DeleteActivityRequest;
import belrerex.request.DeleteCalendarEventRequest;
import belrerex.tools.ViewListTools;

public class HealthHistoryFragment extends HistoryFragment implements DeleteActivityRequest.AsyncDeleteActivityResponse, DeleteCalendarEventRequest.AsyncDeleteCalenderEventResponse {
    private ListView activityViewList;
    /**
     * Holds calendar events; its first row is a non-selectable header that carries the checkbox
     * image.
     */
    private ListView eventListView;

    private ActivityForListViewAdapter activityForListViewAdapter;
    private CalendarEventForListViewAdapter eventForListViewAdapter;

    private List<Activity> activityList = new ArrayList<Activity>();
    private List<CalendarEvent> eventList = new ArrayList<CalendarEvent>();

    private int page = 1;
    /**
     * Tracks the checkbox state; each tap on its image flips it and picks the drawable and the
     * loads to run.
     */
    private boolean isCalenderEvents = false;
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.health_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activityForListViewAdapter = new ActivityForListViewAdapter(getActivity(), R.layout.activity_row_item, activityList);
        activityViewList = (ListView) getActivity().findViewById(R.id.healthHistoryListView);
        activityViewList.setAdapter(activityForListViewAdapter);

        // The header is inflated on its own with no parent, so its checkbox is found through
        // header.findViewById below.
        View header = View.inflate(this.getView().getContext(), R.layout.header_health_history, null);
        eventForListViewAdapter = new CalendarEventForListViewAdapter(getActivity(), R.layout.activity_row_item, eventList);
        eventListView = (ListView) getActivity().findViewById(R.id.eventListView);
        // Passing false makes the header unselectable; it still counts toward row positions, which
        // the event delete adjusts for.
        eventListView.addHeaderView(header, null, false);
        eventListView.setAdapter(eventForListViewAdapter);

        ViewListTools.setDynamicHeight(activityViewList);
        ViewListTools.setDynamicHeight(eventListView);

        // The first stored Account is the one handed to both kinds of delete request; an empty
        // store makes get(0) throw.
        account = Account.listAll(Account.class).get(0);

        final ImageView imageView = (ImageView) header.findViewById(R.id.showCalenderEventCheckBox);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activities are read again from their first page.
                page = 1;
                // Ticking clears the activities, loads the calendar events and then reloads
                // activity page 1.
                if (!isCalenderEvents) {
                    imageView.setImageDrawable(HealthHistoryFragment.this.getView().getContext().getResources().getDrawable(R.drawable.blue_check));
                    isCalenderEvents = true;
                    // The adapter is only notified when there were rows to clear.
                    if (activityList.size() > 0) {
                        activityList.clear();
                        activityForListViewAdapter.notifyDataSetChanged();
                    }

                    getCalendarEventList(eventList, eventForListViewAdapter);

                    // The four health types joined by commas form the filter; the same string is
                    // built for every load in this fragment.
                    getActivityList(page, ActivityType.HEALTH_DOCTOR + "," + ActivityType.HEALTH_WATER + "," + ActivityType.HEALTH_FOOD + "," + ActivityType.HEALTH_HYGIENE, activityList, activityForListViewAdapter);
                } else {
                    imageView.setImageDrawable(HealthHistoryFragment.this.getView().getContext().getResources().getDrawable(R.drawable.blue_uncheck));
                    isCalenderEvents = false;
                    if (activityList.size() > 0) {
                        activityList.clear();
                        activityForListViewAdapter.notifyDataSetChanged();
                    }
                    // Unticking also empties the event list, which leaves only the header in
                    // eventListView.
                    eventList.clear();
                    eventForListViewAdapter.notifyDataSetChanged();
                    getActivityList(page, ActivityType.HEALTH_DOCTOR + "," + ActivityType.HEALTH_WATER + "," + ActivityType.HEALTH_FOOD + "," + ActivityType.HEALTH_HYGIENE, activityList, activityForListViewAdapter);
                }
            }
        });

        activityViewList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the list nears the end of the loaded pages (10 items per page)
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    page ++;
                    getActivityList(page, ActivityType.HEALTH_DOCTOR + "," + ActivityType.HEALTH_WATER + "," + ActivityType.HEALTH_FOOD + "," + ActivityType.HEALTH_HYGIENE, activityList, activityForListViewAdapter);
                }
            }
        });

        activityViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = (Activity) parent.getItemAtPosition(position);
                // Rows typed CALENDER_EVENT open nothing; other rows open ActivityActivity with
                // their id under request code 0.
                if (activity.getActivityType() != ActivityType.CALENDER_EVENT) {
                    Intent intent = new Intent(view.getContext(), ActivityActivity.class);
                    intent.putExtra("activityId", activity.getId());
                    startActivityForResult(intent, 0);
                }
            }
        });

        activityViewList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // eventListView shares this listener: its rows are calendar events.
                final Object item = adapterView.getItemAtPosition(position);
                // activity is null for event rows, which selects the event dialog in the else
                // branch.
                final Activity activity = item instanceof Activity ? (Activity) item : null;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (activity != null) {
                    builder.setItems(new CharSequence[]{getString(R.string.removeActivity), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    DeleteActivityRequest deleteActivityRequest = new DeleteActivityRequest();
                                    deleteActivityRequest.context = getActivity();
                                    // activityViewList has no header, so position is the row's
                                    // index in activityList at the time of the press.
                                    deleteActivityRequest.position = position;
                                    deleteActivityRequest.account = account;
                                    deleteActivityRequest.url = getString(R.string.api_url);
                                    deleteActivityRequest.activityId = String.valueOf(activity.getId());
                                    deleteActivityRequest.delegate = new DeleteActivityRequest.AsyncDeleteActivityResponse() {
                                        @Override
                                        public void processFinish(int position) {
                                            // An earlier delete may have moved the row since, so it is found again by its activity.
                                            if (activityList.contains(activity)) HealthHistoryFragment.this.processFinish(activityList.indexOf(activity));
                                        }
                                    };
                                    deleteActivityRequest.progressBar = (ProgressBar) getActivity().findViewById(R.id.historyProgressBar);
                                    deleteActivityRequest.execute();
                                    break;
                                case 1:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    });
                    builder.show();
                } else {
                    // The three choices map to which values 0, 1 and 2: delete, update and cancel.
                    builder.setItems(new CharSequence[]{getString(R.string.removeCalenderEvent), getString(R.string.updateCalenderEvent), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only reached when item is not an Activity; the cast throws if a row
                            // of any type other than CalendarEvent gets here.
                            CalendarEvent event = (CalendarEvent) item;
                            switch (which) {
                                case 0:
                                    DeleteCalendarEventRequest deleteEventRequest = new DeleteCalendarEventRequest();
                                    deleteEventRequest.context = getActivity();
                                    // Header rows count in position: with one header, the event at
                                    // position 3 is eventList index 2.
                                    deleteEventRequest.position = position - eventListView.getHeaderViewsCount();
                                    deleteEventRequest.account = account;
                                    deleteEventRequest.url = getString(R.string.api_url);
                                    deleteEventRequest.calenderEventId = String.valueOf(event.getId());
                                    deleteEventRequest.delegate = new DeleteCalendarEventRequest.AsyncDeleteCalenderEventResponse() {
                                        @Override
                                        public void processDeleteCalenderEventFinish(int position) {
                                            // An earlier delete may have moved the row since, so it is found again by its event.
                                            if (eventList.contains(event)) HealthHistoryFragment.this.processDeleteCalenderEventFinish(eventList.indexOf(event));
                                        }
                                    };
                                    deleteEventRequest.progressBar = (ProgressBar) getActivity().findViewById(R.id.historyProgressBar);
                                    deleteEventRequest.execute();
                                    break;
                                case 1:
                                    // The event's fields go as separate extras; the id is sent as
                                    // a string and the date as its getTime() value.
                                    Intent intent = new Intent(getActivity(), CalenderEventUpdateActivity.class);
                                    intent.putExtra("calenderEventId", String.valueOf(event.getId()));
                                    intent.putExtra("name", event.getName());
                                    intent.putExtra("date", event.getEventDate().getTime());
                                    intent.putExtra("description", event.getDescription());
                                    intent.putExtra("location", event.getLocation());
                                    startActivity(intent);
                                    break;
                                case 2:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });
        // Copies the listener installed just above; this line must stay after that call, or null
        // would be copied.
        eventListView.setOnItemLongClickListener(activityViewList.getOnItemLongClickListener());

        // Page 1 of the activities is loaded only while none are held; calendar events are loaded
        // only when the checkbox is ticked.
        if (activityList.size() == 0) {
            getActivityList(page, ActivityType.HEALTH_DOCTOR + "," + ActivityType.HEALTH_WATER + "," + ActivityType.HEALTH_FOOD + "," + ActivityType.HEALTH_HYGIENE, activityList, activityForListViewAdapter);
        }
    }

    @Override
    public void processFinish(int position) {
        // The toast needs the host screen, which is gone if the user left meanwhile.
        if (isAdded())
            Toast.makeText(getActivity(), getString(R.string.deleteActivitySuccess), Toast.LENGTH_LONG).show();
        // position must be a current index in activityList; the delegate supplies one by looking
        // the activity up just before.
        activityList.remove(position);
        activityForListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void processDeleteCalenderEventFinish(int position) {
        // Unlike processFinish, no toast is shown; position must already be an eventList index,
        // which the delegate supplies after the header offset is removed.
        eventList.remove(position);
        eventForListViewAdapter.notifyDataSetChanged();
    }
}
