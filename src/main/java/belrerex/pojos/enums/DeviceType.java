/*
 * Device platforms; ANDROID is the only constant.
 */
package belrerex.pojos.enums;

public enum DeviceType {
    ANDROID;
}
