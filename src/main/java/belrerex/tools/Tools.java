package belrerex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import belrerex.activities.R;

/**
 * Static helpers shared by the screens and the request tasks: HTTP client, bitmaps, dialogs,
 * server dates and contacts.
 */
public final class Tools {

	/** The one date format the server reads and writes, always in UTC. */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** Longer side, in pixels, of a photo after resizeBitmap or decodeUri. */
	private static final int MAX_PHOTO_SIZE = 1024;

	private Tools() {
	}

	/** A new SimpleDateFormat in SERVER_DATE_FORMAT and UTC (SimpleDateFormat is not thread safe). */
	public static SimpleDateFormat serverDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * A new client with its own connection manager and the given client's params. Only the http
	 * scheme is registered: the API URL is plain http.
	 */
	public static HttpClient sslClient(HttpClient client) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		return new DefaultHttpClient(new PoolingClientConnectionManager(registry), client.getParams());
	}

	/** Scales the bitmap down so its longer side is at most MAX_PHOTO_SIZE; smaller ones are returned as they are. */
	public static Bitmap resizeBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= MAX_PHOTO_SIZE) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_PHOTO_SIZE / longer,
				bitmap.getHeight() * MAX_PHOTO_SIZE / longer, true);
	}

	public static void hideKeyboard(View view, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** The GPS dialog of AlarmActivity: "yes" opens the location settings, "no" closes it. */
	public static void showDialog(final Activity activity) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setMessage(activity.getString(R.string.onGPSStatusMessage))
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});
		alertDialogBuilder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		alertDialogBuilder.create().show();
	}

	/** Both the GPS and the network providers must be on. */
	public static boolean isGpsEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** Shares the text as a plain text post through the apps the user picks (Google+ among them). */
	public static void createGooglePlusPost(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/** Parses a server date (SERVER_DATE_FORMAT, UTC). */
	public static Date convertUTCToLocal(String date) throws ParseException {
		return serverDateFormat().parse(date);
	}

	/** Rewrites a date in SERVER_DATE_FORMAT with any offset as a server date in UTC; null stays null. */
	public static String convertLocalToUTC(String date) throws ParseException {
		if (date == null) {
			return null;
		}
		return serverDateFormat().format(serverDateFormat().parse(date));
	}

	/** True when the date is before today's midnight, local time. */
	public static boolean isBeforeToday(Date date) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return date.before(today.getTime());
	}

	/** Decodes the picked image, subsampled so its longer side is near MAX_PHOTO_SIZE. */
	public static Bitmap decodeUri(Uri uri, Context context) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
		options.inSampleSize = calculateInSampleSize(options, MAX_PHOTO_SIZE, MAX_PHOTO_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
	}

	/** Rotates the bitmap as the picked image's EXIF orientation says; without that data it is returned as it is. */
	public static Bitmap changeOrientation(Bitmap bitmap, Uri uri, Context context) throws IOException {
		String path = uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		if (bitmap == null || path == null) {
			return bitmap;
		}
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Decodes a drawable resource subsampled to about reqWidth x reqHeight; a size of 0 or less means full size. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** One contact name and e-mail address. */
	public static class DataContactHelper {
		public String name;
		public String email;
	}

	/** Every distinct e-mail address in the contacts with its contact's name; empty when there is none. */
	public static ArrayList<DataContactHelper> getNameEmailDetails(Context context) {
		ArrayList<DataContactHelper> list = new ArrayList<DataContactHelper>();
		HashSet<String> emails = new HashSet<String>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA},
				null, null, null);
		if (cursor == null) {
			return list;
		}
		while (cursor.moveToNext()) {
			String email = cursor.getString(1);
			if (email != null && emails.add(email.toLowerCase())) {
				DataContactHelper contact = new DataContactHelper();
				contact.name = cursor.getString(0);
				contact.email = email;
				list.add(contact);
			}
		}
		cursor.close();
		return list;
	}
}
