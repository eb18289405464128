/*
 * Holds an event's type, name, date, location and description as mutable properties, each with a
 * getter and setter and no checks. Every field stays null until set.
 */
package belrerex.models;

import belrerex.enums.CalendarEventType;

/**
 * A calendar event being edited, sent through org.json. eventDate is text in the
 * yyyy-MM-dd'T'HH:mm:ssZ form.
 */
public class CalendarEvent {

	/**
	 * calendarEventType is belrerex.enums.CalendarEventType, a different type from
	 * belrerex.pojos.enums.CalendarEventType, which the Gson-read event uses.
	 */
	private CalendarEventType calendarEventType;
	private String name;
	/**
	 * eventDate stays a String, so nothing here checks it against the stated form.
	 */
	private String eventDate;
	private String location;
	private String description;

	public CalendarEventType getCalendarEventType() {
		return calendarEventType;
	}

	public void setCalendarEventType(CalendarEventType calendarEventType) {
		this.calendarEventType = calendarEventType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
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
}
