/*
 * Shows fun activities of types FUN_AIR and FUN_HOME in a paged list that opens an activity on tap
 * and offers deletion on long press. Loading goes through the inherited getActivityList, which is
 * given this fragment's page, list and adapter; scrolling near the end raises page and asks for
 * the next one. A long press builds a DeleteActivityRequest whose delegate, once the delete
 * finishes, looks the activity up again and calls processFinish to drop its row.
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

public class FunHistoryFragment extends HistoryFragment implements DeleteActivityRequest.AsyncDeleteActivityResponse {
    private ListView activityViewList;
    private ActivityForListViewAdapter activityForListViewAdapter;
    /**
     * Kept on the fragment instance, so it outlives a rebuilt view; the empty check at the end of
     * onViewCreated relies on this so that page 1 is not loaded twice.
     */
    private List<Activity> activityList = new ArrayList<Activity>();
    /**
     * Last page requested; the scroll threshold page * 10 - 2 is derived from it.
     */
    private int page = 1;
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fun_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activityForListViewAdapter = new ActivityForListViewAdapter(getActivity(), R.layout.activity_education_row_item, activityList);
        activityViewList = (ListView) getActivity().findViewById(R.id.funHistoryListView);
        activityViewList.setAdapter(activityForListViewAdapter);

        // The first stored Account is the one handed to delete requests; an empty store makes
        // get(0) throw.
        account = Account.listAll(Account.class).get(0);

        activityViewList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the list nears the end of the loaded pages (10 items per page)
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    // Raising page before the call moves the threshold at once, for example from 8
                    // to 18 after page 2 is requested.
                    ++ page;
                    // The two fun types are joined by a comma into one filter string.
                    getActivityList(page, ActivityType.FUN_AIR + "," + ActivityType.FUN_HOME, activityList, activityForListViewAdapter);
                }
            }
        });

        activityViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = (Activity) parent.getItemAtPosition(position);
                Intent intent = new Intent(view.getContext(), ActivityActivity.class);
                intent.putExtra("activityId", activity.getId());
                // Opens the activity's screen with its id as the "activityId" extra, under request
                // code 0.
                startActivityForResult(intent, 0);
            }
        });

        activityViewList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                final Activity activity = (Activity) adapterView.getItemAtPosition(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(new CharSequence[]{ getString(R.string.removeActivity), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                DeleteActivityRequest deleteActivityRequest = new DeleteActivityRequest();
                                deleteActivityRequest.context = getActivity();
                                deleteActivityRequest.account = account;
                                deleteActivityRequest.url = getString(R.string.api_url);
                                // position is handed to the request, but the delegate below
                                // ignores the position reported back and finds the row itself.
                                deleteActivityRequest.position = position;
                                deleteActivityRequest.activityId = String.valueOf(activity.getId());
                                deleteActivityRequest.delegate = new DeleteActivityRequest.AsyncDeleteActivityResponse() {
                                    @Override
                                    public void processFinish(int position) {
                                        // An earlier delete may have moved the row since, so it is found again by its activity.
                                        if (activityList.contains(activity)) FunHistoryFragment.this.processFinish(activityList.indexOf(activity));
                                    }
                                };
                                // The request is filled field by field, including the host
                                // screen's progress bar, before execute() starts it.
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
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });

        // Page 1 is loaded only while no rows are held, so a rebuilt view keeps its loaded rows.
        if (activityList.size() == 0) {
            getActivityList(page, ActivityType.FUN_AIR + "," + ActivityType.FUN_HOME, activityList, activityForListViewAdapter);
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
}
