// Stand-in for AppLovin MAX's AppLovinSdkConfiguration: carries nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
