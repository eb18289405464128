/*
 * Holds a latitude and longitude as boxed Doubles with getters and setters; either stays null when
 * unset or absent from the input.
 */
package belrerex.pojos;

/**
 * One GPS point of an activity route.
 */
public class WayPoint {

    private Double latitude;
    private Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
