package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest: nothing is sent anywhere, so the request
 * carries nothing. Never contacts a network.
 */
public class AdRequest {
    /** Builds a request; test devices do not matter to the stand-in. */
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
