/*
 * Deletes one calendar event on the server in the background and reports the item's list position
 * to a listener after the server confirms it. The caller fills the public fields and calls
 * execute. onPreExecute shows the bar, and doInBackground sends an authenticated DELETE with short
 * timeouts and stores the body in json. onPostExecute hides the bar, parses json and calls
 * processDeleteCalenderEventFinish when status is "1".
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

public class DeleteCalendarEventRequest extends AsyncTask<String, Integer, String> {

	public ProgressBar progressBar;
	public Context context;
	public int position;
	public String calenderEventId;
	public String url;
	String json = "";
	public Account account;
	/**
	 * Must be non-null whenever the server answers with status "1", because it is called without a
	 * check.
	 */
	public AsyncDeleteCalenderEventResponse delegate = null;

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		final HttpParams params = httpclient.getParams();
		// The 5000 ms connect and read timeouts are set on the client that Tools.sslClient
		// returned. A server that stays silent that long makes execute throw, and the catch
		// returns the exception message.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		// Sends the small request at once rather than letting the socket batch it.
		HttpConnectionParams.setTcpNoDelay(params, true);

		try {
			HttpDelete delete = new HttpDelete(url + "/client/calendarEvents/" + calenderEventId);
			Log.i("Link :", url + "/client/calendarEvents/" + calenderEventId);
			delete.addHeader("Accept", "application/json");
			delete.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("Create calender event response", json);
			return json;
		} catch (Exception e) {
			// After any failure json stays empty, so onPostExecute finds no status and does not
			// call the delegate.
			return String.valueOf(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressBar.setVisibility(View.GONE);
		// Only the exact refused-connection message for this url shows the toast; timeouts and
		// other errors are silent.
		if (result.equals("Connection to " + url + " refused"))
			Toast.makeText(context, context.getString(R.string.connectingError),
			        Toast.LENGTH_LONG).show();

		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject("{}");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// This parses the json field rather than result, so an error message returned as
			// result is never parsed.
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("json", json);

		try {
			if (jsonObj.getString("status").equals("1")) {
				delegate.processDeleteCalenderEventFinish(position);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public interface AsyncDeleteCalenderEventResponse {
		void processDeleteCalenderEventFinish(int position);
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Only this handler allows a null bar; onPreExecute and onPostExecute dereference it
		// unconditionally.
		if (progressBar != null) {
			progressBar.setProgress(values[0]);
		}
	}
}
