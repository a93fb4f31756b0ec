/*
 * Holds an image placed on the timeline: the file path plus the rectangle it fills on the preview.
 */
package com.jaltevik.veditor_english.clips;

import android.graphics.RectF;

public class ImageClip extends BaseClip {
    String imagePath;
    RectF renderRect;   //preview coordinates

    public ImageClip(String imagePath, int startTime, int duration, RectF renderRect) {
        // renderRect must not be null, since its size becomes the clip's width and height before
        // the field is stored.
        super(startTime, duration, renderRect.width(), renderRect.height());
        this.imagePath = imagePath;
        this.renderRect = renderRect;
    }

    @Override
    public int getClipType() {
        return 2;
    }

    public RectF getRenderRect() {
        return renderRect;
    }

    public String getRenderImagePath() {
        return imagePath;
    }
}
