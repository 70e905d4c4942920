// Stand-in for AppLovin MAX's MaxReward: the reward passed to onUserRewarded; nothing is read from it.
package com.applovin.mediation;

public interface MaxReward {
}
