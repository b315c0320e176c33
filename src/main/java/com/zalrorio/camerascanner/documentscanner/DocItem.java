package com.zalrorio.camerascanner.documentscanner;

/**
 * One entry of the documents list: the file, the image that shows it and, for PDFs and text
 * files, the preview image written beside it.
 */
public class DocItem {
    private String filePath;
    private String imagePath;
    private String previewPath;
    private boolean pdf;
    private boolean text;
    private boolean selected;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getPreviewPath() { return previewPath; }
    public void setPreviewPath(String previewPath) { this.previewPath = previewPath; }
    public boolean isPdf() { return pdf; }
    public void setPdf(boolean pdf) { this.pdf = pdf; }
    public boolean isText() { return text; }
    public void setText(boolean text) { this.text = text; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
