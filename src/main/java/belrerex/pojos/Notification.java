/*
 * Holds one notification: its type, creation date, the id of the entity it points to, and the
 * account that caused it. It also has slots for an activity and a calendar event. Every field has
 * a setter, so a notification can be filled one field at a time, but id has no getter.
 */
package belrerex.pojos;

import java.util.Date;

import belrerex.pojos.enums.NotificationType;

/**
 * A notification, read through Gson or built from a push message. activity and event are filled by
 * the client.
 */
public class Notification {

    /**
     * id can be set but never read back through this class.
     */
    private Long id;
    private NotificationType notificationType;
    private Date creationDate;
    /**
     * entityId is kept as text rather than a Long, unlike id.
     */
    private String entityId;
    private Account sourceAccount;
    /**
     * activity is the pojo Activity and event the pojo CalendarEvent, both from this package
     * rather than belrerex.models, so they carry server ids and Date values.
     */
    private Activity activity;
    private CalendarEvent event;

    public void setId(Long id) {
        this.id = id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Account getSourceAccount() {
        return sourceAccount;
    }

    public void setSourceAccount(Account sourceAccount) {
        this.sourceAccount = sourceAccount;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public CalendarEvent getEvent() {
        return event;
    }

    public void setEvent(CalendarEvent event) {
        this.event = event;
    }
}
