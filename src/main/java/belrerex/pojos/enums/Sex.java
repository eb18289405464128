/*
 * Sex values, with NONE alongside MALE and FEMALE.
 */
package belrerex.pojos.enums;

public enum Sex {
    NONE, MALE, FEMALE
}
