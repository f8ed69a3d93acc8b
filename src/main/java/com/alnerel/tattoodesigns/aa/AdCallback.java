package com.alnerel.tattoodesigns.aa;

/**
 * Result of an ad shown (or skipped) before an action goes on.
 */
public interface AdCallback {
    /**
     * status is true when an ad was shown and closed, and false when none was ready.
     */
    void onResult(boolean status);
}
