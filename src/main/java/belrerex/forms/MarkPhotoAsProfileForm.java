package belrerex.forms;

import java.util.UUID;

/**
 * The body that makes a photo the profile photo.
 */
public class MarkPhotoAsProfileForm {

	private UUID photoId;

	public void setPhotoId(UUID photoId) {
		this.photoId = photoId;
	}
}
