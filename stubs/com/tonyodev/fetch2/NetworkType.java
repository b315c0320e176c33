/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2), which is not served here. See the README.
 */
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL, WIFI_ONLY
}
