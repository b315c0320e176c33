/*
 * Stand-in for Fetch 2 (com.tonyodev.fetch2), which is not served here: what to download where.
 * Its id is made from the url and the file, as the same pair always gives the same id.
 * See the README.
 */
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;
    private String tag;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Downloads run in the order they are enqueued, over any network: priority and network type
     * change nothing here.
     */
    public void setPriority(Priority priority) {
    }

    public void setNetworkType(NetworkType networkType) {
    }
}
