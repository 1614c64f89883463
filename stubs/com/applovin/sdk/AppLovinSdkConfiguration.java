package com.applovin.sdk;

/**
 * Stand-in for the AppLovin ad SDK (no ad service here): the configuration handed to
 * SdkInitializationListener.
 */
public class AppLovinSdkConfiguration {
}
