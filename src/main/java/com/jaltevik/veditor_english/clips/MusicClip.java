/*
 * Holds a music track on the timeline: the file, its start and length in ms, and a volume.
 */
package com.jaltevik.veditor_english.clips;

public class MusicClip extends BaseClip {
    String musicFile;
    int volume;     //percentage
    int fadeIn;     //ms, the offset into the music file

    public MusicClip(String musicFile, int startTime, int duration, int volume, int fadeIn) {
        // Width and height are 0 because audio takes no area on the preview.
        super(startTime, duration, 0, 0);
        this.musicFile = musicFile;
        this.volume = volume;
        this.fadeIn = fadeIn;
    }

    @Override
    public int getClipType() {
        return 3;
    }

    public String getMusicFile() {
        return musicFile;
    }

    public int getVolume() {
        return volume;
    }

    public int getFadeIn() {
        return fadeIn;
    }
}
