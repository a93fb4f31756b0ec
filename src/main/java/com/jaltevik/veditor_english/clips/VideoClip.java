package com.jaltevik.veditor_english.clips;

public class VideoClip extends BaseClip {

    /**
     * Filled by the caller from its preview.
     */
    public static class VIDEOINFO {
        public int realWidth;   //video pixel size
        public int realHeight;
        public int curWidth;    //size on the preview
        public int curHeight;
        public int offsetX;     //where the picture starts on the preview
        public int offsetY;
    }

    String videoFile;
    VIDEOINFO videoInfo;

    public VideoClip(String videoFile, int startTime, int duration, VIDEOINFO videoInfo) {
        super(startTime, duration, videoInfo.curWidth, videoInfo.curHeight);
        this.videoFile = videoFile;
        this.videoInfo = videoInfo;
    }

    @Override
    public int getClipType() {
        return 1;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public VIDEOINFO getVideoInfo() {
        return videoInfo;
    }
}
