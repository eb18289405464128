/*
 * Posts a text comment on an activity in the background and, when the reply's status is "1", hands
 * activityId back through processFinish. The caller fills account, url, context, progressBar,
 * content, activityId and delegate before calling execute(). The body is a one-field JSON object
 * sent as UTF-8, and the reply is kept in json for onPostExecute to parse.
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.models.Activity;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

public class CreateActivityCommentRequest extends AsyncTask<String, Integer, String> {

    String json = "";
    public Account account;
    public ProgressBar progressBar;
    public String url;
    public Context context;
    public Activity activity;
    public String content;
    /**
     * Used both in the URL path and as the value returned to the delegate.
     */
    public String activityId;

    public interface AsyncCreateActivityCommentResponse {
        void processFinish(String activityId);
    }

    public AsyncCreateActivityCommentResponse delegate = null;

    /**
     * Ignores params. Any exception returns its message instead of a reply and leaves json empty.
     * The connection manager is shut down whether or not the call succeeded.
     */
    @Override
    protected String doInBackground(String... params) {

        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);

        try {
            HttpPost request = new HttpPost(url + "/client/activities/" + activityId + "/comments");
            Log.i("Link :", url + "/client/activities/" + activityId + "/comments");

            // content is quoted so that quotes and control characters stay valid JSON
            StringEntity parameters = new StringEntity("{ \"content\" : " + JSONObject.quote(content) + " }", "UTF-8");
            Log.i("Json : ", "{ \"content\" : " + JSONObject.quote(content) + " }");
            // Marks the body as JSON in UTF-8, matching the charset the entity was encoded with.
            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());

            Log.i("Create activity comment response", json);

            return json;
        } catch (Exception ex) {
            return String.valueOf(ex.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // The toast fires only when the message is exactly "Connection to <url> refused" for this
        // url.
        if (result.equals("Connection to " + url + " refused"))
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();

        JSONObject jsonObj = null;
        try {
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

            // A reply that is not JSON leaves the empty object, whose missing status throws and is
            // caught, so there is no callback. On status "1", delegate is called without a null
            // check.
            if (jsonObj.getString("status").equals("1")) {

                delegate.processFinish(activityId);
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
        if (progressBar != null)
            progressBar.setProgress(values[0]);
    }
}
