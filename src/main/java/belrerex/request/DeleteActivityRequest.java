/*
 * Deletes one activity on the server in the background and hands a list position back to a
 * listener once the server confirms. The caller sets the public fields and then calls execute.
 * onPreExecute shows the bar, and doInBackground sends an authenticated HTTP DELETE and keeps the
 * body in json. onPostExecute hides the bar, parses that body and calls processFinish only when
 * its status is "1".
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

public class DeleteActivityRequest extends AsyncTask<String, Integer, String> {

	public ProgressBar progressBar;
	public Context context;
	/**
	 * List index passed back unchanged to the delegate; the task does not use it in any other way.
	 */
	public int position;
	public String activityId;
	public String url;
	/**
	 * Response body written by doInBackground and read by onPostExecute; it stays empty when the
	 * request fails before a body is read.
	 */
	String json = "";
	public Account account;
	public AsyncDeleteActivityResponse delegate = null;

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		try {
			HttpDelete delete = new HttpDelete(url + "/client/activities/" + activityId);
			Log.i("Link : ", url + "/client/activities/" + activityId);
			delete.addHeader("Accept", "application/json");
			// account must be set before execute; otherwise this line throws and the catch returns
			// the message.
			delete.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("Delete activity response", json);
			return json;
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null", so onPostExecute never
			// receives a null result.
			return String.valueOf(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressBar.setVisibility(View.GONE);
		if (result.equals("Connection to " + url + " refused"))
			Toast.makeText(context, context.getString(R.string.connectingError),
			        Toast.LENGTH_LONG).show();

		JSONObject jsonObj = null;

		try {
			// Fallback so that jsonObj is not null if the parse below fails; the status lookup
			// then throws a caught JSONException instead.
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
			// A missing status throws and is caught, so the delegate runs only for a parsed body
			// whose status is "1".
			if (jsonObj.getString("status").equals("1")) {
				delegate.processFinish(position);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public interface AsyncDeleteActivityResponse {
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
