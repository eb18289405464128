/*
 * Fetches the photo list of one activity on a background thread and turns the first entry's
 * "normal" base64 image into a Bitmap on the UI thread. Callers set url, authorizationToken and
 * activityId before execute. doInBackground stores the response body in the json field, and
 * onPostExecute reads that field instead of its result argument. When view is set, the bitmap is
 * resized and shown as the view's background. When delegate is set, it receives the activity id
 * and the bitmap, which is null if the request, the parsing or the list yielded nothing.
 */
package belrerex.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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

import belrerex.models.FriendEvent;
import belrerex.tools.Tools;

/*
        Asynchroniczny call do pobrania zdjęcia powiadomienia
    */

public class GetActivityListPhotoRequest extends AsyncTask<String, Integer, String> implements GetPhotoRequest.AsyncGetPhotoResponse {
    String json = "";
    public Context context;
    public ProgressBar progressBar;
    public String url, authorizationToken, activityId;
    public View view;
    public boolean isDashboard = false;
    public FriendEvent friendEvent;
    public ImageView imageView;
    public GetActivityPhotoResponse delegate = null;

    public interface GetActivityPhotoResponse {
        void processGetActivityPhotoFinish(String activityId, Bitmap photo);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        httpClient = Tools.sslClient(httpClient);

        // Making HTTP request
        try {
            HttpGet request = new HttpGet(url + "/client/activities/" + activityId + "/photos");
            Log.i("Link : ", url + "/client/activities/" + activityId + "/photos");
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", authorizationToken);

            HttpResponse response = httpClient.execute(request);

            json = EntityUtils.toString(response.getEntity());

            Log.i("Get activity photo response:", json);

        } catch (Exception e) {
            Log.i("Login error : ", String.valueOf(e.getMessage()));
            // On failure the exception message is returned, but json stays empty, so the parse in
            // onPostExecute fails and the delegate gets a null bitmap.
            return e.getMessage();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return json;
    }

    @Override
    protected void onPostExecute(String result) {
        Bitmap photoBitmap = null;
        JSONObject jObj = null;

        try {
            // An empty or non-JSON body throws here, so jObj stays null and the whole photo step
            // is skipped.
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jObj != null) {
                // Only index 0 of photoList is used. A missing photoList key throws JSONException,
                // which is caught below and leaves photoBitmap null.
                JSONArray jsonArray = jObj.getJSONArray("photoList");

                if(jsonArray.length() != 0){
                    // The "normal" entry holds base64 data, and decoding yields null if the bytes
                    // are not a decodable image.
                    photoBitmap = changeBase64ToBitmap(jsonArray.getJSONObject(0).getString("normal"));

                    //jezeli jest widok, skalujemy obraz i ustawiamy go jako tlo
                    if(view != null){
                        photoBitmap = Tools.resizeBitmap(photoBitmap);
                        BitmapDrawable background = new BitmapDrawable(photoBitmap);
                        // The view is made visible only when a photo was found, so with an empty
                        // list it keeps its previous visibility.
                        view.setVisibility(View.VISIBLE);
                        view.setBackgroundDrawable(background);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Jezeli jest delegat, poinformuj go
        if(delegate != null){
            // This is called even when nothing was loaded, so the receiver must accept a null
            // bitmap.
            delegate.processGetActivityPhotoFinish(activityId, photoBitmap);
        }
    }

    private static Bitmap changeBase64ToBitmap(String imgString){
        byte[] decodedString = Base64.decode(imgString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public void processFinish(String output) {
    }

    /**
     * Scales the ImageView's current bitmap to fit a square box of side boundBoxInDp, keeping the
     * aspect ratio, then sizes the view to match. The drawable must be a BitmapDrawable and the
     * layout params must be RelativeLayout.LayoutParams, or the casts throw. The box value is used
     * directly as a pixel count.
     */
    private void scaleImage(ImageView view, int boundBoxInDp){
        // Get the ImageView and its bitmap
        Drawable drawing = view.getDrawable();
        Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

        // Get current dimensions

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) boundBoxInDp) / width;
        float yScale = ((float) boundBoxInDp) / height;
        // The smaller factor wins so that both sides fit. For a 400x100 bitmap in a 200 box,
        // xScale is 0.5 and yScale is 2, so scale is 0.5 and the result is 200x50.
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);
        width = scaledBitmap.getWidth();
        height = scaledBitmap.getHeight();

        // Apply the scaled bitmap
        view.setImageDrawable(result);

        // Now change ImageView's dimensions to match the scaled image
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);

    }
}
