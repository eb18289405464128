package belrerex.pojos;

/**
 * A photo, read through Gson: photo (profile photo) and normal (list item) hold base64 images.
 */
public class Photo {

    private String photo;
    private String normal;

    public String getPhoto() {
        return photo;
    }

    public String getNormal() {
        return normal;
    }
}
