/*
 * Posts one latitude/longitude pair as a waypoint of an activity on a background thread and passes
 * the distance from the reply to a delegate. doInBackground builds a small JSON body, posts it
 * with the account token and stores the reply in json. onPostExecute reads that field and calls
 * processCreateWaypointFinish only when status is "1". No progress view is used, so only url,
 * account, context, activityId, latitude, longitude and delegate need setting before execute().
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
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
import belrerex.pojos.Account;
import belrerex.tools.Tools;

/**
 * Wysyłanie żądania dodania waypointa.
 */
public class CreateWaypointRequest extends AsyncTask<String, Integer, String> {

    public Account account;
    public String url;
    public Context context;
    String json = "";
    public AsyncCreateWaypointResponse delegate = null;
    public String activityId;
    /**
     * Latitude and longitude are placed between quotes unescaped and reach the server as JSON
     * strings.
     */
    public String latitude;
    public String longitude;

    /** Interfejs aynchronicznej odpowiedzi. */
    public interface AsyncCreateWaypointResponse {
        /**
         * Receives the reply's "distance" value as a string.
         */
        void processCreateWaypointFinish(String distance);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        try {
            HttpPost request = new HttpPost(url+"/client/activities/"+activityId+"/waypoints");

            Log.i("Link : ",url+"/client/activities/"+activityId+"/waypoints");

            // Latitude "52.1" and longitude "21.0" give { "latitude" : "52.1", "longitude" :
            // "21.0"}.
            StringEntity parameters =
                    new StringEntity("{ \"latitude\" : \""+latitude+"\", \"longitude\" : \""+longitude+"\"}");

            Log.i("Json : ","{ \"latitude\" : \""+latitude+"\", \"longitude\" : \""+longitude+"\"}");

            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
            request.setEntity(parameters);
            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Create weypoint response",json);
            return json;
        } catch (Exception ex) {
            Log.i("Registration error : ",String.valueOf(ex.getMessage()));
            // Any exception is reduced to its message, and json stays "" for onPostExecute.
            return String.valueOf(ex.getMessage());
        } finally {
            // Connections are released on both the success and the failure path.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        // With no progress view to hide, the only feedback here is this toast for the
        // refused-connection message.
        if(result.equals("Connection to "+url+" refused")){
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();
        }

        JSONObject jsonObj = null;

        try {
            // Fallback object: when json is "" or not JSON, the status lookup throws JSONException
            // and no callback is made.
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
                // A reply with status "1" but no "distance" key throws here, so the delegate isn't
                // called.
                String distance = jsonObj.getString("distance");
                delegate.processCreateWaypointFinish(distance);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
