/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2), which is not served here: a download's state.
 * See the README.
 */
package com.tonyodev.fetch2;

public class Download {
    private final Request request;
    volatile int progress = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getTag() {
        return request.getTag();
    }

    /**
     * Percent done, or -1 while the size is unknown.
     */
    public int getProgress() {
        return progress;
    }
}
