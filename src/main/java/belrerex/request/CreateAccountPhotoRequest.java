/*
 * Uploads a bitmap as an account photo in a multipart POST. The bitmap is first written to a
 * temporary file in the cache directory, and that file becomes the "picture" part. On a status "1"
 * reply with isProfile true, a MarkAccountPhotoAsProfileRequest is built from the same url, token,
 * context, bar and account id plus the returned photoId, and then run. Otherwise a success toast
 * is shown. delegate, if set, then receives the original bitmap.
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

import belrerex.activities.R;
import belrerex.tools.Tools;

public class CreateAccountPhotoRequest extends AsyncTask<String, Integer, String> {

    String json = "";
    public ProgressBar progressBar;
    public String url;
    public String clientId;
    public Context context;
    public Bitmap bitmap;
    public String authorizationToken;
    /**
     * Boxed Boolean that onPostExecute unboxes, so it must not be set to null.
     */
    public Boolean isProfile = false;

    public interface CreateAccountPhotoResponse {
        public void processCreateAccountPhotoFinish(Bitmap bitmap);
    }

    public CreateAccountPhotoResponse delegate;

    /**
     * Builds the request from the fields and ignores params. Only IOException is caught and turned
     * into its message, leaving json empty.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient = Tools.sslClient(httpClient);
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url + "/client/accounts/" + clientId + "/photos");

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        try {
            // Needs context set for its cache directory. The part is labelled image/jpeg and named
            // after the temporary file.
            File file = convertBitmapToString(bitmap);
            builder.addBinaryBody(
                    "picture",
                    file,
                    ContentType.create("image/jpeg"),
                    file.getName()
            );

            httpPost.setEntity(builder.build());
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("X-AUTH-TOKEN", authorizationToken);
            HttpResponse response = httpClient.execute(httpPost, localContext);

            json = EntityUtils.toString(response.getEntity());

            Log.i("Create account photo response:", json);
            return json;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error :", String.valueOf(e.getMessage()));
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);

        if (result.equals("Connection to " + url + " refused"))
            Toast.makeText(context, context.getString(R.string.connectingError), Toast.LENGTH_LONG).show();

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject("{}");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // Parses the json field, not result. After an IOException, json is "", so parsing
            // throws and the empty object stays. getString("status") then throws and nothing
            // further runs.
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jsonObj.getString("status").equals("1")) {

                String photoId = jsonObj.getString("photoId");

                // The profile step runs as its own background task, so this toast is skipped and
                // delegate is notified before that step finishes.
                if (isProfile) {
                    MarkAccountPhotoAsProfileRequest markAccountPhotoAsProfileRequest = new MarkAccountPhotoAsProfileRequest();
                    markAccountPhotoAsProfileRequest.progressBar = progressBar;
                    markAccountPhotoAsProfileRequest.url = url;
                    markAccountPhotoAsProfileRequest.authorizationToken = authorizationToken;
                    markAccountPhotoAsProfileRequest.context = context;
                    markAccountPhotoAsProfileRequest.accountId = clientId;
                    markAccountPhotoAsProfileRequest.photoId = photoId;
                    markAccountPhotoAsProfileRequest.execute();
                } else {
                    Toast.makeText(context, context.getString(R.string.addPhotoSuccess), Toast.LENGTH_LONG).show();
                }

                if(delegate != null) {
                    delegate.processCreateAccountPhotoFinish(bitmap);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a temporary file in the cache directory that holds the bitmap as Base64 text. The
     * bitmap is compressed to JPEG at quality 100, encoded with Base64.DEFAULT, which inserts line
     * breaks, and written out with FileUtils.
     */
    public File convertBitmapToString(Bitmap bitmap) throws IOException {
        File outputDir = context.getCacheDir();
        File outputFile = File.createTempFile("prefix", "extension", outputDir);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        FileUtils.writeStringToFile(outputFile, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));

        return outputFile;
    }
}
