/*
 * Marks one of a pet's photos as its profile photo with a background PUT to
 * /client/pets/<petId>/photos/profile. The body carries photoId and the token goes in
 * X-AUTH-TOKEN. The reply is only stored in json and written to the log. The task returns "{}" on
 * success and on failure alike, and it defines no onPostExecute, so nothing is shown to the user
 * from here.
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import belrerex.tools.Tools;

public class MarkPetPhotoAsProfileRequest extends AsyncTask<String, Integer, String> {

    public String url;
    public String petId;
    public String photoId;
    public String authorizationToken;
    public Context context;
    public ProgressBar progressBar;

    String json = "";

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        try {

            HttpPut request = new HttpPut(url + "/client/pets/" + petId + "/photos/profile");
            Log.i("Link : ", url + "/client/pets/" + petId + "/photos/profile");

            // photoId is inserted raw between quotes, so it needs to be free of quote and
            // backslash characters to form valid JSON.
            StringEntity parameters = new StringEntity("{ \"photoId\" : \"" + photoId + "\"}");

            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", authorizationToken);
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Mark Pet Photo As Profile response:", json);
        } catch (Exception ex) {
            Log.i("Login error : ", String.valueOf(ex.getMessage()));
            return "{}";
        } finally {
            // Releases the connections of this per-call client whether execute returned or threw.
            httpClient.getConnectionManager().shutdown();
        }
        return "{}";

    }
}
