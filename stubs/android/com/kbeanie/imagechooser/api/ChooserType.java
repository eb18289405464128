// Stand-in for the image-chooser library (com.kbeanie.imagechooser.api.ChooserType), which no registry serves.
package com.kbeanie.imagechooser.api;

/**
 * Request codes of the image chooser.
 */
public class ChooserType {

    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;
}
