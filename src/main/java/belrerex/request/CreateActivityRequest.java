/*
 * Creates an activity on the server by posting a JSON body built by hand, then passes the new
 * activity id to a delegate. doInBackground builds the body from activity and friendIdList, posts
 * it with the account's token and keeps the reply in json. onPostExecute parses that field and
 * calls processFinish only when status is "1". The progress view is shown in onPreExecute and
 * hidden in onPostExecute, so progressBar, context, url, account, activity and delegate must be
 * set before execute().
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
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

/**
 * Wysyłanie żądania utworzenia aktywności.
 */
public class CreateActivityRequest extends AsyncTask<String, Integer, String> {

    public Account account;
    public Activity activity;
    public Context context;
    public View progressBar;
    public String url;
    /**
     * Inserted unchanged between square brackets, so it must already be comma-separated JSON
     * values: "3,5" becomes [3,5].
     */
    public String friendIdList;
    String json = "";
    /**
     * Filled from the reply's "activityId" just before the delegate is called.
     */
    String activityId;
    public AsyncCreateActivityResponse delegate = null;

    /** Interfejs asynchronicznej odpowiedzi. */
    public interface AsyncCreateActivityResponse {
        void processFinish(String activityId);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        try {
            HttpPost request = new HttpPost(url+"/client/activities");

            Log.i("Link : ",url+"/client/activities");

            // activityType goes between quotes with no escaping, while privateDescription goes
            // through JSONObject.quote; String.valueOf turns a null into the text "null", which is
            // then sent as a string.
            String par = "{ \"activityType\" : \""+activity.getActivityType()+"\", \"privateDescription\" : "+JSONObject.quote(String.valueOf(activity.getPrivateDescription()))+" ";

            // Description is added only when it isn't null, "null", "" or a single space; two
            // spaces would still be sent.
            if(activity.getDescription() != null && !activity.getDescription().equals("null") && !activity.getDescription().equals("") && !activity.getDescription().equals(" ")) {
                par = par+", \"description\" : "+JSONObject.quote(activity.getDescription());
            }

            // Distance and duration are sent as JSON strings: a distance of 5.2 gives "distance":
            // "5.2".
            if(activity.getDistance() != null)
                par = par+", \"distance\": \""+activity.getDistance()+"\"";

            if(activity.getDuration() != null)
                par = par+",\"duration\": \""+activity.getDuration()+"\"";

            if(friendIdList != null && !friendIdList.equals("")) {
                par = par+", \"friendIdList\" : ["+friendIdList+"] ";
            }

            // With no optional fields, type RUN and a private description that prints as true, the
            // body is { "activityType" : "RUN", "privateDescription" : "true" }.
            par = par+"}";
            StringEntity parameters =
                    new StringEntity(par, "UTF-8");

            Log.i("Json : ", par);
            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
            request.setEntity(parameters);
            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Create activity response",json);
            return json;
        } catch (Exception ex) {
            // Any exception lands here and leaves json as "", so onPostExecute reaches the JSON
            // fallback path.
            return String.valueOf(ex.getMessage());
        } finally {
            // Runs on success and on failure alike, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String result) {

        progressBar.setVisibility(View.GONE);
        if(result.equals("Connection to "+url+" refused")){
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();
        }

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

        Log.i("json",json);

        try {
            if(jsonObj.getString("status").equals("1")) {
                // Stored in the field before the callback, which receives the same value.
                activityId = jsonObj.getString("activityId");
                delegate.processFinish(activityId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
