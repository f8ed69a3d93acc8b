package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardItem: what a watched video earns. Never contacts
 * a network.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
