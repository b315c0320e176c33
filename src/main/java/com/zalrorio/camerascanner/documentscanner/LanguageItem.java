/*
 * Mutable row state for one OCR language in the download list: its name and URL, plus the progress
 * and two flags the list changes while a download runs.
 */
package com.zalrorio.camerascanner.documentscanner;

/**
 * One OCR language of the download list.
 */
public class LanguageItem {
    private String name;
    private String url;
    /**
     * Read by the list as a percentage; this class keeps whatever value it is given.
     */
    private int progress;
    /**
     * Set independently of downloaded; the class does not tie the two flags together.
     */
    private boolean downloading;
    private boolean downloaded;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public boolean isDownloading() { return downloading; }
    public void setDownloading(boolean downloading) { this.downloading = downloading; }
    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
}
