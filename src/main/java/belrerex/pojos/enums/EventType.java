/*
 * Event kinds for creating, updating and deleting activities and photos.
 */
package belrerex.pojos.enums;

public enum EventType {
    CREATE_ACTIVITY,
    UPDATE_ACTIVITY,
    DELETE_ACTIVITY,
    CREATE_PHOTO,
    DELETE_PHOTO
}
