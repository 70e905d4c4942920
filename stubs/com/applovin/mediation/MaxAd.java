// Stand-in for AppLovin MAX's MaxAd: the ad passed to listeners; nothing is read from it.
package com.applovin.mediation;

public interface MaxAd {
}
