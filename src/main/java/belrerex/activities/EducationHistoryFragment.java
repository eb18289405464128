/*
 * Lists the account's teaching activities of the air and home types as a paged list that loads
 * more while the user scrolls, and lets a row be opened or removed. onViewCreated binds the
 * adapter to activityList, reads the first stored Account, installs the scroll, click and
 * long-click listeners, and fetches page 1 when the list is still empty. A long press offers
 * removal, which runs a DeleteActivityRequest whose delegate finds the row again and calls
 * processFinish. That call drops the row from activityList and redraws the list.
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

public class EducationHistoryFragment extends HistoryFragment implements DeleteActivityRequest.AsyncDeleteActivityResponse {

    /**
     * Last page requested: it is 1 for the first load, and the scroll listener raises it before
     * each further request.
     */
    int page = 1;
    private ListView activityViewList;
    private List<Activity> activityList = new ArrayList<>();
    private ActivityForListViewAdapter activityForListViewAdapter;
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.education_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activityForListViewAdapter = new ActivityForListViewAdapter(getActivity(), R.layout.activity_education_row_item, activityList);
        // Searched through getActivity(), so the lookup runs over the host activity's view
        // hierarchy.
        activityViewList = (ListView) getActivity().findViewById(R.id.activityEducationHistoryListView);
        activityViewList.setAdapter(activityForListViewAdapter);
        // Takes the first stored Account; get(0) throws when none is stored, so an account must
        // exist before this screen opens.
        account = Account.listAll(Account.class).get(0);

        activityViewList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Assuming ten rows per page, the next page loads when the second-to-last loaded
                // row becomes visible: page 1 triggers at position 8, page 2 at 18. Because page
                // goes up when it fires, the check fires only once per page.
                if (view.getLastVisiblePosition() >= page * 10 - 2) {
                    page++;

                    // The type filter is the two teaching types joined by a comma.
                    getActivityList(page, ActivityType.TEACHING_AIR + "," + ActivityType.TEACHING_HOME, activityList, activityForListViewAdapter);

                }
            }
        });

        activityViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // Opens ActivityActivity with the tapped activity's id as the activityId extra.
                Activity activity = (Activity) parent.getItemAtPosition(position);
                Intent intent = new Intent(view.getContext(), ActivityActivity.class);
                intent.putExtra("activityId", activity.getId());
                startActivityForResult(intent, 0);
            }
        });

        activityViewList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // position and activity are final so that the dialog and delete callbacks, which
                // run later, can still read them.
                final Activity activity = (Activity) adapterView.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final CharSequence[] items = {getString(R.string.removeActivity), getString(R.string.cancel)};

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The request is set up through its fields (context, account, API
                                // base URL, id as a string, row position, delegate, progress bar)
                                // before execute() starts it.
                                DeleteActivityRequest deleteActivityRequest = new DeleteActivityRequest();
                                deleteActivityRequest.context = getActivity();
                                deleteActivityRequest.account = account;
                                deleteActivityRequest.url = getString(R.string.api_url);
                                deleteActivityRequest.activityId = String.valueOf(activity.getId());
                                deleteActivityRequest.position = position;
                                deleteActivityRequest.delegate = new DeleteActivityRequest.AsyncDeleteActivityResponse() {
                                    @Override
                                    public void processFinish(int position) {
                                        // An earlier delete may have moved the row since, so it is found again by its activity.
                                        if (activityList.contains(activity)) EducationHistoryFragment.this.processFinish(activityList.indexOf(activity));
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
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });

        // activityList and page are fields, so when the view is created again on the same fragment
        // instance the loaded rows stay and page 1 is not fetched a second time.
        if (activityList.size() == 0) {
            getActivityList(page, ActivityType.TEACHING_AIR + "," + ActivityType.TEACHING_HOME, activityList, activityForListViewAdapter);
        }
    }

    /**
     * Called with the row's current index once the delete finishes; activityList.remove throws for
     * an index out of range, which is why the delegate above looks the index up again.
     */
    @Override
    public void processFinish(int position) {
        // The toast needs the host screen, which is gone if the user left meanwhile.
        if (isAdded())
            Toast.makeText(getActivity(), getString(R.string.deleteActivitySuccess), Toast.LENGTH_LONG).show();
        // Removes by int index, not by object, and notifyDataSetChanged then makes the ListView
        // redraw from the adapter.
        activityList.remove(position);
        activityForListViewAdapter.notifyDataSetChanged();
    }
}
