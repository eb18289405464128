/*
 * Lists friend event types, currently one, and toString returns each constant's stored text.
 */
package belrerex.enums;

public enum FriendEventType {
    ACTIVITY("ACTIVITY");

    private final String text;

    private FriendEventType(final String text) {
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
