/*
 * Carries one activity as the server sends it, with its owner account, like count, friend ids and
 * route points. Every field is read through a getter, and only description also has a setter.
 * Boxed and list fields stay null when the JSON lacks them.
 */
package belrerex.pojos;

import java.util.Date;
import java.util.List;

import belrerex.pojos.enums.ActivityType;

/**
 * An activity as the server sends it, read through Gson. Distance is in metres, duration in
 * seconds.
 */
public class Activity {

    private Long id;
    private Account account;
    private ActivityType activityType;
    private Date creationDate;
    private String description;
    private String privateDescription;
    private Double distance;
    private Long duration;
    /**
     * likeCount is an Integer, so a missing count reads as null, not zero, and unboxing it then
     * throws NullPointerException.
     */
    private Integer likeCount;
    /**
     * friendIdList holds account ids as Long values, not Account objects.
     */
    private List<Long> friendIdList;
    /**
     * waypointList keeps the route points in the order the JSON lists them.
     */
    private List<WayPoint> waypointList;

    public Long getId() {
        return id;
    }

    public Account getAccount() {
        return account;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public Date getCreationDate() {
        return creationDate;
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

    public Double getDistance() {
        return distance;
    }

    public Long getDuration() {
        return duration;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public List<Long> getFriendIdList() {
        return friendIdList;
    }

    public List<WayPoint> getWaypointList() {
        return waypointList;
    }
}
