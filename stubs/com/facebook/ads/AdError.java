/*
 * Stand-in for the ad service's SDK (com.facebook.ads): why no ad was filled. See the README.
 */
package com.facebook.ads;

public class AdError {
    public AdError(int errorCode, String errorMessage) {
    }
}
