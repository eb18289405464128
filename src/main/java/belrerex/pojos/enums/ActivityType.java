/*
 * Kinds of activity. Each constant carries text equal to its own name, and toString returns it, so
 * CALENDER_EVENT prints "CALENDER_EVENT", just as name() would.
 */
package belrerex.pojos.enums;

public enum ActivityType {
    WALKING ("WALKING"),
    RUNNING ("RUNNING"),
    CYCLING ("CYCLING"),
    FUN_AIR ("FUN_AIR"),
    FUN_HOME ("FUN_HOME"),
    TEACHING_AIR ("TEACHING_AIR"),
    TEACHING_HOME ("TEACHING_HOME"),
    HEALTH_DOCTOR ("HEALTH_DOCTOR"),
    HEALTH_FOOD ("HEALTH_FOOD"),
    HEALTH_WATER ("HEALTH_WATER"),
    HEALTH_HYGIENE ("HEALTH_HYGIENE"),
    CALENDER_EVENT ("CALENDER_EVENT"),
    ALARM ("ALARM");

    /**
     * This is set once in the constructor and is the only value toString reports.
     */
    private final String text;

    ActivityType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
