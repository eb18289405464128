/*
 * Removes a friend on the server in the background and reports the list position of that friend
 * back to the caller on success. The public fields are filled before execute. onPreExecute shows
 * the bar, and doInBackground sends an authenticated DELETE and keeps the body in json.
 * onPostExecute hides the bar and calls processFinish only for a parsed body whose status is "1".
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

public class DeleteFriendRequest extends AsyncTask<String, Integer, String> {

	public ProgressBar progressBar;
	public Context context;
	public int position;
	/**
	 * Account id of the friend being removed, appended after /client/friends/.
	 */
	public String inviteFriendAccountId;
	public String url;
	String json = "";
	public Account account;
	public AsyncDeleteFriendResponse delegate = null;

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		try {
			HttpDelete delete = new HttpDelete(url + "/client/friends/" + inviteFriendAccountId);
			Log.i("Link : ", url + "/client/friends/" + inviteFriendAccountId);
			delete.addHeader("Accept", "application/json");
			// account must be assigned before execute, or the thrown exception becomes the
			// returned result.
			delete.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("Delete friend response", json);
			return json;
		} catch (Exception e) {
			// A null exception message becomes the text "null", so result is always non-null in
			// onPostExecute.
			return String.valueOf(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressBar.setVisibility(View.GONE);
		// Toast only when the exception text matches a refused connection to this url.
		if (result.equals("Connection to " + url + " refused"))
			Toast.makeText(context, context.getString(R.string.connectingError),
			        Toast.LENGTH_LONG).show();

		JSONObject jsonObj = null;

		try {
			// Ensures jsonObj is an empty object rather than null if the body below fails to
			// parse.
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
			// Missing status throws and is swallowed; a status other than "1" does nothing, so the
			// caller's list changes only on confirmation.
			if (jsonObj.getString("status").equals("1")) {
				delegate.processFinish(position);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public interface AsyncDeleteFriendResponse {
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
