/*
 * Notification kinds. Each constant's text equals its name and toString returns it, so
 * FRIEND_INVITATION_ACCPETED prints that exact spelling, matching name().
 */
package belrerex.pojos.enums;

public enum NotificationType {
    FRIEND_INVITATION ("FRIEND_INVITATION"),
    ACTIVITY_FRIEND ("ACTIVITY_FRIEND"),
    ACTIVITY_COMMENT ("ACTIVITY_COMMENT"),
    ACTIVITY_COMMENT_TOO ("ACTIVITY_COMMENT_TOO"),
    ACTIVITY_LIKE ("ACTIVITY_LIKE"),
    PHOTO_LIKE ("PHOTO_LIKE"),
    INCOMING_CALENDAR_EVENT ("INCOMING_CALENDAR_EVENT"),
    FRIEND_INVITATION_ACCPETED ("FRIEND_INVITATION_ACCPETED"),
    CHAT_MESSAGE ("CHAT_MESSAGE"),
    PETBOOK_LIKE ("PETBOOK_LIKE"),
    ADMIN_INFO ("ADMIN_INFO");

    /**
     * This is fixed at construction and is the only value toString reports.
     */
    private final String text;

    NotificationType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
