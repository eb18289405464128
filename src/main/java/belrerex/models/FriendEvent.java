/*
 * Plain mutable holder with getters and setters and no logic. It groups an id, an Account, an
 * entity string, like state and count, an event type, an Activity, a friend-id string and image
 * data.
 */
package belrerex.models;

import android.graphics.Bitmap;

import belrerex.enums.FriendEventType;
import belrerex.pojos.Account;

public class FriendEvent {

	private String id;

	private Account account;

	private String entity;

	/**
	 * Three states: null until set, then true or false.
	 */
	private Boolean iLike = null;

	private int likeCount = 0;
	
	private FriendEventType friendEventType;
	
	private Activity activity;
	
	private String imageBase64;
	
	/**
	 * All friend ids are held in a single String, not a collection.
	 */
	private String friendIds;
	
	/**
	 * Starts true, so an event counts as having an image until it is set otherwise.
	 */
	private Boolean haveImage = true;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Boolean getiLike() {
		return iLike;
	}

	public void setiLike(Boolean iLike) {
		this.iLike = iLike;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public FriendEventType getFriendEventType() {
		return friendEventType;
	}

	public void setFriendEventType(FriendEventType friendEventType) {
		this.friendEventType = friendEventType;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getImageBase64() {
		return imageBase64;
	}
	
	public String getFriendIds() {
		return friendIds;
	}

	public void setFriendIds(String friendIds) {
		this.friendIds = friendIds;
	}

	public void setImageBase64(String imageBase64) {
		this.imageBase64 = imageBase64;
	}

	public Boolean getHaveImage() {
		return haveImage;
	}

	public void setHaveImage(Boolean haveImage) {
		this.haveImage = haveImage;
	}

	/**
	 * Independent of imageBase64; setting one leaves the other unchanged.
	 */
	private Bitmap image;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

}
