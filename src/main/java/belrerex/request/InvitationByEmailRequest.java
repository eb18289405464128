/*
 * Sends a list of email addresses to the server's account notifications endpoint in a background
 * POST, authorised with the token held by account. The caller fills emailList, url, account and
 * context, and optionally progressBar and delegate; the strings passed to execute are not read.
 * onPreExecute shows the bar, and doInBackground builds the JSON body by hand and keeps the reply
 * in json. onPostExecute hides the bar, shows a toast on a refused connection, and calls delegate
 * when the reply's status is "1".
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;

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

public class InvitationByEmailRequest extends AsyncTask<String, Integer, String> {

    public List<String> emailList;
    public String url;
    public Account account;
    public Context context;
    public ProgressBar progressBar;
    public interface AsyncInvitationByEmailResponse {
        void processInvitationByEmailFinish();
    }
    String json = "";
    /**
     * Called only after a reply whose "status" is "1".
     */
    public AsyncInvitationByEmailResponse delegate = null;

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        try {

            HttpPost request = new HttpPost(url + "/client/accounts/notifications");
            Log.i("Link : ", url + "/client/accounts/notifications");

            String param = "";
            // Each address goes through JSONObject.quote so quotes and backslashes are escaped,
            // with ", " between entries but not after the last. For example, ["a@x", "b@y"] gives
            // { "emailList" : ["a@x", "b@y"]}, and an empty list gives an empty array.
            for (int i = 0; i < emailList.size(); i++) {
                param = param + JSONObject.quote(emailList.get(i));
                if ((emailList.size() - 1) != i) {
                    param = param + ", ";
                }
            }
            StringEntity parameters = new StringEntity("{ \"emailList\" : [" + param + "]}");
            Log.i("Json : ", "{ \"emailList\" : [" + param + "]}");

            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Create weypoint response", json);
            return json;
        } catch (Exception ex) {
            Log.i("Registration error : ", String.valueOf(ex.getMessage()));
            // On failure the exception message becomes the result, which onPostExecute compares
            // with the refused-connection text; json stays empty.
            return String.valueOf(ex.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Matches only the exact message "Connection to <url> refused"; other failures show no
        // toast here.
        if (result.equals("Connection to " + url + " refused")) {
            Toast.makeText(context, (context.getString(R.string.connectingError)), Toast.LENGTH_LONG).show();
        }

        // jsonObj starts as an empty object. If json cannot be parsed, it stays empty,
        // getString("status") throws, the catch below takes it, and delegate is not called.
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
                delegate.processInvitationByEmailFinish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);
    }
}
