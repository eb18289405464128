// Stand-in for the image-chooser library (com.kbeanie.imagechooser.api.ImageChooserListener), which no registry serves.
package com.kbeanie.imagechooser.api;

/**
 * Receives the result of ImageChooserManager.submit.
 */
public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
