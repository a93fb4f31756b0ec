/*
 * Builds an edit around one video from system properties, adds the optional image, text and music
 * clips, and renders it with FFMpegVideoRender, printing each progress value and the output path.
 */
package com.jaltevik.veditor_english;

import android.graphics.RectF;

import com.jaltevik.veditor_english.clips.BaseClip;
import com.jaltevik.veditor_english.clips.ImageClip;
import com.jaltevik.veditor_english.clips.MusicClip;
import com.jaltevik.veditor_english.clips.TextClip;
import com.jaltevik.veditor_english.clips.VideoClip;
import com.jaltevik.veditor_english.ffmpeg.FFMpegVideoRender;
import com.jaltevik.veditor_english.global.GlobalConstants;
import com.jaltevik.veditor_english.global.GlobalFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * Renders an edit as the app does: mvn -B -q test -Dtest=RenderExample -Dvideo=in.mp4
 * -Dsize=640x360 [-Dimage=pic.png] [-Dmusic=song.mp3] [-Dtext="Hello"] -Dout=out
 * It needs stubs/device.sh to have run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderExample {

    @Test
    public void render() {
        // The renderer and TextClip write under gBaseFolderPath, so it is pointed at -Dout before
        // any clip is rendered.
        GlobalConstants.gBaseFolderPath = new File(System.getProperty("out", "out")).getAbsolutePath();
        String video = new File(System.getProperty("video")).getAbsolutePath();
        // size must read WIDTHxHEIGHT; without it, or without the x, this or the next lines throw.
        String[] size = System.getProperty("size").split("x");

        // The preview shows the video at its own size.
        VideoClip.VIDEOINFO info = new VideoClip.VIDEOINFO();
        info.realWidth = info.curWidth = Integer.parseInt(size[0]);
        info.realHeight = info.curHeight = Integer.parseInt(size[1]);
        float w = info.curWidth;
        float h = info.curHeight;
        // getDuration gives 0 when ffmpeg prints no Duration line, which makes every clip zero
        // length.
        int duration = GlobalFunc.getDuration(video);

        ArrayList<BaseClip> clips = new ArrayList<>();
        clips.add(new VideoClip(video, 0, duration, info));
        if (System.getProperty("image") != null) {
            String image = new File(System.getProperty("image")).getAbsolutePath();
            // For 640x360 the image covers (320, 45)-(560, 180) on the upper right, from a quarter
            // to three quarters of the video.
            clips.add(new ImageClip(image, duration / 4, duration / 2, new RectF(w / 2, h / 8, w * 7 / 8, h / 2)));
        }
        if (System.getProperty("text") != null) {
            // For 640x360 the text strip is (80, 225)-(480, 270), 45 px high, shown for the first
            // half.
            clips.add(new TextClip(System.getProperty("text"), 0, duration / 2, new RectF(w / 8, h * 5 / 8, w * 3 / 4, h * 3 / 4)));
        }
        if (System.getProperty("music") != null) {
            String music = new File(System.getProperty("music")).getAbsolutePath();
            // Music starts a quarter in and runs to the end at 80% volume, read from the start of
            // the file.
            clips.add(new MusicClip(music, duration / 4, duration * 3 / 4, 80, 0));
        }

        FFMpegVideoRender render = new FFMpegVideoRender(RuntimeEnvironment.getApplication());
        String out = render.renderVideo(clips, progress -> System.out.println("progress " + progress + "%"));
        System.out.println("output " + out);
    }
}
