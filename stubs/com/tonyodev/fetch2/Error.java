/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2), which is not served here: why a download failed.
 * See the README.
 */
package com.tonyodev.fetch2;

public enum Error {
    UNKNOWN, HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL, FILE_NOT_CREATED
}
