/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2core), which is not served here: one part of a
 * download. This stand-in downloads each file in one part. See the README.
 */
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
