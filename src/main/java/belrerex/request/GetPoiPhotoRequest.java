/*
 * Fetches the photo list of one point of interest in the background and turns the "normal" entry
 * of the first photo from Base64 into a Bitmap. Before execute, the caller sets url,
 * authorizationToken, poiId and delegate, and passes the ImageView to fill as the first argument.
 * doInBackground stores that view, runs the GET, parses the reply and decodes the photo.
 * onPostExecute then hands the raw Base64 text to delegate and shows the bitmap when a view was
 * given. The json and photoBase64 fields carry state from the background step to the UI step.
 */
package belrerex.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.enums.ImageSizeEnum;
import belrerex.tools.Tools;

public class GetPoiPhotoRequest extends AsyncTask<ImageView, Void, Bitmap> {

    public String url;
    public String authorizationToken;
    public Context context;
    public ProgressBar progressBar;
    public ImageSizeEnum imageSize;
    public String poiId;

    /**
     * Receives the Base64 text of the first photo, or null when no photo could be read.
     */
    public interface AsyncGetPhotoResponse {
        void processFinish(String result);
    }

    public ImageView imageView = null;
    /**
     * Starts empty, so if the request throws, the parse below fails with a JSONException rather
     * than reading a null string.
     */
    String json = "";
    public AsyncGetPhotoResponse delegate = null;
    String photoBase64 = null;
    static Bitmap image;

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        // Only the first view passed to execute is used; any further views are ignored.
        this.imageView = imageViews[0];
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        httpClient = Tools.sslClient(httpClient);

        HttpParams httpParameters = httpClient.getParams();
        // Connecting and waiting for data are each capped at 5000 ms; a slower server ends up in
        // the catch below and leaves json empty.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        try {
            HttpGet request = new HttpGet(url + "/client/pois/" + poiId + "/photos");
            Log.i("Link : ", url + "/client/pois/" + poiId + "/photos");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", authorizationToken);

            HttpResponse response = httpClient.execute(request);
            json = EntityUtils.toString(response.getEntity());
            Log.i("Get poi photos response:", json);
        } catch (Exception ex) {
            Log.i("Login error : ", String.valueOf(ex.getMessage()));
        } finally {
            // Runs in finally so the connections of this per-call client are released whether
            // execute succeeds or throws.
            httpClient.getConnectionManager().shutdown();
        }

        // An empty body, a missing "photoList", or an empty list (getJSONObject(0) throws) all
        // land in the catch, so photoBase64 stays null and a null bitmap is returned.
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("photoList");
            JSONObject firstPhoto = jsonArray.getJSONObject(0);
            photoBase64 = firstPhoto.getString("normal");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return changeBase64ToBitmap(photoBase64);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        delegate.processFinish(photoBase64);
        // The view is set only when execute was given one; delegate is called first either way.
        if (imageView != null) {
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Returns null for null input, and also when the decoded bytes are not an image BitmapFactory
     * can read.
     */
    private static Bitmap changeBase64ToBitmap(String photoBase64) {
        Bitmap decodedByte = null;
        if (photoBase64 != null) {
            byte[] decodedBytes = Base64.decode(photoBase64, Base64.DEFAULT);
            decodedByte = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // decodeByteArray returns null for data that is not an image
            if (decodedByte != null) {
                decodedByte.isRecycled();
            }
        }
        return decodedByte;
    }

}
