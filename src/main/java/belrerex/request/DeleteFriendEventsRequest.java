/*
 * Deletes all events tied to one friend account on the server and tells a listener which list
 * position to update once the server confirms. The caller assigns the public fields and calls
 * execute. onPreExecute shows the bar. doInBackground sends an authenticated DELETE to the
 * events-by-account path and saves the body in json. onPostExecute hides the bar, parses it and
 * calls processDeleteFriendEventsFinish when status is "1".
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

public class DeleteFriendEventsRequest extends AsyncTask<String, Integer, String> {

	public ProgressBar progressBar;
	public Context context;
	public int position;
	/**
	 * Account id of the friend whose events are deleted; it forms the last path segment.
	 */
	public String friendId;
	public String url;
	String json = "";
	public Account account;
	public AsyncDeleteFrientEventsResponse delegate = null;

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		try {
			// The path targets every event of the given account, not a single event id.
			HttpDelete delete = new HttpDelete(url + "/client/events/accounts/" + friendId);
			Log.i("Link : ", url + "/client/events/" + friendId);
			delete.addHeader("Accept", "application/json");
			delete.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("DeleteFriendEventsRequest", json);
			return json;
		} catch (Exception e) {
			// Turns any failure, including a missing account or url, into a returned message
			// instead of a crash on the worker thread.
			return String.valueOf(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressBar.setVisibility(View.GONE);
		// Only the exact refused-connection text for this url triggers the toast; other errors
		// only skip the callback.
		if (result.equals("Connection to " + url + " refused"))
			Toast.makeText(context, context.getString(R.string.connectingError),
			        Toast.LENGTH_LONG).show();

		JSONObject jsonObj = null;

		try {
			// Fallback object so that a failed parse below leaves jsonObj usable and the status
			// lookup throws a caught JSONException.
			jsonObj = new JSONObject("{}");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("json", json);

		try {
			// Reads the stored json field; on failure it is still empty, so this branch is not
			// reached.
			if (jsonObj.getString("status").equals("1")) {
				delegate.processDeleteFriendEventsFinish(position);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public interface AsyncDeleteFrientEventsResponse {
		void processDeleteFriendEventsFinish(int position);
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if (progressBar != null) {
			progressBar.setProgress(values[0]);
		}
	}
}
