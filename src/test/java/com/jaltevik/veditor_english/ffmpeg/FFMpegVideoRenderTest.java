/*
 * Drives FFMpegVideoRender end to end through the ffmpeg binary at FFMPEG: each test makes its
 * source media with make, renders, then checks the result by probing sizes, sampling pixels and
 * measuring the loudness of filtered audio. gBaseFolderPath and the InAppPurchase flags are static
 * and shared, so setUp points the folder at a fresh temporary directory and tearDown resets the
 * flags. Progress values from every call gather in one list.
 */
package com.jaltevik.veditor_english.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.media.MediaMetadataRetriever;

import com.jaltevik.veditor_english.InAppPurchase;
import com.jaltevik.veditor_english.clips.BaseClip;
import com.jaltevik.veditor_english.clips.ImageClip;
import com.jaltevik.veditor_english.clips.MusicClip;
import com.jaltevik.veditor_english.clips.TextClip;
import com.jaltevik.veditor_english.clips.VideoClip;
import com.jaltevik.veditor_english.global.GlobalConstants;
import com.jaltevik.veditor_english.global.GlobalFunc;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics mode makes Bitmap and Canvas really draw, so the text clip's PNG has content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FFMpegVideoRenderTest {
    /**
     * The same path getDuration runs, so the tests need the binary installed there.
     */
    static final String FFMPEG = "/data/data/com.jaltevik.veditor_english/ffmpeg";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    FFMpegVideoRender render;
    /**
     * The 440 Hz tone passes the 1 kHz low-pass used in loudness checks, while the 4 kHz tones
     * added by other tests pass the 2 kHz high-pass instead.
     */
    String video;   // 400x240, 3 s, with a 440 Hz tone
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Rendered files and the Temp folder then land inside the folder JUnit deletes after each
        // test.
        GlobalConstants.gBaseFolderPath = folder.getRoot().getAbsolutePath();
        render = new FFMpegVideoRender(RuntimeEnvironment.getApplication());
        video = make("video.mp4", "-f", "lavfi", "-i", "testsrc=size=400x240:rate=25:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac");
    }

    @After
    public void tearDown() {
        // The flags are static, so a test that sets them would otherwise change the watermark of
        // later tests.
        InAppPurchase.Puchased_WaterMark = 0;
        InAppPurchase.Puchased_All = 0;
    }

    @Test
    public void renderVideoDrawsTheEditAtTheVideosSize() throws Exception {
        String image = make("image.png", "-f", "lavfi", "-i", "color=c=blue:s=32x32", "-frames:v", "1");
        String music = make("music.m4a", "-f", "lavfi", "-i", "sine=frequency=4000:duration=3", "-c:a", "aac");
        ArrayList<BaseClip> clips = edit(video, 3000);
        // The preview is half the video's size, offset by (10, 5): this is (40, 40)-(140, 140) on the video.
        clips.add(new ImageClip(image, 500, 1000, new RectF(30, 25, 80, 75)));
        // On the video the text strip is (20, 150)-(340, 210): subtract the offset (10, 5), then
        // double.
        clips.add(new TextClip("Hello", 0, 3000, new RectF(20, 80, 180, 110)));
        clips.add(new MusicClip(music, 0, 3000, 100, 0));

        String out = render.renderVideo(clips, progress::add);

        assertEquals("400,240", size(out));
        // getDuration is in ms, so the output must last 3 s within 100 ms.
        assertEquals(3000, GlobalFunc.getDuration(out), 100);
        // The image shows in its window from 0.5 s to 1.5 s.
        assertEquals(0x0000C0, pixel(out, "1.0", 90, 90) & 0xC0C0C0);
        // The mask keeps the top two bits of each channel, so pure blue 0x0000FF still reads
        // 0x0000C0 after encoding shifts; at 0.2 s, before the image starts, the colour must
        // differ.
        assertTrue((pixel(out, "0.2", 90, 90) & 0xC0C0C0) != 0x0000C0);
        // The high-pass removes the source's 440 Hz tone, so only the mixed 4 kHz music can rise
        // above -40 dB.
        assertTrue("the 4 kHz music is mixed in", meanVolume(out, "highpass=f=2000") > -40);
        // Progress must arrive more than once, never go back, and end at 90 or more.
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(progress.get(progress.size() - 1) >= 90);
        // list() is null for a missing folder, so Temp must exist yet be empty after the render.
        assertEquals(0, new File(folder.getRoot(), "Temp").list().length);
    }

    @Test
    public void renderVideoWithoutMusicMapsTheVideosOwnAudio() throws Exception {
        // With no MusicClip the output keeps the source's own tone, has nothing above 2 kHz, and
        // is cut to the 1000 ms clip.
        String out = render.renderVideo(edit(video, 1000), progress::add);

        assertEquals(1000, GlobalFunc.getDuration(out), 100);
        assertTrue(meanVolume(out, "lowpass=f=1000") > -30);
        assertTrue(meanVolume(out, "highpass=f=2000") < -40);
    }

    @Test
    public void renderVideoLayersEveryVideoClipAndMixesTheirAudio() throws Exception {
        String red = make("red.mp4", "-f", "lavfi", "-i", "color=c=red:s=400x240:d=3", "-f", "lavfi",
                "-i", "sine=frequency=4000:duration=3", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac");
        ArrayList<BaseClip> clips = edit(video, 3000);
        // The red clip reuses the first clip's VIDEOINFO, so it covers the same area, and the
        // centre pixel is expected red, with the later clip drawn over the first.
        clips.add(new VideoClip(red, 0, 3000, ((VideoClip) clips.get(0)).getVideoInfo()));

        String out = render.renderVideo(clips, progress::add);

        assertEquals(3000, GlobalFunc.getDuration(out), 100);
        assertEquals(0xC00000, pixel(out, "1.0", 200, 120) & 0xC0C0C0);
        // Both tones must be heard, so the audio of the two video clips is mixed.
        assertTrue(meanVolume(out, "lowpass=f=1000") > -40);
        assertTrue(meanVolume(out, "highpass=f=2000") > -40);
    }

    @Test
    public void watermarkStaysUntilPurchased() {
        render.renderVideo(edit(video, 500), progress::add);
        // imageData holds the overlays of the last render; unpaid, the watermark comes first and
        // the top-left logo second.
        assertEquals(2, render.imageData.size());
        FFMpegVideoRender.RenderData watermark = render.imageData.get(0);
        // Logo sizes are for a 1920-long frame, so 400 wide scales them by 400 / 1920.
        assertEquals(GlobalConstants.WATERMARK_WIDTH * 400 / 1920, watermark.width, 1);
        // The right and bottom edges meet the frame's, putting the watermark in the lower right
        // corner.
        assertEquals(400, watermark.x + watermark.width);
        assertEquals(240, watermark.y + watermark.height);
        assertTopLeftLogo(render.imageData.get(1));

        // Either flag set to 1 drops the watermark but keeps the logo.
        InAppPurchase.Puchased_WaterMark = 1;
        render.renderVideo(edit(video, 500), progress::add);
        assertEquals(1, render.imageData.size());
        assertTopLeftLogo(render.imageData.get(0));

        InAppPurchase.Puchased_WaterMark = 0;
        InAppPurchase.Puchased_All = 1;
        render.renderVideo(edit(video, 500), progress::add);
        assertEquals(1, render.imageData.size());
        assertTopLeftLogo(render.imageData.get(0));
    }

    @Test
    public void quitRenderingEndsTheRenderEarly() throws Exception {
        // -stream_loop 40 repeats the 3 s input 40 more times, about 123 s, so the render is still
        // running when it is stopped.
        String longVideo = make("long.mp4", "-stream_loop", "40", "-i", video, "-c", "copy");
        int duration = GlobalFunc.getDuration(longVideo);
        CountDownLatch started = new CountDownLatch(1);
        String[] out = new String[1];
        // The first progress callback opens the latch, so quitRendering is sent only once encoding
        // has begun; later count-downs do nothing.
        Thread thread = new Thread(() -> out[0] = render.renderVideo(edit(longVideo, duration), p -> started.countDown()));
        thread.start();
        assertTrue(started.await(60, TimeUnit.SECONDS));

        render.quitRendering();
        thread.join(60000);

        assertFalse(thread.isAlive());
        int written = GlobalFunc.getDuration(out[0]);
        // The stopped render must still leave a file, longer than 0 but under half the source.
        assertTrue("wrote " + written + " of " + duration, written > 0 && written < duration / 2);
    }

    @Test
    public void scaleVideoDividesTheSize() throws Exception {
        String out = new File(folder.getRoot(), "scaled.mp4").getPath();
        // A factor of 2 halves 400x240 to 200x120.
        render.scaleVideo(video, out, 2, progress::add);
        assertEquals("200,120", size(out));
        assertFalse(progress.isEmpty());
    }

    @Test
    public void trimVideoKeepsTheDuration() throws Exception {
        String out = new File(folder.getRoot(), "trimmed.mp4").getPath();
        // A start of 500 and 1500 gives a 1.5 s output from a 3 s source, so the last argument is
        // a length, not an end time.
        render.trimVideo(video, out, 500, 1500, progress::add);
        assertEquals(1500, GlobalFunc.getDuration(out), 150);
        assertFalse(progress.isEmpty());
    }

    @Test
    public void filtersWritePlayableFilesOfTheSourceLength() throws Exception {
        String[] outs = {
                render.filterBlackAndWhite(video, progress::add),
                render.filterMirror(video, progress::add),
                render.filterBlur(video, progress::add),
                render.filterHFlip(video, progress::add),
                render.filterNegate(video, progress::add),
                render.filterEdgeDetect(video, progress::add)
        };
        for (String out : outs) {
            assertEquals(out, "400,240", size(out));
            assertEquals(out, 3000, GlobalFunc.getDuration(out), 100);
            // With -v error, empty output from decoding to the null muxer means the whole file
            // decodes without errors.
            assertEquals(out, "", run(FFMPEG, "-v", "error", "-i", out, "-f", "null", "-"));
        }
    }

    @Test
    public void rotatedSourceIsTurned() throws Exception {
        // The shadow retriever reports a 90 degree rotation for this path, and both outputs are
        // expected with width and height swapped.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        assertEquals("240,400", size(render.filterNegate(video, progress::add)));

        String out = new File(folder.getRoot(), "trimmed.mp4").getPath();
        render.trimVideo(video, out, 0, 1000, progress::add);
        assertEquals("240,400", size(out));
    }

    @Test
    public void missingSourceWritesNothing() {
        String missing = new File(folder.getRoot(), "missing.mp4").getPath();
        // filterHFlip still returns a path for a missing source, but nothing is written there.
        assertFalse(new File(render.filterHFlip(missing, progress::add)).exists());

        String out = new File(folder.getRoot(), "trimmed.mp4").getPath();
        render.trimVideo(missing, out, 0, 1000, progress::add);
        assertFalse(new File(out).exists());
    }

    /**
     * The logo scales like the watermark: 240 * 400 / 1920 = 50 px wide.
     */
    void assertTopLeftLogo(FFMpegVideoRender.RenderData logo) {
        assertEquals(0, logo.x);
        assertEquals(0, logo.y);
        assertEquals(GlobalConstants.LOGOBG_WIDTH * 400 / 1920, logo.width, 1);
        assertEquals("/data/data/com.jaltevik.veditor_english/logo_bg.png", logo.filename);
    }

    /** The whole video as the first clip, on a preview of half its size at offset (10, 5). */
    ArrayList<BaseClip> edit(String file, int duration) {
        VideoClip.VIDEOINFO info = new VideoClip.VIDEOINFO();
        info.realWidth = 400;
        info.realHeight = 240;
        info.curWidth = 200;
        info.curHeight = 120;
        info.offsetX = 10;
        info.offsetY = 5;
        ArrayList<BaseClip> clips = new ArrayList<>();
        clips.add(new VideoClip(file, 0, duration, info));
        return clips;
    }

    /**
     * -y overwrites and -v error keeps ffmpeg quiet, so success is empty output; the output path,
     * always the last argument, is returned.
     */
    String make(String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(FFMPEG, "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(new File(folder.getRoot(), name).getPath());
        assertEquals("", run(cmd.toArray(new String[0])));
        return cmd.get(cmd.size() - 1);
    }

    /**
     * Gives "width,height" of the first video stream, such as "400,240", using ffprobe from the
     * PATH rather than FFMPEG's directory.
     */
    static String size(String file) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", file).trim();
    }

    /** The RGB colour at (x, y) of the frame at the given second. */
    static int pixel(String file, String seconds, int x, int y) throws Exception {
        // Seeking to the second and cropping a 2x2 block at (x, y) into raw rgb24 makes the first
        // three bytes the R, G and B of the pixel at (x, y).
        Process process = new ProcessBuilder(FFMPEG, "-v", "error", "-ss", seconds, "-i", file, "-frames:v", "1",
                "-vf", "crop=2:2:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = process.getInputStream().readAllBytes();
        process.waitFor();
        // Bytes 0, 0, 255 give 0x0000FF.
        return (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | (rgb[2] & 0xFF);
    }

    static double meanVolume(String file, String filter) throws Exception {
        // volumedetect prints mean_volume in ffmpeg's log, which run merges into its output; the
        // filter chooses the band measured.
        Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(
                run(FFMPEG, "-i", file, "-vn", "-af", filter + ",volumedetect", "-f", "null", "-"));
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * Waits for the process and returns stdout and stderr together; callers judge success by this
     * text alone.
     */
    static String run(String... cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
