/*
 * Lists the eight point of interest categories, each with a stored text equal to its name and an
 * explicit index.
 */
package belrerex.enums;

public enum POICategory {

    SHOP("SHOP", 0),
    VET_OFFICE("VET_OFFICE",1 ),
    PET_FRIENDLY_HOTEL("PET_FRIENDLY_HOTEL",2 ),
    PET_FRIENDLY_RESTAURANT("PET_FRIENDLY_RESTAURANT", 3),
    SHELTER("SHELTER",4 ),
    SCHOOL_AND_TRAINER("SCHOOL_AND_TRAINER",5 ),
    PARK("PARK",6 ),
    ALARM("ALARM",7 );

    private final String text;

    private final int index;

    private POICategory(final String text, final int index) {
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
     * The index equals declaration order, 0 to 7, and the POI list adapter uses it to pick a label
     * from a string array.
     */
    public int getIndex() {
        return index;
    }


}
