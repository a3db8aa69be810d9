/*
 * Immutable value holder for one feature entry: the constructors copy the resource ids in and the
 * getters hand them back unchanged, with nothing validated or looked up here. The four-argument
 * constructor chains to the five-argument one, so every item goes through a single assignment
 * path.
 */
package com.server.auditor.ssh.client.billing;

/**
 * One premium feature of the purchase screen: icon, title, subtitle, description and, for some, a
 * screenshot (-1 when it has none); all are resource ids.
 */
public class FeatureItem {

    private final int iconResId;
    private final int titleResId;
    private final int subtitle;
    private final int description;
    private final int imageId;

    /**
     * For features without a screenshot: imageId becomes -1, and getImageId returns that marker as
     * is.
     */
    public FeatureItem(int iconResId, int titleResId, int subtitle, int description) {
        this(iconResId, titleResId, subtitle, description, -1);
    }

    public FeatureItem(int iconResId, int titleResId, int subtitle, int description, int imageId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.subtitle = subtitle;
        this.description = description;
        this.imageId = imageId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getSubtitle() {
        return subtitle;
    }

    public int getDescription() {
        return description;
    }

    public int getImageId() {
        return imageId;
    }
}
