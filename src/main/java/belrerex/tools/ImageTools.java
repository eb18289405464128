package belrerex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Converts photos between the API's Base64 text and bitmaps, and fits them to the screen.
 */
public final class ImageTools {

	private ImageTools() {
	}

	/** Returns null when the text is null, empty, not Base64 or not an image. */
	public static Bitmap changeBase64ToBitmap(String photoBase64) {
		if (photoBase64 == null || photoBase64.isEmpty()) {
			return null;
		}
		try {
			byte[] decodedBytes = Base64.decode(photoBase64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Scales the bitmap to the screen width, keeping its aspect ratio. */
	public static Bitmap changeBitmapToDeviceSize(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = context.getResources().getDisplayMetrics().widthPixels;
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
	}

	/**
	 * Writes the bitmap, as JPEG at quality 100, into a new cache file as Base64 text and returns
	 * that file (the upload's "picture" part).
	 */
	public static File convertBitmapToString(Context context, Bitmap bitmap) throws IOException {
		File outputFile = File.createTempFile("prefix", "extension", context.getCacheDir());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		FileUtils.writeStringToFile(outputFile, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
		return outputFile;
	}
}
