// Stand-in for the image-chooser library (com.kbeanie.imagechooser.api.ChosenImage), which no registry serves.
package com.kbeanie.imagechooser.api;

/**
 * An image the user chose, stored as a file of the app.
 */
public class ChosenImage {

    private final String filePathOriginal;

    ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
