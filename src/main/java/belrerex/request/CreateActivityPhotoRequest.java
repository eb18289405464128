/*
 * Uploads one bitmap to the server as a photo of an activity on a background thread, then tells a
 * listener when the server accepts it. onPreExecute shows the progress view. doInBackground turns
 * the bitmap into a cache file through convertBitmapToString, sends that file as a multipart part
 * and keeps the reply body in the json field. onPostExecute hides the progress view and decides
 * whether to call the delegate from that field, not from its result argument. Every public field
 * is dereferenced directly, so all of them must be set before execute().
 */
package belrerex.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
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

import belrerex.activities.R;
import belrerex.pojos.Account;
import belrerex.tools.Tools;

/**
 * Uploads one bitmap as the "picture" part of a multipart POST to the activity's photos endpoint.
 * Set url, activityId, account, bitmap, context, progressBar and delegate before execute(). No
 * callback is made unless the server answers with status "1".
 */
public class CreateActivityPhotoRequest extends AsyncTask<String, Integer, String> {

    public Account account;
    public String url;
    public View progressBar;
    public Context context;
    public String activityId;
    public Bitmap bitmap;
    /**
     * Reply body handed from doInBackground to onPostExecute; it stays "" when the request throws,
     * and new JSONObject("") then throws too.
     */
    String json = "";
    public AsyncLoginResponse delegate = null;

    /** Interfejs asynchronicznej odpowiedzi */
    public interface AsyncLoginResponse {
        /**
         * Runs on the UI thread only when the reply's status is "1"; it receives no photo id.
         */
        void processCreateActivityPhotoFinish();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url+"/client/activities/"+activityId+"/photos");


        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();

        try {
            // The temp file written into the cache dir becomes the part body, and its generated
            // name is used as the part's filename.
            File file = convertBitmapToString(bitmap);
            multipartEntity.addBinaryBody("picture", file,ContentType.create("image/jpeg"), file.getName());

            httpPost.setEntity(multipartEntity.build());

            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("X-AUTH-TOKEN", account.getAuthorizationToken());
            HttpResponse response = httpClient.execute(httpPost, localContext);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Create account photo response:",json);
            return json;

        } catch (IOException e) {
            // Covers failures in temp file creation and writing as well as in the HTTP call; the
            // message is returned so onPostExecute can test it against the refused-connection
            // text.
            e.printStackTrace();
            Log.e("Error :", String.valueOf(e.getMessage()));

            // String.valueOf turns a null message into "null", so onPostExecute never receives a
            // null result.
            return String.valueOf(e.getMessage());
        }

    }

    @Override
    protected void onPostExecute(String result) {

        progressBar.setVisibility(View.GONE);

        if(result.equals("Connection to "+url+" refused")){
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();
        }

        Log.i("Create account photo response:",json);
        JSONObject jsonObj = null;

        try {
            // Empty fallback, so jsonObj is still non-null if the reply can't be parsed.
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
            // On the "{}" fallback, or on a reply without "status", getString throws
            // JSONException, which is caught below, so the delegate isn't called.
            if(jsonObj.getString("status").equals("1")) {
                delegate.processCreateActivityPhotoFinish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100, Base64-encodes the bytes with DEFAULT flags,
     * which break lines every 76 characters, and writes that text to a new temp file.
     */
    public File convertBitmapToString(Bitmap bitmap) throws IOException {
        File outputDir = context.getCacheDir();
        // createTempFile inserts a unique part between "prefix" and "extension", so each call gets
        // a separate file.
        File outputFile = File.createTempFile("prefix", "extension", outputDir);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();

        // Base64 output is ASCII, so this overload writes one byte per character whatever the
        // platform default charset is.
        FileUtils.writeStringToFile(outputFile, Base64.encodeToString(byteArrayImage, Base64.DEFAULT));

        return outputFile;
    }
}
