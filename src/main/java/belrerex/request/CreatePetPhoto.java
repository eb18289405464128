/*
 * Uploads a bitmap as a photo of a pet. When the server accepts it and isProfile is true, it
 * chains a second task that marks the new photo as the profile photo. doInBackground sends the
 * bitmap, written to a cache file by convertBitmapToString, as a multipart part and keeps the
 * reply in json. onPostExecute hides the progress bar, reads "photoId" from the reply and hands
 * its own url, token, context, progress bar and petId to a MarkPetPhotoAsProfileRequest. Nothing
 * here shows the progress bar, and no listener is called.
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

public class CreatePetPhoto extends AsyncTask<String, Integer, String> {

    public String authorizationToken;
    public String url;
    public ProgressBar progressBar;
    public Context context;

    public String petId;
    /**
     * Unboxed in onPostExecute, so it must not be set to null.
     */
    public Boolean isProfile = false;

    public Bitmap bitmap;

    /**
     * Reply body read by onPostExecute; it stays "" when doInBackground throws.
     */
    String json = "";


    @Override
    protected String doInBackground(String... params) {

        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url+"/client/pets/"+petId+"/photos");

        MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();

        try {
            File file = convertBitmapToString(bitmap);
            multipartEntity.addBinaryBody("picture", file,ContentType.create("image/jpeg"), file.getName());

            httpPost.setEntity(multipartEntity.build());

            httpPost.addHeader("Accept", "application/json");
            // The token is taken straight from authorizationToken rather than from an Account.
            httpPost.addHeader("X-AUTH-TOKEN", authorizationToken);
            HttpResponse response = httpClient.execute(httpPost, localContext);

            json = EntityUtils.toString(response.getEntity());
            Log.i("Create pet photo response:",json);
            return json;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error :", String.valueOf(e.getMessage()));

            // The message is returned so onPostExecute can test it against the refused-connection
            // text; String.valueOf keeps the result from being null.
            return String.valueOf(e.getMessage());
        }

    }

    @Override
    protected void onPostExecute(String result) {

        progressBar.setVisibility(View.GONE);
        if(result.equals("Connection to "+url+" refused")){
            // Fixed Polish text here instead of a string resource; it shows only for the
            // refused-connection message.
            Toast.makeText(context, "Błąd połączenia z internetem lub bład serwera", Toast.LENGTH_LONG).show();
        }

        JSONObject jsonObj = null;

        try {
            // Fallback object: if json is "" or not JSON, the status lookup below throws
            // JSONException and the chain isn't started.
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
                // If "photoId" is missing, getString throws and the profile marking is skipped.
                String photoId = jsonObj.getString("photoId");

                if(isProfile) {
                    // The follow-up task receives the same progress bar, so it can drive that view
                    // while it runs.
                    MarkPetPhotoAsProfileRequest markPetPhotoAsProfileRequest = new MarkPetPhotoAsProfileRequest();
                    markPetPhotoAsProfileRequest.progressBar = progressBar;
                    markPetPhotoAsProfileRequest.url = url;
                    markPetPhotoAsProfileRequest.authorizationToken = authorizationToken;
                    markPetPhotoAsProfileRequest.context = context;
                    markPetPhotoAsProfileRequest.petId = petId;
                    markPetPhotoAsProfileRequest.photoId = photoId;

                    // Started from onPostExecute, so it runs on the UI thread, where
                    // AsyncTask.execute must be called.
                    markPetPhotoAsProfileRequest.execute();
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * JPEG bytes at quality 100 are Base64-encoded and written as text to a fresh temp file, whose
     * unique name comes from createTempFile.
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
