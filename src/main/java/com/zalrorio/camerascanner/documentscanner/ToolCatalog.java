/*
 * Two arrays that pair up by index: position i of TITLES and of ICONS describe the same filter,
 * and that index is the code stored when the filter is chosen.
 */
package com.zalrorio.camerascanner.documentscanner;

/**
 * The twelve filters, in the order of OtherImageFeaturesActivity.FilterType's codes.
 */
public final class ToolCatalog {
    /**
     * Both arrays list the same twelve filters; reordering or adding one means changing both in
     * the same way.
     */
    public static final String[] TITLES = {"Original", "Ansel", "B&W", "HDR", "Instafix", "Testino",
            "XPro", "Retro", "Sepia", "Cyano", "Georgia", "Sahara"};

    public static final Integer[] ICONS = {R.drawable.filter_original, R.drawable.filter_ansel,
            R.drawable.filter_blackwhite, R.drawable.filter_hdr, R.drawable.filter_instafix,
            R.drawable.filter_testino, R.drawable.filter_xpro, R.drawable.filter_retro,
            R.drawable.filter_sepia, R.drawable.filter_cyano, R.drawable.filter_georgia,
            R.drawable.filter_sahara};

    private ToolCatalog() {
    }
}
