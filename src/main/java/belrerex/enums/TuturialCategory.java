/*
 * Lists eleven tutorial categories, each with a stored text equal to its name, which toString
 * returns.
 */
package belrerex.enums;

public enum TuturialCategory {

    REPORT("REPORT", 0),
    PETBOOK("PETBOOK",1 ),
    POI("POI",2 ),
    HISTORY("HISTORY", 3),
    FRIENDS("FRIENDS",4 ),
    PSYCHICAL("PSYCHICAL",5 ),
    HEALTH("HEALTH",6 ),
    FUN("FUN",7 ),
    EDUCATION("EDUCATION",8 ),
    SPLASH_SCREEN("SPLASH_SCREEN",9 ),
    SPLASH_SCREEN_SOCIAL("SPLASH_SCREEN_SOCIAL",10 );

    private final String text;

    private final int index;

    private TuturialCategory(final String text, final int index) {
        this.text = text;
        this.index = index;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Indices run 0 to 10 in declaration order, e.g. SPLASH_SCREEN is 9 and SPLASH_SCREEN_SOCIAL
     * is 10.
     */
    public int getIndex() {
        return index;
    }


}
