// Stand-in for the image-chooser library (com.kbeanie.imagechooser.api.ImageChooserManager), which no registry
// serves: a small working replacement that picks a gallery image or takes a photo through intents.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the picker or camera and hands back the image as a file in the app's cache.
 */
public class ImageChooserManager {

    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;
    private File captureFile;

    public ImageChooserManager(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** Starts ACTION_GET_CONTENT or the camera for result, with the chooser type as request code. */
    public void choose() throws Exception {
        Intent intent;
        if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
            // The camera app writes here, so it is on external storage.
            captureFile = new File(activity.getExternalCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
            Uri uri = Uri.fromFile(captureFile);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Own ClipData keeps the platform from routing the file Uri through MediaStore.
            intent.setClipData(ClipData.newRawUri(null, uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, type);
    }

    /** Hands the picked image (copied into the cache) or the taken photo to the listener. */
    public void submit(int requestCode, Intent data) {
        try {
            File file = captureFile;
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE) {
                file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            }
            if (file.length() == 0) {
                throw new IOException("No image in " + file);
            }
            listener.onImageChosen(new ChosenImage(file.getPath()));
        } catch (Exception e) {
            listener.onError(e.toString());
        }
    }
}
