/*
 * Fetches one breed by breedId and, when status is "1", shows its name in textView. On success
 * doInBackground returns the body itself, unlike the list requests. onPostExecute still parses the
 * json field and uses the result only for the refused-connection check.
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.tools.Tools;

/*
        Asynchroniczny call pobierający rasę
    */
public class GetBreedRequest extends AsyncTask<String, Integer, String> {
    String json = "";
    public String url, breedId;
    public Context context;
    public ProgressBar progressBar;
    public TextView textView;

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);

        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        // Making HTTP request
        try {

            // breedId is appended without encoding, so it must already be safe in a URL path, for
            // example a numeric id.
            HttpGet request = new HttpGet(url + "/common/breed/" + breedId);
            Log.i("Link : ", url + "/common/breed/" + breedId);
            request.addHeader("Accept", "application/json");

            HttpResponse response = httpClient.execute(request);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Get breed response:", json);

        } catch (Exception e) {
            Log.i("Login error : ", String.valueOf(e.getMessage()));
            // On failure json stays empty, so the later parse fails and textView is not touched.
            return String.valueOf(e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return json;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only the exact refused-connection text for this url triggers the connectingError toast;
        // other errors show nothing.
        if(result.equals("Connection to " + url + " refused")){
            Toast.makeText(context, context.getString(R.string.connectingError) , Toast.LENGTH_LONG).show();
        }

        JSONObject jObj = null;
        try {
            // With the empty-object default, an unparseable body makes getString("status") throw,
            // and that exception is caught.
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

            if(status.equals("1")){

                // Without a textView, the response is parsed but not used.
                if(textView != null){
                    JSONObject breedObj = jObj.getJSONObject("breed");
                    textView.setText(breedObj.getString("name"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
