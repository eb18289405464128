/*
 * Calendar event kinds; DOCTOR_VISIT is the only one defined.
 */
package belrerex.pojos.enums;

public enum  CalendarEventType {
    DOCTOR_VISIT;
}
