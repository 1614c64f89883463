package com.applovin.mediation;

/**
 * Stand-in for the AppLovin ad SDK: why an ad didn't load.
 */
public interface MaxError {
    String getMessage();
}
