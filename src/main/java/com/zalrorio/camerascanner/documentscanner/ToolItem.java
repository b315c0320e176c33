/*
 * Immutable pair of a filter's title and drawable id, shown by FilterAdapter when no thumbnail
 * exists.
 */
package com.zalrorio.camerascanner.documentscanner;

/**
 * A filter's title and icon.
 */
public class ToolItem {
    private final String title;
    private final int icon;

    public ToolItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() { return title; }
    public int getIcon() { return icon; }
}
