package belrerex.pojos;

import java.util.List;

/**
 * The photos of an activity, read through Gson.
 */
public class PhotoList {

    private List<Photo> photoList;

    public List<Photo> getPhotoList() {
        return photoList;
    }
}
