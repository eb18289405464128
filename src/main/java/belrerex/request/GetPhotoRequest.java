/*
 * Downloads one photo by photoId and imageSize with the caller's token and decodes its "photo"
 * base64 field into a Bitmap off the UI thread. It then hands the base64 text to delegate and sets
 * the bitmap on the ImageView given to execute. doInBackground stores the body in json and the
 * extracted text in photoBase64, which onPostExecute reads. delegate must be set, since it is
 * called without a null check.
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
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.enums.ImageSizeEnum;
import belrerex.tools.Tools;

/*
        Asynchroniczny call do pobierania zdjęcia po jego ID
    */
public class GetPhotoRequest extends AsyncTask<ImageView, Void, Bitmap> {
    String json = "";
    public Context context;
    public ProgressBar progressBar;
    ImageView imageView = null;
    public String url, authorizationToken;
    static Bitmap image;
    public ImageSizeEnum imageSize;
    public String photoId;
    public AsyncGetPhotoResponse delegate = null;

    /**
     * Receives the raw base64 string, or null when no photo was obtained.
     */
    public interface AsyncGetPhotoResponse {
        void processFinish(String output);
    }

    String photoBase64 = null;

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        // execute must be given at least one argument, which may be null; only the first one is
        // used.
        this.imageView = imageViews[0];

        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        httpClient = Tools.sslClient(httpClient);
        // Making HTTP request

        HttpParams httpParameters = httpClient.getParams();
        // Connect and read timeouts of 5000 ms limit how long an unreachable server blocks the
        // background thread.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);

        try {
            // imageSize.toString() forms the last path segment, so imageSize must be set. A null
            // value throws inside the try and is caught.
            HttpGet request = new HttpGet(url + "/client/photos/" + photoId + "/" + imageSize.toString());
            Log.i("Link : ", url + "/client/photos/" + photoId + "/" + imageSize.toString());
            request.addHeader("Accept", "application/json");
            request.addHeader("X-AUTH-TOKEN", authorizationToken);

            HttpResponse response = httpClient.execute(request);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Get photo response:", json);

        } catch (Exception e) {
            // Failure is only logged. json stays empty, so the parse below sets nothing and
            // photoBase64 stays null.
            Log.i("Login error : ", String.valueOf(e.getMessage()));
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        try
        {
            JSONObject objJson = new JSONObject(json);
            // A body without a "photo" key throws JSONException, which also leaves photoBase64
            // null, so decoding returns null.
            photoBase64 = objJson.getString("photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return changeBase64ToBitmap(photoBase64);
    }

    @Override
    protected void onPostExecute(Bitmap photo) {
        // The delegate gets the base64 text, not the Bitmap, and is called before the image is
        // set.
        delegate.processFinish(photoBase64);

        //If no view was given, the photo is only passed to the delegate and no image is set
        if(imageView != null){
            imageView.setImageBitmap(photo);
        }
    }

    private static Bitmap changeBase64ToBitmap(String imgString)
    {
        Bitmap bmp = null;

        // A null string yields a null bitmap without decoding, and so does data that is not an
        // image. Base64.decode throws IllegalArgumentException on malformed input.
        if(imgString != null){
            byte[] decodedString = Base64.decode(imgString, Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if(bmp != null){
                bmp.isRecycled();
            }
        }

        return bmp;
    }
}
