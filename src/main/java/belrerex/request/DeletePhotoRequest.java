/*
 * Deletes one photo on the server and, after confirmation, hides the photo's view and shows a
 * success toast. It takes the token directly instead of an account and has no listener. The caller
 * sets the fields and calls execute. doInBackground sends the authenticated DELETE and stores the
 * body in json, which onPostExecute parses on the UI thread.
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
import belrerex.tools.Tools;

public class DeletePhotoRequest extends AsyncTask<String, Integer, String> {

	public ProgressBar progressBar;
	public Context context;
	/**
	 * Widget showing the photo; it is hidden when the server answers status "1", so it must be set
	 * in that case.
	 */
	public View view;
	public String photoId;
	/**
	 * Sent as the X-AUTH-TOKEN header.
	 */
	public String authorizationToken;
	public String url;
	String json = "";

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		try {
			HttpDelete delete = new HttpDelete(url + "/client/photos/" + photoId);
			Log.i("Link : ", url + "/client/photos/" + photoId);
			delete.addHeader("Accept", "application/json");
			delete.addHeader("X-AUTH-TOKEN", authorizationToken);
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("Delete photo response", json);
			return json;
		} catch (Exception e) {
			// Failures return the message and leave json empty, so onPostExecute neither hides the
			// view nor shows the success toast.
			return String.valueOf(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		progressBar.setVisibility(View.GONE);
		// Refused connections to this exact url are the only failure reported to the user.
		if (result.equals("Connection to " + url + " refused"))
			Toast.makeText(context, context.getString(R.string.connectingError),
			        Toast.LENGTH_LONG).show();

		JSONObject jsonObj = null;

		try {
			// Fallback object so that a parse failure below does not leave jsonObj null.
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
			// Success is judged only by status "1" in the body, never by the HTTP status code.
			if (jsonObj.getString("status").equals("1")) {

				// Hiding the view takes the deleted photo off the screen without reloading the
				// gallery.
				view.setVisibility(View.GONE);
				Toast.makeText(context, context.getString(R.string.deletePhotoSucces),
				        Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Only this method tolerates a null bar; onPreExecute and onPostExecute require one.
		if (progressBar != null) {
			progressBar.setProgress(values[0]);
		}
	}
}
