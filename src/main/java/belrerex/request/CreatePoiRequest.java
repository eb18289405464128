/*
 * Creates a point of interest on the server from a POI model, then reports the new id or shows
 * error toasts. doInBackground builds a JSON body by hand, with a nested address object, posts it
 * with the account token and keeps the reply in json. onPostExecute parses that field. On status
 * "1" it passes "poiId" to the delegate; otherwise it walks the "errors" array and shows one toast
 * for each recognised code. progressBar is shown in onPreExecute and hidden in onPostExecute, so
 * it must be set along with url, account, context, poi and delegate.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.models.POI;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

/**
 * Asynchroniczne wysłanie żądania utworzenia POI.
 */
public class CreatePoiRequest extends AsyncTask<String, Integer, String> {

    public Account account;
    public String url;
    public ProgressBar progressBar;
    public Context context;
    public POI poi;
    String json = "";
    public CreatePoiResponse delegate = null;


    /** Interfejs funkcjonalności która ma zostać wykonana po zakończeniu. */
    public interface CreatePoiResponse {
        void processCreatePoiFinish(String poiId);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();

        httpClient = Tools.sslClient(httpClient);

        // Built outside the try block, so an exception from the POI getters, such as a null
        // category or address, escapes doInBackground. Text fields pass through
        // JSONObject.quote(String.valueOf(...)), so a null name is sent as "null". Category goes
        // between quotes without escaping. Street has a space appended before quoting: "Main" is
        // sent as "Main " and a null street as "null ".
        String param = "{ \"name\" : "+JSONObject.quote(String.valueOf(poi.getName()))+",\"category\" : \""+poi.getCategory().toString()+"\",\"phoneNumber\" : "+JSONObject.quote(String.valueOf(poi.getPhoneNumber()))+",\"email\" : "+JSONObject.quote(String.valueOf(poi.getEmail()))+",\"description\" : "+JSONObject.quote(String.valueOf(poi.getDescription()))
                +",\"address\":{\"country\":"+JSONObject.quote(String.valueOf(poi.getAddress().getCountry()))+",\"city\":"+JSONObject.quote(String.valueOf(poi.getAddress().getCity()))+",\"street\":"+JSONObject.quote(poi.getAddress().getStreet()+" ")+",\"zipCode\":"+JSONObject.quote(String.valueOf(poi.getAddress().getZipCode()))+"}}";


        try {
            HttpPost request = new HttpPost(url+"/client/pois");

            Log.i("Link : ",url+"/client/poi");
            Log.i("Json : ", param);
            // The entity is encoded as UTF-8, matching the content type set next.
            StringEntity parameters = new StringEntity(param,"UTF-8");
            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
            request.setEntity(parameters);
            HttpResponse response = httpClient.execute(request);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Create poi response:",json);

            return json;
        } catch (Exception ex) {
            Log.i("Login error : ",String.valueOf(ex.getMessage()));
            // The exception message becomes the result and json stays "", which sends
            // onPostExecute down the fallback path.
            return String.valueOf(ex.getMessage());
        } finally {
            // Shuts down the connection manager whether the post succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {

        progressBar.setVisibility(View.GONE);

        // Only this exact refused-connection message shows the connection toast.
        if(result.equals("Connection to "+url+" refused")){
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();
        }

        JSONObject jsonObj = null;

        try {
            // Keeps jsonObj non-null if json can't be parsed; the status lookup then throws
            // JSONException, which is caught at the end.
            jsonObj = new JSONObject("{}");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if(jsonObj.getString("status").equals("1")) {
                // Read from the "poiId" key; if it is missing, the delegate isn't called.
                String poiId = jsonObj.getString("poiId");
                // The POI id goes to processCreatePoiFinish.
                delegate.processCreatePoiFinish(poiId);
            }
            else {
                // Any non-"1" status leads here; a reply without "errors" throws JSONException, so
                // no toasts appear.
                JSONArray errors = jsonObj.getJSONArray("errors");

                // Each matching entry shows its own toast, so a reply with a bad email and a bad
                // phone number shows two.
                for (int i = 0; i < errors.length(); i++) {

                    // Code 206 counts as a zip code error only when the field is address.zipCode.
                    if(errors.getJSONObject(i).getString("code").equals("206") && errors.getJSONObject(i).getString("field").equals("address.zipCode")){
                        Toast.makeText(context, context.getString(R.string.wrongZipCode), Toast.LENGTH_LONG).show();
                    }
                    // Code 203 shows the email message whatever its field is.
                    if(errors.getJSONObject(i).getString("code").equals("203")){
                        Toast.makeText(context, context.getString(R.string.wrongEmail), Toast.LENGTH_LONG).show();
                    }
                    // The same code 206 means a phone number error when the field is phoneNumber;
                    // any other field with code 206 shows nothing.
                    if(errors.getJSONObject(i).getString("code").equals("206") && errors.getJSONObject(i).getString("field").equals("phoneNumber")){
                        Toast.makeText(context, context.getString(R.string.wrongPhoneNumber), Toast.LENGTH_LONG).show();
                    }

                }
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
        // The null check is the only guard on progressBar in this class; the bar takes the first
        // reported value.
        if (progressBar != null) {
            progressBar.setProgress(values[0]);
        }
    }
}
