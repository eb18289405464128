/*
 * Asks the server to reset the password for email with a background POST to
 * /client/accounts/resetPassword. On the UI thread it then shows a success toast or toasts for
 * recognised errors. The caller sets url, context, progressBar and email before execute.
 * progressBar is used without a null check in onPreExecute and onPostExecute, so it must not be
 * null. The reply text is passed from the background step to the UI step through the json field.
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
import belrerex.tools.Tools;

public class ResetPasswordRequest extends AsyncTask<String, Integer, String> {

    public String url;
    public Context context;
    public ProgressBar progressBar;
    public String email;
    String json = "";

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        try {

            HttpPost request = new HttpPost(url + "/client/accounts/resetPassword");
            Log.i("Link : ", url + "/client/accounts/resetPassword");

            // JSONObject.quote escapes the address, so a@x gives the body {"email": "a@x"}.
            StringEntity parameters = new StringEntity("{" + "\"email\": " + JSONObject.quote(this.email) + "}");
            Log.i("Json : ", "{" + "\"email\": " + JSONObject.quote(this.email) + "}");

            parameters.setContentType("application/json;charset=UTF-8");
            request.addHeader("Accept", "application/json");
            request.setEntity(parameters);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Login response:", json);
            return json;
        } catch (Exception ex) {
            Log.i("Login error : ", String.valueOf(ex.getMessage()));
            // The exception message is returned so the refused-connection check below can match
            // it; json stays empty.
            return String.valueOf(ex.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // Only the exact message "Connection to <url> refused" produces this toast.
        if (result.equals("Connection to " + url + " refused")) {
            Toast.makeText(context, (context.getString(R.string.connectingError)), Toast.LENGTH_LONG).show();
        }

        // If json does not parse, jsonObj stays an empty object, getString("status") throws, and
        // the final catch ends the method with no toast.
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
            // A status of "1" is the only case treated as success.
            if (jsonObj.getString("status").equals("1")) {
                Toast.makeText(context, (context.getString(R.string.resetPasswordSuccess)), Toast.LENGTH_LONG).show();
            } else {
                JSONArray errors = jsonObj.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject jsonObject = errors.getJSONObject(i);
                    // The wrong-login toast needs field "email" or "password" together with code
                    // "207". For example, {"field":"email","code":"207"} shows it, while
                    // {"field":"name","code":"207"} does not. Because "field" is read first, an
                    // entry without it throws and ends the loop.
                    if (((jsonObject.getString("field").equals("email")) || (jsonObject.getString("field").equals("password"))) && (jsonObject.getString("code").equals("207")))  {
                        Toast.makeText(context, (context.getString(R.string.wrongLoginOrPAssword)), Toast.LENGTH_LONG).show();
                    }
                    // A code of "error.notActive" shows the inactive-account toast whatever the
                    // field is.
                    if (jsonObject.getString("code").equals("error.notActive")) {
                        Toast.makeText(context, context.getString(R.string.accountIsNotActive), Toast.LENGTH_LONG).show();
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
            // Sets the bar from the first published value when a bar is present.
            progressBar.setProgress(values[0].intValue());
        }
    }
}
