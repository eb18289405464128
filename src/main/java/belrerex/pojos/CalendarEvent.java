/*
 * Carries one calendar event: its server id and creation date, which have getters only, and its
 * type, name, date, location and description. calendarEventType can be set but not read back
 * through this class.
 */
package belrerex.pojos;

import java.util.Date;

import belrerex.pojos.enums.CalendarEventType;

/**
 * A calendar event, sent and read through Gson.
 */
public class CalendarEvent {

    /**
     * id has no setter, so only a Gson read fills it; an event built on the client keeps it null.
     */
    private Long id;
    private CalendarEventType calendarEventType;
    private String name;
    /**
     * eventDate is a Date here, while belrerex.models.CalendarEvent keeps it as text. RestTools
     * holds the Gson adapters that turn Date values into server text and back.
     */
    private Date eventDate;
    private String location;
    private String description;
    private Date creationDate;

    public void setCalendarEventType(CalendarEventType calendarEventType) {
        this.calendarEventType = calendarEventType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
