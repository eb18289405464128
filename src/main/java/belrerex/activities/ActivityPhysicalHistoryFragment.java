/*
 * Lists the account's walking, running and cycling activities, loads further pages while the user
 * scrolls, and deletes entries after a long press. activityList is shared by the adapter, by the
 * inherited getActivityList loader (which is given the list and the adapter), and by the delete
 * callback. Each removal is followed by notifyDataSetChanged. The paging check assumes ten rows
 * per page.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import belrerex.adapters.ActivityForListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Activity;
import belrerex.pojos.enums.ActivityType;
import belrerex.request.DeleteActivityRequest;

public class ActivityPhysicalHistoryFragment extends HistoryFragment implements DeleteActivityRequest.AsyncDeleteActivityResponse {

    private ActivityForListViewAdapter activityForListViewAdapter;
    private ListView activityViewList;
    private List<Activity> activityList = new ArrayList<Activity>();
    private Account account;
    /**
     * Last page requested, starting at 1; onScroll compares it with the last visible row.
     */
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        activityForListViewAdapter = new ActivityForListViewAdapter(getActivity(), R.layout.activity_row_item, activityList);
        // Finds the list among the host activity's views, not inside this fragment's own view.
        activityViewList = (ListView) getActivity().findViewById(R.id.activityHistoryListView);
        activityViewList.setAdapter(activityForListViewAdapter);
        // Uses the first stored Account, so at least one saved account has to exist.
        account = Account.listAll(Account.class).get(0);
        activityViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: on page 1 the threshold is 1 * 10 - 2 = 8. Once the last visible row
                // index reaches 8, page becomes 2 and the next page is requested, and the
                // threshold moves to 18. onScroll fires often, and raising page first stops the
                // same page from being requested again.
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    page++;
                    // The types are sent as one comma-joined string of enum names.
                    getActivityList(page, ActivityType.CYCLING + "," + ActivityType.WALKING + "," + ActivityType.RUNNING, activityList, activityForListViewAdapter);
                }
            }
        });

        activityViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Activity activity = (Activity) parent.getItemAtPosition(position);
                Intent intent = new Intent(view.getContext(), ActivityActivity.class);
                intent.putExtra("activityId", activity.getId());
                // Opens the detail screen for the tapped activity's id.
                startActivityForResult(intent, 0);
            }
        });
        activityViewList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final Activity activity = (Activity) adapterView.getItemAtPosition(i);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(new CharSequence[]{getString(R.string.removeActivity), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                DeleteActivityRequest deleteActivityRequest = new DeleteActivityRequest();
                                deleteActivityRequest.context = getActivity();
                                deleteActivityRequest.account = account;
                                deleteActivityRequest.url = getString(R.string.api_url);
                                deleteActivityRequest.position = i;
                                deleteActivityRequest.activityId = String.valueOf(activity.getId());
                                // The delegate is a wrapper rather than this fragment, so the
                                // index passed to processFinish is worked out when the delete
                                // completes.
                                deleteActivityRequest.delegate = new DeleteActivityRequest.AsyncDeleteActivityResponse() {
                                    @Override
                                    public void processFinish(int position) {
                                        // An earlier delete may have moved the row since, so it is found again by its activity.
                                        if (activityList.contains(activity)) ActivityPhysicalHistoryFragment.this.processFinish(activityList.indexOf(activity));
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

                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
        // Requests page one only while the list is empty, so a recreated view keeps the rows
        // already fetched.
        if (activityList.size() == 0) {
            getActivityList(page, ActivityType.CYCLING + "," + ActivityType.WALKING + "," + ActivityType.RUNNING, activityList, activityForListViewAdapter);
        }
    }

    /**
     * Removes the row at the given index from the shared list and refreshes the adapter; the index
     * has to be valid for the list as it is now.
     */
    @Override
    public void processFinish(int position) {
        // The toast needs the host screen, which is gone if the user left meanwhile.
        if (isAdded())
            Toast.makeText(getActivity(), getString(R.string.deleteActivitySuccess), Toast.LENGTH_LONG).show();
        activityList.remove(position);
        activityForListViewAdapter.notifyDataSetChanged();
    }
}
