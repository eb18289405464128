/*
 * Deletes one friend event on the server and reports a list position to the caller once the server
 * accepts the deletion. Public fields are set first, then execute runs onPreExecute (shows the
 * bar), doInBackground (authenticated DELETE, body kept in json) and onPostExecute (hides the bar,
 * parses json, calls processFinish on status "1"). Failures leave json empty, so no callback
 * fires.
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

public class DeleteFriendEventRequest extends AsyncTask<String, Integer, String> {

	public ProgressBar progressBar;
	public Context context;
	/**
	 * Not used by the request itself; only echoed to processFinish.
	 */
	public int position;
	public String friendEventId;
	public String url;
	String json = "";
	public Account account;
	public AsyncDeleteFrientEventResponse delegate = null;

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		try {
			HttpDelete delete = new HttpDelete(url + "/client/events/" + friendEventId);
			Log.i("Link : ", url + "/client/events/" + friendEventId);
			delete.addHeader("Accept", "application/json");
			// The token comes from account, which therefore has to be assigned before execute.
			delete.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("Create activity response", json);
			return json;
		} catch (Exception e) {
			return String.valueOf(e.getMessage());
		} finally {
			// The connection manager is released whether the request succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressBar.setVisibility(View.GONE);
		// result holds the exception text on failure, so this comparison detects a refused
		// connection to this exact url.
		if (result.equals("Connection to " + url + " refused"))
			Toast.makeText(context, context.getString(R.string.connectingError),
			        Toast.LENGTH_LONG).show();

		JSONObject jsonObj = null;

		try {
			// Keeps jsonObj non-null when json cannot be parsed, so the status lookup fails with a
			// caught JSONException.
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
			// A body without "status", or with any value other than "1", leaves the list
			// untouched.
			if (jsonObj.getString("status").equals("1")) {
				delegate.processFinish(position);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public interface AsyncDeleteFrientEventResponse {
		void processFinish(int position);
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
