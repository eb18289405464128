/*
 * Saves changes to an existing calendar event through a JSON PUT on a background thread, then
 * hands the event id back to the delegate on the UI thread. doInBackground builds the body from
 * the calendarEvent fields, converting the event date to UTC. It sets short timeouts, sends the
 * account token and stores the reply in json. onPostExecute parses that field and calls
 * processFinish only when the status is "1". Callers set url, progressBar, context, calendarEvent,
 * account, calenderEventId and delegate before execute().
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.models.CalendarEvent;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

public class UpdateCalendarEventRequest extends AsyncTask<String, Integer, String> {

    public String url;
    public ProgressBar progressBar;
    public Context context;
    public CalendarEvent calendarEvent;
    public Account account;
    /**
     * Id placed in the request path and passed unchanged to processFinish; the body itself carries
     * no id.
     */
    public String calenderEventId;


    public interface AsyncCreateCalendarEventResponse {
        void processFinish(String id);
    }

    /**
     * Stays empty if the request throws, so the parse in onPostExecute fails and no delegate call
     * happens.
     */
    String json = "";
    public UpdateCalendarEventRequest.AsyncCreateCalendarEventResponse delegate = null;

    @Override
    protected String doInBackground(String... strings) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        HttpParams myParams = httpClient.getParams();
        // Connecting and waiting for data each give up after 5000 ms, which surfaces as an
        // exception whose message becomes the result.
        HttpConnectionParams.setConnectionTimeout(myParams, 5000);
        HttpConnectionParams.setSoTimeout(myParams, 5000);
        HttpConnectionParams.setTcpNoDelay(myParams, true);
        try {
            HttpPut request = new HttpPut(url + "/client/calendarEvents/" + calenderEventId);
            Log.i("Link :", url + "/client/calendarEvents/" + calenderEventId);
            // String.valueOf turns a null name, location or description into the text "null"
            // before quoting, so every key is always present in the body.
            String param = "{ " +
                    "\"name\" : " + JSONObject.quote(String.valueOf(calendarEvent.getName())) + "," +
                    "\"calendarEventType\" : \"" + calendarEvent.getCalendarEventType() + "\"," +
                    "\"eventDate\" : \"" + Tools.convertLocalToUTC(calendarEvent.getEventDate()) + "\"," +
                    "\"location\" : " + JSONObject.quote(String.valueOf(calendarEvent.getLocation())) + "," +
                    "\"description\" : " + JSONObject.quote(String.valueOf(calendarEvent.getDescription())) + "}";

            StringEntity parameters = new StringEntity(param, "UTF-8");
            Log.i("Json : ", param);
            Log.i("Json : ", param);
            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", this.account.getAuthorizationToken());
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Create calender event response", json);
            return json;
        } catch (Exception ex) {
            return String.valueOf(ex.getMessage());
        } finally {
            // Runs on success and on failure, releasing the client's connections either way.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // A toast appears only for the exact refused-connection message; timeouts and other errors
        // pass silently.
        if (result.equals("Connection to " + url + " refused")) {
            Toast.makeText(this.context, this.context.getString(R.string.connectingError),
                    Toast.LENGTH_LONG).show();
        }
        // Empty-object fallback keeps jsonObj non-null when json is empty or malformed, so
        // getString throws into the catch instead.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject("{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("json", json);

        try {
            if (jsonObj.getString("status").equals("1")) {
                // Delegate is called without a null check, so it must be assigned before
                // execute().
                delegate.processFinish(calenderEventId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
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
