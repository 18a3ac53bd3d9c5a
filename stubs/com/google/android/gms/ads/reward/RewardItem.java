// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the reward a watched video earns.
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount, unlike the SDK.
 */
public interface RewardItem {
}
