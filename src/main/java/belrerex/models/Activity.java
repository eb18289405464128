/*
 * Holds the fields of one activity as plain mutable properties with no checks or conversion. Every
 * field except location has both a getter and a setter, while location has only a setter. Any
 * field stays null until it is set.
 */
package belrerex.models;

import java.util.Date;

import belrerex.pojos.enums.ActivityType;

/**
 * An activity built by hand and sent or read through org.json. Distance is in metres, duration
 * in seconds.
 */
public class Activity {

	/**
	 * id is text here, while the Gson-read Activity in belrerex.pojos keeps a Long id.
	 */
	private String id;
	private ActivityType activityType;
	private String name;
	private String description;
	private String privateDescription;
	/**
	 * distance and duration are boxed, so null means not set rather than zero.
	 */
	private Double distance;
	private Long duration;
	private Date creationDate;
	/**
	 * location has no getter, so a value given to setLocation cannot be read back through this
	 * class.
	 */
	private String location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrivateDescription() {
		return privateDescription;
	}

	public void setPrivateDescription(String privateDescription) {
		this.privateDescription = privateDescription;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
