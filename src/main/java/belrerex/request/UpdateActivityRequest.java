/*
 * Sends an edited activity to the server as a JSON PUT on a background thread and reports the
 * outcome on the UI thread. doInBackground builds the body by hand from the activity's fields and
 * the friend id list, sends it with the account's token header, and stores the raw reply in the
 * shared json field. onPostExecute then parses that field. It calls the delegate when the reply's
 * status is "1" and otherwise shows one toast per recognised field error. The public fields must
 * be set before execute(); only onProgressUpdate checks progressBar for null.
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.models.Activity;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

public class UpdateActivityRequest extends AsyncTask<String, Integer, String> {

    public String url;
    public ProgressBar progressBar;
    public Context context;
    public Activity activity;
    /**
     * Comma-separated ids pasted raw between square brackets, so "3,7" becomes "friendIdList" :
     * [3,7]; null or empty leaves the key out of the body.
     */
    public String friendIdList;
    public Account account;

    public interface AsyncUpdateActivityResponse {
        void processUpdateFinish();
    }

    /**
     * Holds the reply body; it stays empty when the request throws, and onPostExecute relies on
     * that to end without acting.
     */
    String json = "";
    /**
     * Notified only when the reply's status is "1"; if left null, a successful update produces no
     * callback.
     */
    public AsyncUpdateActivityResponse delegate = null;

    @Override
    protected String doInBackground(String... strings) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);

        try {
            HttpPut request = new HttpPut(url + "/client/activities/" + activity.getId());
            Log.i("Link : ", url + "/client/activities/" + activity.getId());
            // The body is built by string concatenation: each optional field ends with its own
            // comma and "time" always closes the object, so any subset of the optional fields
            // still gives valid separators.
            String param = "{ " +
                    "\"id\" : \"" + activity.getId() + "\"," +
                    "\"activityType\" : \"" + activity.getActivityType() + "\",";
            // Description is skipped when it is null, the text "null", empty or a single space;
            // otherwise JSONObject.quote escapes it and adds the surrounding quotes.
            if (activity.getDescription() != null && !activity.getDescription().equals("null") && !activity.getDescription().equals("") && !activity.getDescription().equals(" "))
                param += "\"description\" : " + JSONObject.quote(activity.getDescription()) + ",";
            // Distance is sent as a quoted string, not a number, and only when it is non-null.
            if (activity.getDistance() != null)
                param += "\"distance\": \"" + activity.getDistance() + "\",";

            if (friendIdList != null && !friendIdList.equals(""))
                param += "\"friendIdList\" : [" + friendIdList + "], ";
            param += "\"time\": \"" + activity.getDuration() + "\"}";

            StringEntity parameters = new StringEntity(param, "UTF-8");
            Log.i("Json : ", param);
            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", this.account.getAuthorizationToken());
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Update Activity response:", json);
            return json;

        } catch (Exception ex) {
            Log.i("Login error : ", String.valueOf(ex.getMessage()));
            // The exception message becomes the result, which onPostExecute compares with the
            // refused-connection text.
            return String.valueOf(ex.getMessage());
        } finally {
            // Runs after both the return and the catch, so the client's connections are released
            // on either path.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // Exact text match against the exception message for a refused connection to the base url;
        // any other failure text shows no toast.
        if (result.equals("Connection to " + url + " refused")) {
            Toast.makeText(this.context, this.context.getString(R.string.connectingError),
                    Toast.LENGTH_LONG).show();
        }

        // Starts from an empty object so jsonObj is never null; if json then fails to parse, for
        // example when it is empty after an exception, getString("status") throws and the catch
        // below ends the method quietly.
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
        try {
            // Reads the stored json, not result; a reply lacking "status", or a failed reply
            // lacking "errors", also ends in the catch.
            if (jsonObj.getString("status").equals("1")) {
                if (delegate != null)
                    delegate.processUpdateFinish();

            } else {
                JSONArray errors = jsonObj.getJSONArray("errors");
                // Each error entry needs "field" and "code"; only code "202" on the listed fields
                // shows a message naming that field's length limit, one toast per match, and other
                // entries are ignored.
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject object = errors.getJSONObject(i);
                    if(object.getString("field").equals("firstName") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"Imię\" nie może zawierać wiecej niż 50 znaków." , Toast.LENGTH_LONG).show();
                    if(object.getString("field").equals("lastName") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"Nazwisko\" nie może zawierać wiecej niż 50 znaków." , Toast.LENGTH_LONG).show();
                    if(object.getString("field").equals("address.country") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"Kraj\" nie może zawierać wiecej niż 50 znaków." , Toast.LENGTH_LONG).show();
                    if(object.getString("field").equals("address.city") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"Miejscowość\" nie może zawierać wiecej niż 50 znaków." , Toast.LENGTH_LONG).show();
                    if(object.getString("field").equals("address.street") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"Ulica\" nie może zawierać wiecej niż 50 znaków." , Toast.LENGTH_LONG).show();
                    if(object.getString("field").equals("address.zipCode") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"Kod pocztowy\" nie może zawierać wiecej niż 50 znaków." , Toast.LENGTH_LONG).show();
                    if(object.getString("field").equals("description") && object.getString("code").equals("202"))
                        Toast.makeText(context, "Pole \"O mnie\" nie może zawierać wiecej niż 300 znaków." , Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so progressBar must already be assigned.
        progressBar.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Sets the bar to the first published value when a bar is attached.
        if (progressBar != null)
            progressBar.setProgress(values[0]);
    }
}
