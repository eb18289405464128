/*
 * Looks up dog breeds that match seekingString and fills the dropdown of breedEditText with their
 * names. doInBackground stores the body in json. onPostExecute hides the progress bar, warns on a
 * refused connection, parses json and, when status is "1", takes the first breed's id as breedId.
 * If pet is set, that id is written to pet and passed to delegate, so delegate must be set
 * whenever pet is.
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.pojos.Pet;
import belrerex.tools.Tools;

/*
        Asynchroniczny call pobierający liste ras
    */
public class GetBreedListRequest extends AsyncTask<String, Integer, String> {
    String json = "";
    public String url, seekingString, breedId;
    public Context context;
    public ProgressBar progressBar;
    public AutoCompleteTextView breedEditText;
    public Pet pet;
    public AsyncResponse delegate;

    public interface AsyncResponse {
        void processGetBreedIdFinish(String breedId);
    }

    /**
     * Success returns "{}" and failure the exception message, for the refused-connection check.
     * The response body reaches onPostExecute only through the json field.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);

        HttpParams httpParameters = httpClient.getParams();
        // Connect and read timeouts are 5000 ms each, so a stalled server fails after about five
        // seconds per phase.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        // Making HTTP request
        try {
            // URLEncoder uses form encoding, where a space becomes "+". Replacing it with "%20"
            // makes the term valid in a path segment, so "golden retriever" becomes
            // "golden%20retriever".
            String encodedBreed = URLEncoder.encode(seekingString, "UTF-8").replace("+", "%20");

            HttpGet request = new HttpGet(url + "/common/breedlist/" + encodedBreed);
            Log.i("Link : ", url + "/common/breedlist/" + java.net.URLEncoder.encode(seekingString, "UTF-8").replace("+", "%20"));
            request.addHeader("Accept", "application/json");

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Get breeds response:", json);

        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return "{}";
    }

    @Override
    protected void onPreExecute() {
        // progressBar must be set before execute, because this method does not null-check it.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        // Only the exact refused-connection text for this url matches, so timeouts and other
        // failures show no toast.
        if(result.equals("Connection to " + url + " refused")){
            Toast.makeText(context, "Błąd połączenia z internetem lub bład serwera" , Toast.LENGTH_LONG).show();
        }

        JSONObject jObj = null;
        try {
            // Starting from an empty object means an unparseable body leaves jObj as {}.
            // getString("status") then throws, the exception is caught, and nothing else happens.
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
                ArrayList<String> breedArrayList = new ArrayList<>();
                JSONArray breedArray = jObj.getJSONArray("breedList");

                if(breedArray != null){

                    int len = breedArray.length();

                    // The putDogBreed message is shown only when a pet is set and the search
                    // returned no breeds.
                    if(pet != null && len == 0){
                        Toast.makeText(context, context.getString(R.string.putDogBreed), Toast.LENGTH_LONG).show();
                    }

                    for (int i=0;i<len;i++){
                        breedArrayList.add(breedArray.getJSONObject(i).getString("name"));
                        Log.i("breek" , i + breedArrayList.get(i));

                    }
                }

                // The first match is taken as the chosen breed. With an empty list this throws
                // JSONException, which is caught below, so breedId, pet and the adapter are left
                // unchanged.
                breedId = breedArray.getJSONObject(0).getString("id");

                if(pet != null){
                    pet.setBreedId(Long.valueOf(breedId));
                    delegate.processGetBreedIdFinish(breedId);
                }

                Log.i("breedId" , breedId);

                ArrayAdapter<String> breedArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, breedArrayList);
                breedArrayAdapter.setNotifyOnChange(true);
                // An adapter is set only on status "1" with at least one match; otherwise the
                // previous dropdown stays.
                breedEditText.setAdapter(breedArrayAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if(progressBar != null){
            progressBar.setProgress(progress[0].intValue());
        }
    }
}
