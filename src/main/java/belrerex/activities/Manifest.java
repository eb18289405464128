/*
 * Holds permission name strings scoped to the app package, for use from code.
 */
package belrerex.activities;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="belrerex.activities.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="belrerex.activities.permission.MAPS_RECEIVE";
    }
}
