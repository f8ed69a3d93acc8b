package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's AdError: the only error the stand-ins give is
 * "no fill". Never contacts a network.
 */
public class AdError {
    public String getErrorMessage() {
        return "No fill";
    }
}
