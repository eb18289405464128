/*
 * Uploads a bitmap as a photo of a point of interest and passes the id the server assigns to a
 * delegate. onPreExecute shows the progress bar. doInBackground writes the bitmap to a cache file
 * with convertBitmapToString, posts it as the "picture" part and keeps the reply in json.
 * onPostExecute hides the bar and calls processCreatePoiPhotoFinish only when status is "1". url,
 * poiId, bitmap, context, authorizationToken, progressBar and delegate must be set before
 * execute().
 */
package belrerex.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.tools.Tools;

public class CreatePoiPhoto extends AsyncTask<String, Integer, String> {

    public String authorizationToken;
    public String url;
    public ProgressBar progressBar;
    public Context context;

    public String poiId;

    public Bitmap bitmap;

    String json = "";

    /**
     * Has no default; if it is null, the call after a successful reply throws
     * NullPointerException, which the JSONException catch does not handle.
     */
    public CreatePoiPhotoResponse delegate;

    /** Interfejs funkcji wywłoywanej po zakończeniu  */
    public interface CreatePoiPhotoResponse {
        /**
         * Receives the string under the reply's "id" key.
         */
        void processCreatePoiPhotoFinish(String photoId);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url+"/client/pois/"+poiId+"/photos");

        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();

        try {
            // The returned file holds Base64 text of the JPEG; its name becomes the part's
            // filename.
            File file = convertBitmapToString(bitmap);
            multipartEntity.addBinaryBody("picture", file,ContentType.create("image/jpeg"), file.getName());

            httpPost.setEntity(multipartEntity.build());

            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("X-AUTH-TOKEN", authorizationToken);
            HttpResponse response = httpClient.execute(httpPost, localContext);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Create poi photo response:",json);
            return json;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error :", String.valueOf(e.getMessage()));

            // Returning the message lets onPostExecute compare it with the refused-connection
            // text; json stays "" on this path.
            return String.valueOf(e.getMessage());
        }

    }

    @Override
    protected void onPostExecute(String result) {

        progressBar.setVisibility(View.GONE);
        if(result.equals("Connection to "+url+" refused")){
            // The toast appears only when the message exactly matches this refused-connection text
            // for the same url.
            Toast.makeText(context, "Błąd połączenia z internetem lub bład serwera", Toast.LENGTH_LONG).show();
        }

        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject("{}");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if(jsonObj.getString("status").equals("1")) {
                // The id is read from "id"; a missing key throws and the delegate isn't called.
                String photoId = jsonObj.getString("id");
                delegate.processCreatePoiPhotoFinish(photoId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        // The bar is made visible before the base class hook runs.
        super.onPreExecute();
    }

    /**
     * Compresses to JPEG at quality 100, Base64-encodes with DEFAULT flags and writes the text to
     * a new temp file in the cache dir.
     */
    public File convertBitmapToString(Bitmap bitmap) throws IOException {
        File outputDir = context.getCacheDir();
        File outputFile = File.createTempFile("prefix", "extension", outputDir);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        FileUtils.writeStringToFile(outputFile, Base64.encodeToString(byteArrayImage, Base64.DEFAULT));
        return outputFile;
    }

}
