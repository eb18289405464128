/*
 * Loads one calendar event by eventId with the account's token and converts it into an Activity of
 * type CALENDER_EVENT. doInBackground leaves the body in json. onPostExecute hides the optional
 * progress bar, warns on a refused connection and parses json. When status is "1", it passes the
 * Activity to delegate together with the unchanged position, so delegate must be set for a
 * successful response.
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.ParseException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.models.Activity;
import belrerex.pojos.Account;
import belrerex.pojos.enums.ActivityType;
import belrerex.tools.Tools;

/*
        Asynchroniczny call do pobrania wydarzenia z kalendarza
    */
public class GetCalendarEventRequest extends AsyncTask<String, Integer, String> {
    String json = "";
    public Account account;
    /**
     * Not used in the request; it is passed back to the delegate unchanged along with the result.
     */
    public int position;
    /**
     * Defaults to empty, which requests the bare /client/calendarEvents/ path.
     */
    public String url, eventId = "";
    public Context context;
    public ProgressBar progressBar;
    public GetCalenderEventResponse delegate;

    public interface GetCalenderEventResponse {
        void processGetCalendarEventFinish(Activity activity, int position);
    }

    /**
     * account must be set; a null account throws inside the try and is caught. Success returns
     * "{}" and failure the exception message, and the body travels only through the json field.
     */
    @Override
    protected String doInBackground(String... params) {


        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);

        // Making HTTP request
        try {
            HttpGet request = new HttpGet(url + "/client/calendarEvents/" + eventId );
            Log.i("Link : ", url + "/client/calendarEvents/" + eventId);
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());

            HttpResponse response = httpClient.execute(request);

            json = EntityUtils.toString(response.getEntity());

            Log.i("Get calendarEvent list response:", json);

        } catch (Exception e) {
            Log.i("Login error : ", String.valueOf(e.getMessage()));
            return String.valueOf(e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return "{}";
    }


    @Override
    protected void onPostExecute(String result) {
        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
        }

        // Only the exact refused-connection text for this url shows the toast.
        if(result.equals("Connection to " + url + " refused")){
            Toast.makeText(context, "Błąd połączenia z internetem lub bład serwera" , Toast.LENGTH_LONG).show();
        }

        JSONObject jObj = null;
        try {
            // Starting from {} means an unparseable body has no status key. getString then throws,
            // the exception is caught, and the delegate is never called.
            jObj = new JSONObject("{}");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {


            String status = jObj.getString("status");

            if (status.equals("1")) {
                JSONObject object = jObj.getJSONObject("event");

                Activity activity = new Activity();
                activity.setId(object.getString("id"));
                activity.setName(object.getString("name"));
                // eventDate is converted from UTC to local time. A ParseException here is caught
                // below and skips the delegate call.
                activity.setCreationDate(Tools.convertUTCToLocal(object.getString("eventDate")));
                activity.setActivityType(ActivityType.CALENDER_EVENT);

                    // org.json returns a JSON null as the text "null", so that text and an empty
                    // string both count as absent and leave the field unset.
                    if(object.getString("location") != null && !object.getString("location").equals("") && !object.getString("location").equals("null")){
                        activity.setLocation(object.getString("location"));
                    }

                    if(object.getString("description") != null && !object.getString("description").equals("") && !object.getString("description").equals("null")){
                        activity.setDescription(object.getString("description"));
                    }

                // Reached only after all required fields have parsed. Any earlier JSONException or
                // ParseException leaves the caller without a callback.
                delegate.processGetCalendarEventFinish(activity, position);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress bar is optional in this class, so each use of it is null-checked.
     */
    protected void onPreExecute() {
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if(progressBar != null){
            progressBar.setProgress(progress[0].intValue());
        }
    }
}
