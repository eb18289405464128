/*
 * Creates an account by POSTing email and password to /client/accounts in the background. On the
 * UI thread it then either opens RegistrationSecondStepActivity with the returned credentials or
 * shows a toast for each recognised error. The caller sets url, context, progressBar, email and
 * password before execute. progressBar is used without a null check in onPreExecute and
 * onPostExecute, so it must be set. The xmppUsername and xmppPassword fields are filled from the
 * reply in onPostExecute and are only forwarded in the Intent.
 */
package belrerex.request;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.activities.RegistrationSecondStepActivity;
import belrerex.tools.Tools;

public class RegistrationRequest extends AsyncTask<String, Integer, String> {

    public String url;
    public Context context;
    public ProgressBar progressBar;
    public String email;
    public String password;
    private String xmppUsername;
    private String xmppPassword;

    String json = "";
    public Boolean isSocial = false;

    @Override
    protected String doInBackground(String... params) {
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        httpClient = Tools.sslClient(httpClient);
        try {

            HttpPost request = new HttpPost(url + "/client/accounts");
            Log.i("Link : ", url + "/client/accounts");

            // Both values go through JSONObject.quote, and the entity is encoded as UTF-8 so
            // non-ASCII characters in email or password survive.
            StringEntity parameters = new StringEntity("{ \"password\" : " + JSONObject.quote(this.password) + ",\"email\": " + JSONObject.quote(this.email) + "}", HTTP.UTF_8);
            // the password is left out of the log
            Log.i("Json : ", "{ \"email\": " + JSONObject.quote(this.email) + "}");

            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            return json;
        } catch (Exception ex) {
            Log.i("Registration error : ", String.valueOf(ex.getMessage()));
            // The exception message becomes the result so onPostExecute can spot a refused
            // connection; json stays empty in that case.
            return String.valueOf(ex.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // Shows a toast only for the exact text "Connection to <url> refused"; other failures show
        // nothing here.
        if (result.equals("Connection to " + url + " refused")) {
            Toast.makeText(context, (context.getString(R.string.connectingError)), Toast.LENGTH_LONG).show();
        }

        // Falls back to an empty object when json cannot be parsed; getString("status") then
        // throws, and the final catch swallows it, so no activity or toast follows.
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
            // On status "1" the reply must carry xmppId, xmppPassword, authorizationToken and
            // accountId, because any missing key throws and no activity starts. accountId is
            // turned into a Long before it goes into the Intent, and isSocial is passed as the
            // string "false".
            if (jsonObj.getString("status").equals("1")) {
                xmppUsername = jsonObj.getString("xmppId");
                xmppPassword = jsonObj.getString("xmppPassword");
                String authorizationToken = jsonObj.getString("authorizationToken");
                String accountId = jsonObj.getString("accountId");

                Intent i = new Intent(context, RegistrationSecondStepActivity.class);
                i.putExtra("authorizationToken", authorizationToken);
                i.putExtra("email", email);
                i.putExtra("password", password);
                i.putExtra("accountId", Long.valueOf(accountId));
                i.putExtra("isSocial", "false");
                i.putExtra("xmppUsername", xmppUsername);
                i.putExtra("xmppPassword", xmppPassword);
                context.startActivity(i);
            } else {
                // For any other status, each entry of "errors" is checked on its own, so several
                // entries can each raise a toast. The message "error.uniqueEmail" and the codes
                // "203", "201" and "202" each pick a string resource; other entries show nothing.
                // An entry without a "message" or "code" key throws and ends the loop there.
                JSONArray errors = jsonObj.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    if (errors.getJSONObject(i).getString("message").equals("error.uniqueEmail")) {
                        Toast.makeText(context, (context.getString(R.string.uniqueEmail)), Toast.LENGTH_LONG).show();
                    }
                    if (errors.getJSONObject(i).getString("code").equals("203")) {
                        Toast.makeText(context, (context.getString(R.string.wrongEmail)), Toast.LENGTH_LONG).show();
                    }
                    if (errors.getJSONObject(i).getString("code").equals("201")) {
                        Toast.makeText(context, (context.getString(R.string.passwordMustHaveMoreThen)), Toast.LENGTH_LONG).show();
                    }
                    if (errors.getJSONObject(i).getString("code").equals("202")) {
                        Toast.makeText(context, (context.getString(R.string.passwordMustHaveLessThen)), Toast.LENGTH_LONG).show();
                    }
                }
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
        if (progressBar != null) {
            // Sets the bar from the first published value, when a bar is present.
            progressBar.setProgress(values[0].intValue());
        }
    }
}
