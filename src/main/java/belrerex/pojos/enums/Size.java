/*
 * Size categories: big, medium and small.
 */
package belrerex.pojos.enums;

public enum Size {
    BIG, MEDIUM, SMALL;
}
