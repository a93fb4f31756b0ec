package com.jaltevik.veditor_english.clips;

/**
 * One clip on the timeline. Times are in ms, and width and height are the clip's size on the
 * preview.
 */
public abstract class BaseClip {
    int startTime;
    int duration;
    float width;
    float height;

    BaseClip(int startTime, int duration, float width, float height) {
        this.startTime = startTime;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    /**
     * 1:video, 2:image, 3:music, 4:text
     */
    public abstract int getClipType();

    public int getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
