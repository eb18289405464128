/*
 * Gathers every field that any REST call may return into one object read through getters only.
 * Gson fills the fields, and callers just read them. Object and list keys that a call does not
 * send stay null.
 */
package belrerex.rest;

import java.util.List;
import java.util.UUID;

import belrerex.pojos.Account;
import belrerex.pojos.Activity;
import belrerex.pojos.ActivityComment;
import belrerex.pojos.Breed;
import belrerex.pojos.CalendarEvent;
import belrerex.pojos.Notification;

/**
 * The common answer of the REST calls, read through Gson. Each call fills only the keys it
 * returns; eventList holds calendar events.
 */
public class ApiResponse {

    private Account account;
    private List<Account> accountList;
    private List<Account> friendList;
    private Activity activity;
    private List<Activity> activityList;
    private Breed breed;
    private List<Breed> breedList;
    private List<ActivityComment> commentList;
    private CalendarEvent event;
    private List<CalendarEvent> eventList;
    private List<Notification> notificationList;
    /**
     * notSeenCount is a primitive int, so a response without it reads as 0, and a missing count
     * cannot be told apart from a real zero.
     */
    private int notSeenCount;
    /**
     * petId is boxed, so null marks a response without it.
     */
    private Long petId;
    /**
     * Gson reads photoId from the UUID's string form; it stays null when the call returns no photo
     * id.
     */
    private UUID photoId;

    public Account getAccount() {
        return account;
    }

    public List<Account> getAccountList() {
        return accountList;
    }

    public List<Account> getFriendList() {
        return friendList;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<Activity> getActivityList() {
        return activityList;
    }

    public Breed getBreed() {
        return breed;
    }

    public List<Breed> getBreedList() {
        return breedList;
    }

    public List<ActivityComment> getCommentList() {
        return commentList;
    }

    public CalendarEvent getEvent() {
        return event;
    }

    public List<CalendarEvent> getEventList() {
        return eventList;
    }

    public List<Notification> getNotificationList() {
        return notificationList;
    }

    public int getNotSeenCount() {
        return notSeenCount;
    }

    public Long getPetId() {
        return petId;
    }

    public UUID getPhotoId() {
        return photoId;
    }
}
