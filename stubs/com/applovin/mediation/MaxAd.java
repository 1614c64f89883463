package com.applovin.mediation;

/**
 * Stand-in for the AppLovin ad SDK: an ad (none is ever served here).
 */
public interface MaxAd {
}
