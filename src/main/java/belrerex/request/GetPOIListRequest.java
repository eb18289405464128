/*
 * Loads one page of points of interest filtered by a category list and a search term, appends them
 * to poiList and refreshes poiForListViewAdapter. doInBackground leaves the body in json for
 * onPostExecute to parse. Page 1 replaces the list contents and higher pages add to them.
 * messageTextView is shown when the returned page is empty. url, searchTerm, poisTypeList,
 * progressBar, poiForListViewAdapter and messageTextView must be set before execute.
 */
package belrerex.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.adapters.POIForListViewAdapter;
import belrerex.enums.POICategory;
import belrerex.models.POI;
import belrerex.pojos.Account;
import belrerex.pojos.Address;
import belrerex.tools.Tools;

public class GetPOIListRequest extends AsyncTask<String, Integer, String> {
    String json = "";
    public Context context;
    public Account account;
    public ProgressBar progressBar;
    public String searchTerm, url,poisTypeList;
    /**
     * 1-based. Page 1 replaces the list contents, and any other page appends to them.
     */
    public int page = 1;
    public POIForListViewAdapter poiForListViewAdapter;
    public TextView messageTextView;
    /**
     * Filled in place and never replaced by this class, so a list assigned by the caller is the
     * one that receives the results.
     */
    public List<POI> poiList = new ArrayList<>();

    @Override
    protected String doInBackground(String... params) {
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        httpClient = Tools.sslClient(httpClient);

        // Making HTTP request
        try {
            // page goes into the path and poisTypeList is sent as it is. Only searchTerm is
            // URL-encoded, with "+" turned into "%20", so "dog park" becomes "dog%20park".
            HttpGet request = new HttpGet(url + "/common/pois/page/" + page + "?poiCategoryList=" + poisTypeList + "&searchTerm=" + URLEncoder.encode(searchTerm, "UTF-8").replace("+", "%20"));

            Log.i("Link : ", url + "/common/pois/page/" + page + "?poiCategoryList=" + poisTypeList + "&searchTerm=" + URLEncoder.encode(searchTerm, "UTF-8").replace("+", "%20"));
            request.addHeader("Accept", "application/json");

            HttpResponse response = httpClient.execute(request);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Get poi list response:", json);

        } catch (Exception e) {
            Log.i("Login error : ", String.valueOf(e.getMessage()));
            // Success returns "{}" and failure the exception message. onPostExecute parses the
            // json field instead, and compares the message with the refused-connection text.
            return String.valueOf(e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return "{}";
    }

    @Override
    protected void onPreExecute() {
        // progressBar must be non-null; neither this method nor onPostExecute checks it.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);

        // Only the exact refused-connection text for this url shows the toast.
        if(result.equals("Connection to " + url + " refused")){
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();
        }

        JSONObject jObj = null;
        try {
            // With the {} default, an unparseable body makes getString("status") throw before the
            // page-1 clear, so a failed request leaves the list as it was.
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
            // Clearing happens before the status check, so on page 1 the list is emptied even when
            // status is not "1", and the adapter is notified of it at once.
            if(page == 1){
                poiList.clear();
                poiForListViewAdapter.notifyDataSetChanged();
            }

            if (status.equals("1")) {
                JSONArray poiArrayJson = jObj.getJSONArray("poiList");

                // The empty-result message depends on this page alone, so an empty later page
                // shows it even when earlier pages filled the list.
                if (poiArrayJson.length() == 0) {
                    messageTextView.setVisibility(View.VISIBLE);
                } else {
                    messageTextView.setVisibility(View.GONE);
                }

                for (int i = 0; i < poiArrayJson.length(); i++) {
                    JSONObject poiJson = poiArrayJson.getJSONObject(i);

                    POI poi = new POI();
                    poi.setId(poiJson.getString("id"));
                    poi.setName(poiJson.getString("name"));
                    // category must exactly match a POICategory constant name, because valueOf is
                    // case-sensitive.
                    poi.setCategory(POICategory.valueOf(poiJson.getString("category")));
                    poi.setPhoneNumber(poiJson.getString("phoneNumber"));
                    poi.setEmail(poiJson.getString("email"));

                    Address address = new Address();
                    JSONObject addressJson = poiJson.getJSONObject("address");

                    // org.json returns a JSON null as the text "null", and each address field maps
                    // that text to an empty string. For example, a null city gives "", while
                    // "Warsaw" is kept.
                    if(!addressJson.getString("country").equals("null")){
                        address.setCountry(addressJson.getString("country"));
                    }else{
                        address.setCountry("");
                    }
                    if(!addressJson.getString("city").equals("null")){
                        address.setCity(addressJson.getString("city"));
                    }else{
                        address.setCity("");
                    }
                    if(!addressJson.getString("street").equals("null")){
                        address.setStreet(addressJson.getString("street"));
                    }else{
                        address.setStreet("");
                    }
                    if(!addressJson.getString("zipCode").equals("null")){
                        address.setZipCode(addressJson.getString("zipCode"));
                    }else{
                        address.setZipCode("");
                    }

                    poi.setAddress(address);
                    poiList.add(poi);
                }

                // One notification after the loop covers all appended items. If a JSONException
                // interrupts the loop, items already added stay in poiList without this
                // notification.
                poiForListViewAdapter.notifyDataSetChanged();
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
