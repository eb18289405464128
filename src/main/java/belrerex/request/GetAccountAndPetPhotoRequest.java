/*
 * Loads one page of photos for an account's pet and adds each one to a layout as a screen-wide
 * image. doInBackground sends an authenticated GET and keeps the body in json. On the UI thread,
 * onPostExecute reads photoList, shows or hides the gallery container, and decodes each base64
 * "normal" photo into a new ImageView. For the owner, a long press on an image opens a dialog
 * whose first item starts a DeletePhotoRequest for that photo. context must be an Activity,
 * because it is cast to reach views.
 */
package belrerex.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.R;
import belrerex.tools.Tools;

public class GetAccountAndPetPhotoRequest extends AsyncTask<String, Integer, String> {

	public Context context;
	public ProgressBar progressBar;
	/**
	 * Container that receives the images; when it is null, no images are built and the gallery
	 * stays visible.
	 */
	public LinearLayout view = null;

	public String petId;
	public String accountId;
	/**
	 * Page number placed in the request path; it starts at 1.
	 */
	public int page = 1;
	public String authorizationToken;
	public String url;
	String json = "";
	/**
	 * Only when true do images get the long-press delete dialog.
	 */
	public boolean isOwner = false;
	static Bitmap image;

	@Override
	protected String doInBackground(String... arg0) {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = Tools.sslClient(httpclient);
		try {
			HttpGet get = new HttpGet(url + "/client/photos/accounts/" + accountId + "/pets/"
			        + petId + "/page/" + page);
			Log.i("Link : ", url + "/client/photos/accounts/" + accountId + "/pets/" + petId
			        + "/page/" + page);
			get.addHeader("Accept", "application/json");
			get.addHeader("X-AUTH-TOKEN", authorizationToken);
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
			json = EntityUtils.toString(entity);
			Log.i("Get Account And Pet Photo response:", json);
			return json;
		} catch (Exception e) {
			Log.i("Login error : ", String.valueOf(e.getMessage()));
			// Unlike the delete requests, this can return null, but onPostExecute reads json, not
			// result.
			return e.getMessage();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			// After a failed request json is empty, so this throws, the catch swallows it, and
			// nothing on screen changes.
			JSONObject jsonObj = new JSONObject(json);

			if (jsonObj.getString("status").equals("1")) {

			}

			// A body without photoList throws here, before the gallery visibility is touched.
			JSONArray jsonArray = jsonObj.getJSONArray("photoList");

			View galleryRelativeLayout = ((Activity) context).findViewById(R.id.includeGallery);

			// The gallery is hidden only when a target layout exists and the page has no photos; a
			// null view always makes it visible.
			if (view != null && jsonArray.length() == 0) {
				galleryRelativeLayout.setVisibility(View.GONE);
			} else {
				galleryRelativeLayout.setVisibility(View.VISIBLE);
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json_data = jsonArray.getJSONObject(i);

				if (view != null) {
					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					int width = displayMetrics.widthPixels;

					final ImageView imageView = new ImageView(context);
					// Each image is as wide as the screen in pixels and fills the parent's height,
					// cropped around the centre.
					imageView.setLayoutParams(new LinearLayout.LayoutParams(width,
					        LinearLayout.LayoutParams.MATCH_PARENT));
					imageView.setScaleType(ScaleType.CENTER_CROP);
					String photoBase64 = json_data.getString("normal");
					imageView.setImageBitmap(changeBase64ToBitmap(photoBase64));
					view.addView(imageView);

					// Captured as final so the click handler deletes the photo of this image and
					// not the last one in the loop.
					final String photoId = json_data.getString("id");

					if (isOwner) {
						imageView.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {

								Builder builder = new AlertDialog.Builder(context);
								builder.setItems(new CharSequence[]
								        { context.getString(R.string.removePhoto),
								                context.getString(R.string.cancel) },
								        new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
										        // which is the index into the items array, so 0 is
										        // remove and 1 is cancel.
										        switch (which) {
										        // remove
										        case 0:
											        DeletePhotoRequest deletePhotoRequest = new DeletePhotoRequest();
											        deletePhotoRequest.context = context;
											        deletePhotoRequest.authorizationToken = authorizationToken;
											        // The delete uses the api_url resource rather than
											        // this task's url field.
											        deletePhotoRequest.url = context
											                .getString(R.string.api_url);
											        // Handing over this ImageView makes the delete
											        // request hide exactly this image on success.
											        deletePhotoRequest.view = imageView;
											        deletePhotoRequest.photoId = photoId;
											        deletePhotoRequest.progressBar = (ProgressBar) ((Activity) context)
											                .findViewById(R.id.mainProgressBar);
											        deletePhotoRequest.execute();
											        break;

										        // cancel
										        case 1:
											        dialog.cancel();
											        break;
										        }
									        }
								        });
								builder.show();

								// Returning false reports the long click as not consumed.
								return false;
							}
						});
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes a base64 string to bytes and then to a bitmap; decodeByteArray returns null for
	 * bytes that are not an image, which leaves the ImageView blank.
	 */
	private static Bitmap changeBase64ToBitmap(String photoBase64) {

		byte[] decodedBytes = Base64.decode(photoBase64, Base64.DEFAULT);

		return BitmapFactory.decodeByteArray(decodedBytes, 0,
		        decodedBytes.length);
	}
}
