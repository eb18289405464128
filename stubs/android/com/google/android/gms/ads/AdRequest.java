// Stand-in for AdMob (com.google.android.gms.ads.AdRequest of Google Play services ads); no ads are fetched.
package com.google.android.gms.ads;

/**
 * Ad request stand-in.
 */
public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
