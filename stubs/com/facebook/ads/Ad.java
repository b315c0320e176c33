/*
 * Stand-in for the ad service's SDK (com.facebook.ads), which is not served here: an ad as the
 * listener callbacks name it. See the README.
 */
package com.facebook.ads;

public interface Ad {
}
