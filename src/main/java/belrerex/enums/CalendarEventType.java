/*
 * Lists calendar event types, currently one, and toString returns the text given to each constant.
 */
package belrerex.enums;

public enum CalendarEventType {
    DOCTOR_VISIT("DOCTOR_VISIT");

    private final String text;

    private CalendarEventType(final String text) {
        this.text = text;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return text;
    }
}
