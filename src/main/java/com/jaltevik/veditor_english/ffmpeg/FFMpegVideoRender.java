/*
 * Builds and runs command lines for a bundled ffmpeg binary that edits video files on Android:
 * single-file jobs (scale, trim and six visual filters) and a full render that combines video,
 * image and text overlays and music from a clip list. Each job first runs chmod 755 on the binary,
 * then starts ffmpeg with stderr merged into stdout, reads its output line by line and turns each
 * "time=" stamp into a percentage for an OnProgressUpdate listener. The static get*Data helpers
 * turn clips into RenderData records, and renderVideo reads those records to build one filter
 * graph. getTranspose adds rotation filters taken from the source's orientation metadata. The
 * writer field holds the running process's stdin, so quitRendering can send "q" from another
 * thread while a job blocks in its read loop.
 */
package com.jaltevik.veditor_english.ffmpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.jaltevik.veditor_english.InAppPurchase;
import com.jaltevik.veditor_english.clips.BaseClip;
import com.jaltevik.veditor_english.clips.ImageClip;
import com.jaltevik.veditor_english.clips.MusicClip;
import com.jaltevik.veditor_english.clips.TextClip;
import com.jaltevik.veditor_english.clips.VideoClip;
import com.jaltevik.veditor_english.global.GlobalConstants;
import com.jaltevik.veditor_english.global.GlobalFunc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * The class has one writer slot, so at any moment quitRendering can reach only the job that most
 * recently started on an instance. Every job method blocks its calling thread until ffmpeg's
 * output ends or an exception stops it.
 */
@SuppressLint("NewApi")
public class FFMpegVideoRender {

    /**
     * Stdin of the ffmpeg process that is running now. Each job sets it just before its read loop
     * and sets it back to null when the output stream ends normally. A second job on the same
     * instance replaces it, so quitRendering then reaches only the newer process.
     */
    private BufferedWriter writer;

    InAppPurchase inAppPurchase;

    /**
     * Shared instance that getInstance creates on first use, with whatever context the constructor
     * last stored in mContext.
     */
    public static FFMpegVideoRender mInstance = null;
    /**
     * Static, so each new FFMpegVideoRender replaces the context for all instances, including the
     * one getInstance creates.
     */
    static Context mContext;

    /**
     * One ffmpeg input or overlay. Times are in milliseconds and are divided by 1000 when written
     * into the command. Which fields matter depends on the producer: videos use width, height and
     * volume; images and text use x, y, width, height, start and duration in output pixels and
     * seconds; music uses start, duration, srcstart and volume.
     */
    public static class RenderData {
        int type = 0;       //1:video, 2:image, 3:music
        int start = 0;      //time start
        int duration = 0;   //duration
        String filename;    //file name
        /**
         * For music this holds the clip's fade-in value, and renderVideo passes it as the -ss seek
         * into the music file.
         */
        int srcstart = 0;   //src start for music
        int x = 0;
        int y = 0;
        /**
         * Video records use 1 as a plain volume multiplier. Music records keep the clip's value,
         * which renderVideo divides by 100, so 80 becomes volume=0.8.
         */
        int volume;

        /**
         * For videos, the source's real pixel size, which also sizes the background canvas and the
         * output aspect. For overlays, the size after scaling to real pixels.
         */
        int width = 0;
        int height = 0;
        /**
         * Filled only by getVideoData, from the clip's on-screen size.
         */
        int rx = 0;
        int ry = 0;
        int rwidth = 0;
        int rheight = 0;
    }

    /**
     * Called on the thread that runs the job, once for each progress line that parses. The value
     * is not clamped, so it can pass 100 if ffmpeg reports a time beyond the expected duration.
     */
    public interface OnProgressUpdate {
        public void onUpdate(int progress);
    }

//----------Video Rendering---------------------------------

    ArrayList<RenderData> imageData;

    /**
     * Collects clips of type 1 in list order. Every record takes its pixel size from the first
     * clip's VIDEOINFO, so the list must start with a VideoClip: an empty list throws
     * IndexOutOfBoundsException, and any other first clip throws ClassCastException. All video
     * records sit at 0,0.
     */
    public static ArrayList<RenderData> getVideoData(ArrayList<BaseClip> clipArray) {
        ArrayList<RenderData> dataArray = new ArrayList<RenderData>();
        // The first clip's real width and height apply to every video record, so all videos are
        // scaled to that size.
        VideoClip.VIDEOINFO videoinfo = ((VideoClip) clipArray.get(0)).getVideoInfo();

        for (int i = 0; i < clipArray.size(); i++) {
            BaseClip clip = clipArray.get(i);
            // Type 1 marks a VideoClip, and the cast to VideoClip below depends on this check.
            if(clip.getClipType() == 1) {
                RenderData data;
                data = new RenderData();
                data.type = 1;
                data.start = clip.getStartTime();
                data.duration = clip.getDuration();

                data.x = 0;
                data.y = 0;
                data.volume = 1;
                data.width = videoinfo.realWidth;
                data.height = videoinfo.realHeight;

                data.rx = 0;
                data.ry = 0;
                // The clip's float on-screen width and height are truncated toward zero.
                data.rwidth = (int)clip.getWidth();
                data.rheight = (int)clip.getHeight();

                data.filename = ((VideoClip) clip).getVideoFile();
                dataArray.add(data);
            }
        }
        return dataArray;
    }

    /**
     * Collects clips of type 3 in list order. The start time and duration come from the timeline,
     * and the volume and file come from the MusicClip. The result may be empty, and renderVideo
     * handles an empty list in its audio-mix branch.
     */
    public static ArrayList<RenderData> getMusicData(ArrayList<BaseClip> clipArray) {
        ArrayList<RenderData> dataArray = new ArrayList<>();

        for (int i = 0; i < clipArray.size(); i++) {
            BaseClip clip = clipArray.get(i);
            if(clip.getClipType() == 3) {
                RenderData data;
                data = new RenderData();
                data.type = 3;
                data.start = clip.getStartTime();
                data.duration = clip.getDuration();
                // The fade-in value is stored as the source start, so renderVideo seeks this far
                // into the music file before playing it.
                data.srcstart = ((MusicClip) clip).getFadeIn();
                data.volume = ((MusicClip) clip).getVolume();
                data.filename = ((MusicClip) clip).getMusicFile();
                dataArray.add(data);
            }
        }
        return dataArray;
    }

    /**
     * Turns image clips (type 2) and text clips (type 4) into overlay records in the output
     * video's pixel space. It then appends two more overlays that both read the same PNG and last
     * for the whole first clip: one pinned to the bottom-right corner and one at the top-left.
     */
    public static ArrayList<RenderData> getImageData(ArrayList<BaseClip> clipArray) {

        ArrayList<RenderData> dataArray = new ArrayList<>();
        // The first clip must be a VideoClip. Its VIDEOINFO supplies both the on-screen preview
        // geometry (curWidth, curHeight, offsets) and the real output size.
        VideoClip.VIDEOINFO videoinfo = ((VideoClip) clipArray.get(0)).getVideoInfo();
        // 1920 divided by the longer real side, used to shrink the fixed overlay sizes for videos
        // smaller than that.
        float curRatio;
        // curWidthRatio is realWidth / curWidth and scales x and width. curHeightRatio is
        // realHeight / curHeight and scales y and height.
        float curWidthRatio = (float)videoinfo.realWidth / videoinfo.curWidth;
        float curHeightRatio = (float)videoinfo.realHeight / videoinfo.curHeight;
        for (int i = 0; i < clipArray.size(); i++) {
            BaseClip clip = clipArray.get(i);
            // Image clips are drawn from their rendered image file, with their on-screen rectangle
            // mapped into output pixels.
            if(clip.getClipType() == 2) {
                RenderData data;
                data = new RenderData();
                data.type = 2;
                data.start = clip.getStartTime();
                data.duration = clip.getDuration();

                RectF rc = ((ImageClip) clip).getRenderRect();
                // The preview offset is removed before scaling. With curWidth 540 and realWidth
                // 1080 (ratio 2), a left edge of 70 and offsetX 20 gives x = (70 - 20) * 2 = 100.
                data.x = (int)((rc.left - videoinfo.offsetX)  * curWidthRatio);
                data.y = (int)((rc.top - videoinfo.offsetY) * curHeightRatio);
                // Width and height are scaled but not offset. A 100-wide rectangle at ratio 2
                // becomes 200 output pixels, truncated to int.
                data.width = (int)(rc.width() * curWidthRatio);
                data.height = (int)(rc.height() * curHeightRatio);
                data.filename = ((ImageClip) clip).getRenderImagePath();

                dataArray.add(data);
            } else if (clip.getClipType() == 4) {
                RenderData data;
                data = new RenderData();
                data.type = 2;
                data.start = clip.getStartTime();
                data.duration = clip.getDuration();

                RectF rc = ((TextClip) clip).getRenderRect();
                data.x = (int)((rc.left - videoinfo.offsetX) * curWidthRatio);
                data.y = (int)((rc.top - videoinfo.offsetY)  * curHeightRatio);
                data.width = (int)(rc.width() * curWidthRatio);
                data.height = (int)(rc.height() * curHeightRatio);
                data.filename = ((TextClip) clip).getRenderImagePath();

                dataArray.add(data);
            }
        }
        // The longer side sets the ratio. For 1080x1920 it is 1920/1920 = 1.0, and for 1280x720 it
        // is 1920/1280 = 1.5, so the fixed overlay sizes below are divided by 1.5.
        if (videoinfo.realWidth<videoinfo.realHeight) {
            curRatio = 1920f / videoinfo.realHeight;
        } else curRatio = 1920f / videoinfo.realWidth;
        // create watermark
        RenderData data = new RenderData();
        data.type = 2;
        data.start = 0;
        // The first clip's duration is also what renderVideo uses as the output length, so this
        // overlay covers the whole output.
        data.duration = ((VideoClip) clipArray.get(0)).getDuration();
        data.width = (int)(GlobalConstants.WATERMARK_WIDTH / curRatio);
        data.height = (int)(GlobalConstants.WATERMARK_HEIGHT / curRatio);

        // Subtracting the overlay size from the real frame size puts its bottom-right corner on
        // the frame's corner. On 1280x720 with a 200x60 overlay, x = 1080 and y = 660.
        data.x = videoinfo.realWidth - data.width;
        data.y = videoinfo.realHeight - data.height;
        data.filename = "/data/data/com.jaltevik.veditor_english/logo_bg.png";
        dataArray.add(data);

        // The second overlay sits at the frame origin and is sized from the LOGOBG constants with
        // the same ratio.
        RenderData logoData = new RenderData();
        logoData.type = 2;
        logoData.start = 0;
        logoData.duration = ((VideoClip) clipArray.get(0)).getDuration();
        logoData.width = (int)(GlobalConstants.LOGOBG_WIDTH / curRatio);
        logoData.height = (int)(GlobalConstants.LOGOBG_HEIGHT / curRatio);
        logoData.x = 0;
        logoData.y = 0;
        logoData.filename = "/data/data/com.jaltevik.veditor_english/logo_bg.png";
        dataArray.add(logoData);

        return dataArray;
    }

    /**
     * Same mapping as getImageData for image and text clips, but it appends only the top-left
     * overlay and not the bottom-right one. renderVideo picks this version when either purchase
     * flag equals 1.
     */
    public  static ArrayList<RenderData> getImageData1(ArrayList<BaseClip> clipArray) {

        ArrayList<RenderData> dataArray = new ArrayList<>();
        VideoClip.VIDEOINFO videoinfo = ((VideoClip) clipArray.get(0)).getVideoInfo();
        float curRatio;
        // Same ratios as getImageData: realWidth / curWidth scales x and width, and realHeight /
        // curHeight scales y and height.
        float curWidthRatio = (float)videoinfo.realWidth / videoinfo.curWidth;
        float curHeightRatio = (float)videoinfo.realHeight / videoinfo.curHeight;
        for (int i = 0; i < clipArray.size(); i++) {
            BaseClip clip = clipArray.get(i);
            if(clip.getClipType() == 2) {
                RenderData data;
                data = new RenderData();
                data.type = 2;
                data.start = clip.getStartTime();
                data.duration = clip.getDuration();

                RectF rc = ((ImageClip) clip).getRenderRect();
                data.x = (int)((rc.left - videoinfo.offsetX)  * curWidthRatio);
                data.y = (int)((rc.top - videoinfo.offsetY) * curHeightRatio);
                data.width = (int)(rc.width() * curWidthRatio);
                data.height = (int)(rc.height() * curHeightRatio);
                data.filename = ((ImageClip) clip).getRenderImagePath();

                dataArray.add(data);
            } else if (clip.getClipType() == 4) {
                RenderData data;
                data = new RenderData();
                data.type = 2;
                data.start = clip.getStartTime();
                data.duration = clip.getDuration();

                RectF rc = ((TextClip) clip).getRenderRect();
                data.x = (int)((rc.left - videoinfo.offsetX) * curWidthRatio);
                data.y = (int)((rc.top - videoinfo.offsetY)  * curHeightRatio);
                data.width = (int)(rc.width() * curWidthRatio);
                data.height = (int)(rc.height() * curHeightRatio);
                data.filename = ((TextClip) clip).getRenderImagePath();

                dataArray.add(data);
            }
        }
        // Same ratio rule as getImageData: 1920 divided by the longer real side.
        if (videoinfo.realWidth<videoinfo.realHeight) {
            curRatio = 1920f / videoinfo.realHeight;
        } else curRatio = 1920f / videoinfo.realWidth;

        RenderData logoData = new RenderData();
        logoData.type = 2;
        logoData.start = 0;
        logoData.duration = ((VideoClip) clipArray.get(0)).getDuration();
        logoData.width = (int)(GlobalConstants.LOGOBG_WIDTH / curRatio);
        logoData.height = (int)(GlobalConstants.LOGOBG_HEIGHT / curRatio);
        logoData.x = 0;
        logoData.y = 0;
        logoData.filename = "/data/data/com.jaltevik.veditor_english/logo_bg.png";
        dataArray.add(logoData);

        return dataArray;
    }

    /**
     * The context goes into the static field, which getInstance later passes to the instance it
     * creates.
     */
    public FFMpegVideoRender(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on first call. If no constructor ran before, the stored context is
     * null.
     */
    public static FFMpegVideoRender getInstance() {
        if(mInstance == null) {
            mInstance = new FFMpegVideoRender(mContext);
        }
        return mInstance;
    }

    /**
     * Writing "q" to ffmpeg's stdin asks it to stop encoding and finish the output file. The job's
     * read loop then sees the stream end and returns as usual. When no job is running, writer is
     * null and nothing is sent. Writing to a process that has already exited may throw
     * IOException.
     */
    public void quitRendering() throws IOException {
        // A job may set the field to null as it ends, so it is read once.
        BufferedWriter writer = this.writer;
        if(writer != null) {
            writer.write("q");
            writer.flush();
        }
    }

    /**
     * Re-encodes the source with libx264 using the ultrafast preset, rotating it upright and then
     * dividing both frame dimensions by nScale, with the audio copied unchanged. The result goes
     * to fileNameDst, which is overwritten. Exceptions are caught without being reported, so the
     * caller learns nothing about failure and gets no return value.
     */
    public void scaleVideo(String fileNameSrc, final String fileNameDst, int nScale, final OnProgressUpdate listner) {
        // The binary must carry execute permission before ProcessBuilder can start it. Mode 755
        // gives that.
        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        try
        {
            // Read before ffmpeg starts. It must be in milliseconds to match the parsed progress
            // time, and an exception here skips the whole job.
            int nDuration = GlobalFunc.getDuration(fileNameSrc);

            Process processShell = processbuilderCmd.start();
            // Waiting here makes sure the permission change has finished before ffmpeg is
            // launched.
            processShell.waitFor();
            processShell.destroy();

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // getTranspose returns either nothing or a rotation ending in a comma, so scale
            // continues the same chain. For a 90-degree source and nScale 2 the filter is
            // "transpose=1,scale=iw/2:ih/2". Because scale comes after transpose, iw and ih are
            // the rotated dimensions.
            cmdLine.add(getTranspose(fileNameSrc) + "scale=iw/" + nScale + ":ih/" + nScale + "");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-vcodec");
            cmdLine.add("libx264");
            cmdLine.add("-preset");
            cmdLine.add("ultrafast");

            // -y lets ffmpeg overwrite an existing destination instead of stopping to ask on
            // stdin.
            cmdLine.add("-y");

            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                // ffmpeg prints its progress to stderr. Merging it into stdout lets one reader see
                // the progress and keeps the unread stderr pipe from filling and stalling the
                // process.
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                // Set before the first read so quitRendering can stop this process while the loop
                // below blocks.
                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    // ffmpeg progress lines contain "time=HH:MM:SS.xx". The 11 characters after
                    // "time=" are cut out and split on ':'. For "00:01:02.50" that gives 2500 +
                    // 60000 + 0 = 62500 ms, and with nDuration 125000 the progress is 50. A zero
                    // nDuration (a file with no duration) reports no progress, and the loop still
                    // reads until ffmpeg ends.
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            // Math.round gives an int, which is multiplied by 100 before the
                            // integer division, so the percentage is floored. The product
                            // overflows int once the time passes about 21,474,836 ms.
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }
                // Cleared once ffmpeg closes its output, so a later quitRendering call does
                // nothing.
                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return;
    }

    /**
     * Cuts nDuration ms starting at nStart ms from the source into fileNameDst, rotating the
     * frames upright if needed and copying the audio. No video codec is named, so ffmpeg picks its
     * default encoder for the destination's container. Progress is measured against the trim
     * length, because ffmpeg's time stamp counts output time.
     */
    public void trimVideo(String fileNameSrc, final String fileNameDst, int nStart, int nDuration, final OnProgressUpdate listner) {
        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        try {
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            // If the chmod step fails, the method returns before ffmpeg is started.
            return;
        }

        try {
            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            // The standalone form of getTranspose returns the rotation with no trailing comma,
            // because no other filter follows it here.
            String filter = getTranspose(fileNameSrc, true);
            // An unrotated source gives an empty string. The -filter_complex option is then left
            // out entirely rather than given an empty graph.
            if(!filter.isEmpty()) {
                cmdLine.add("-filter_complex");
                cmdLine.add(filter);
            }

            // Because -ss comes after -i, it applies to the output: ffmpeg decodes from the start
            // and discards frames until it reaches this point.
            cmdLine.add("-ss");
            // Milliseconds become seconds as a float string, so 1500 becomes "1.5".
            cmdLine.add(String.valueOf((float)nStart / 1000));

            cmdLine.add("-t");
            // Output length in seconds. For nDuration 4000 this is "4.0".
            cmdLine.add(String.valueOf((float)nDuration / 1000));

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");

            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }
                // Cleared after the output ends, so quitRendering no longer reaches this finished
                // process.
                writer = null;

            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        return;
    }

//    Filters
    public String filterBlackAndWhite(String fileNameSrc, final OnProgressUpdate listner) {

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        // The destination name is made before anything runs and is returned on every path, even
        // when chmod or ffmpeg fails. The file at that path may therefore not exist.
        String fileNameDst = GlobalFunc.makeVideoFileName();
        int nDuration;
        try {
            // If getDuration throws, the catch returns at once, so the progress loop never reads
            // an unassigned nDuration.
            nDuration = GlobalFunc.getDuration(fileNameSrc);
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            return fileNameDst;
        }

        try {

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // Setting saturation to 0 with hue gives a grayscale picture. The rotation prefix runs
            // first, so the colour change is applied to upright frames.
            cmdLine.add(getTranspose(fileNameSrc) + "hue=s=0");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");


            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }

                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return fileNameDst;
    }

    public  String filterMirror(String fileNameSrc, final OnProgressUpdate listner) {

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        // Same flow as filterBlackAndWhite: a fresh destination name that is returned whether or
        // not ffmpeg succeeds.
        String fileNameDst = GlobalFunc.makeVideoFileName();
        int nDuration;
        try {
            nDuration = GlobalFunc.getDuration(fileNameSrc);
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            return fileNameDst;
        }

        try {

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // Keeps the left half and mirrors it into the right half. crop takes the left iw/2
            // columns, and split copies them. pad doubles the width, leaving the right side empty,
            // and hflip flips the copy. The overlay at W/2 puts the flipped copy on the right. For
            // a 1280-wide source: crop to 640, pad to 1280, overlay at x = 640.
            cmdLine.add(getTranspose(fileNameSrc)+"crop=iw/2:ih:0:0,split[tmp],pad=2*iw[left]; [tmp]hflip[right]; [left][right] overlay=W/2");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");


            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }

                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return fileNameDst;
    }

    public  String filterBlur(String fileNameSrc, final OnProgressUpdate listner) {

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        // Same flow as the other filters: the returned name is fixed before ffmpeg runs, and
        // failures only leave that file missing.
        String fileNameDst = GlobalFunc.makeVideoFileName();
        int nDuration;
        try {
            nDuration = GlobalFunc.getDuration(fileNameSrc);
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            return fileNameDst;
        }

        try {

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // boxblur with no arguments uses ffmpeg's default blur radius and power.
            cmdLine.add(getTranspose(fileNameSrc) + "boxblur");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");


            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }

                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return fileNameDst;
    }

    public  String filterHFlip(String fileNameSrc, final OnProgressUpdate listner) {

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        // Same flow as the other filters: chmod, then one ffmpeg run with the audio copied.
        String fileNameDst = GlobalFunc.makeVideoFileName();
        int nDuration;
        try {
            nDuration = GlobalFunc.getDuration(fileNameSrc);
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            return fileNameDst;
        }

        try {

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // hflip mirrors each frame left to right, after any rotation from getTranspose.
            cmdLine.add(getTranspose(fileNameSrc) + "hflip");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");


            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }

                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return fileNameDst;
    }

    public String filterNegate(String fileNameSrc, final OnProgressUpdate listner) {

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        // Same flow as the other filters. The returned name is created before anything runs.
        String fileNameDst = GlobalFunc.makeVideoFileName();
        int nDuration;
        try {
            nDuration = GlobalFunc.getDuration(fileNameSrc);
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            return fileNameDst;
        }

        try {

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // negate inverts each colour component of every frame.
            cmdLine.add(getTranspose(fileNameSrc) + "negate");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");


            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }

                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return fileNameDst;
    }

    public String filterEdgeDetect(String fileNameSrc, final OnProgressUpdate listner) {

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        // Same flow as the other filters, with ffmpeg's progress reported against the source
        // duration.
        String fileNameDst = GlobalFunc.makeVideoFileName();
        int nDuration;
        try {
            nDuration = GlobalFunc.getDuration(fileNameSrc);
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

        } catch ( Exception e ) {
            return fileNameDst;
        }

        try {

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");
            cmdLine.add("-i");
            cmdLine.add(fileNameSrc);

            cmdLine.add("-filter_complex");
            // edgedetect replaces each frame with the edges it detects, using the filter's default
            // thresholds.
            cmdLine.add(getTranspose(fileNameSrc)+"edgedetect");

            cmdLine.add("-acodec");
            cmdLine.add("copy");

            cmdLine.add("-y");


            cmdLine.add(fileNameDst);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);
            ProcessBuilder processbuilder = new ProcessBuilder( cmd );

//Rendering....
            try {
                Process processRender = processbuilder.redirectErrorStream(true).start();

                BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

                writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
                String renderbuffer = stderr.readLine();

                while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        if(strBuf.length > 2 && nDuration > 0) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / nDuration);
                        }
                    }

                    renderbuffer = stderr.readLine();
                }

                writer = null;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return fileNameDst;
    }

//-------------------------------------------------

    @SuppressLint("NewApi")
    public static int getOrienation(String filename) {

        // The result is the rotation in degrees. It is read first from MediaMetadataRetriever,
        // then from the "rotate" line in ffmpeg's stream dump, and is 0 when neither has a value.
        int nRotation = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(filename);

        String stringRotation = retriever.extractMetadata(retriever.METADATA_KEY_VIDEO_ROTATION);

        if(stringRotation == null) {
            // No rotation in the metadata: read it from ffmpeg's stream info
            String[] strBuf;
            // Running ffmpeg with only an input prints that input's stream and metadata dump and
            // then exits because no output is given, so the read loop below ends on its own.
            String[] cmdLine=new String[] {
                    "/data/data/com.jaltevik.veditor_english/ffmpeg",
                    "-i",
                    filename
            };

            ProcessBuilder psb = new ProcessBuilder(cmdLine);
            try {
                Process processRunscript = psb.redirectErrorStream(true).start();
                BufferedReader streaminfo = new BufferedReader (new InputStreamReader(processRunscript.getInputStream()));
                String infolineBuffer=streaminfo.readLine();

                while (infolineBuffer != null) {
                    // A line such as "      rotate          : 90" splits on ':' into a label and "
                    // 90", which trims to 90. When several lines match, the last one wins. A
                    // second field that is not an integer throws NumberFormatException, which the
                    // IOException catch does not handle.
                    if (infolineBuffer.indexOf("rotate") >= 0) {
                        strBuf = infolineBuffer.split(":");
                        nRotation = Integer.parseInt(strBuf[1].trim());
                    }
                    infolineBuffer = streaminfo.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The platform returns the rotation as a decimal string such as "90" or "0".
            nRotation = Integer.parseInt(stringRotation);
        }


        // Since API 29 release() declares IOException.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return nRotation;
    }

    /**
     * Renders the whole project into a new file. The inputs are added in a fixed order (videos,
     * then images and text, then music), so input indexes in the filter graph follow that order.
     * The graph starts from a white canvas the size of the first video. Each video is scaled and
     * overlaid onto the canvas, then each image is laid on top inside its time window, and the
     * audio streams are mixed. The temp folder is cleared and the path returned whether or not
     * ffmpeg succeeded.
     */
    public String renderVideo(ArrayList<BaseClip> clipArray, final OnProgressUpdate listner) {
        // The destination name is made up front and returned even when rendering fails.
        String fileDstName = GlobalFunc.makeVideoFileName();
        ArrayList<RenderData> videoData;
        ArrayList<RenderData> musicData;

        ProcessBuilder processbuilderCmd = new ProcessBuilder( new String[]{ "/system/bin/chmod", "755", "/data/data/com.jaltevik.veditor_english/ffmpeg" });
        try {
            Process processShell = processbuilderCmd.start();
            processShell.waitFor();

            processShell.destroy();

            ArrayList<String> cmdLine=new ArrayList<String>();
            cmdLine.add("/data/data/com.jaltevik.veditor_english/ffmpeg");

            videoData = FFMpegVideoRender.getVideoData(clipArray);
            // When either purchase flag equals 1, getImageData1 is used and only the top-left
            // overlay is appended. Otherwise both extra overlays from getImageData are added.
            if(InAppPurchase.Puchased_WaterMark==1) {
                imageData = FFMpegVideoRender.getImageData1(clipArray);}
            else if (InAppPurchase.Puchased_All==1) {
                imageData = FFMpegVideoRender.getImageData1(clipArray);
            }
            else
                imageData = FFMpegVideoRender.getImageData(clipArray);
            musicData = FFMpegVideoRender.getMusicData(clipArray);

            String strFilter;
            // A colour source with no end, sized like the first video. For 1080x1920 this gives
            // "color=color=0xFFFFFFFF:size=1080x1920[bg];". The -t option near the end of the
            // command is what bounds it.
            strFilter = "color=color=" + "0xFFFFFFFF" + ":size=" + videoData.get(0).width + "x" + videoData.get(0).height + "[bg];";

            // Video inputs

            for (int i = 0; i < videoData.size(); i++) {
                RenderData data = videoData.get(i);
                String filter = getTranspose(data.filename);
                // Input index i is this video's own -i, since videos are added first. For a
                // 90-degree first clip at 1080x1920 this gives
                // "[0:v]transpose=1,scale=1080:1920,crop=1080:1920:0:0[video0];".
                strFilter += "[" + i + ":v]" + filter + "scale=" + data.width + ":" + data.height + ",crop=" + data.width + ":" + data.height + ":0:0"+"[" + "video" + i + "]" + ";";
                // Each video must have an audio stream, because the graph refers to [i:a]. ffmpeg
                // rejects the graph when a referenced stream is missing.
                strFilter += "[" + i + ":a]volume=" + data.volume + "[" + "video_music" + i + "]" + ";";

                // Placed before -i, -ss and -t are input options: they seek this file to the
                // clip's start and limit how many seconds are read from it.
                cmdLine.add("-ss");
                cmdLine.add(String.valueOf((float)data.start / 1000));

                cmdLine.add("-t");
                cmdLine.add(String.valueOf((float)data.duration / 1000));

                cmdLine.add("-i");
                cmdLine.add(data.filename);
            }

            // Text and image inputs
            int curInputs = videoData.size();

            for (int i = 0; i < imageData.size(); i++) {
                RenderData data = imageData.get(i);
                strFilter += "[" + (curInputs+i) + ":v]"+"scale=" + data.width + ":" + data.height + ",crop=" + data.width + ":" + data.height + ":0:0[image"+i+"];";
                cmdLine.add("-i");
                cmdLine.add(data.filename);
            }

            curInputs += imageData.size();

            // Music

            for (int i = 0; i < musicData.size(); i++) {
                RenderData data = musicData.get(i);
                // Music volume is a percentage scaled to a multiplier: 80 becomes volume=0.8.
                strFilter += "[" + (curInputs+i) + ":a]"+"volume=" + (float)data.volume/100 + "[music"+i+"];";
                // -itsoffset delays this input's timestamps to its timeline start, -ss seeks to
                // the source start, and -t bounds the read. With start 2000, duration 5000 and
                // srcstart 1000, the options are -itsoffset 2.0 -ss 1.0 -t 7.0.
                cmdLine.add("-itsoffset");
                cmdLine.add(String.valueOf((float)(data.start) / 1000));

                cmdLine.add("-ss");
                cmdLine.add(String.valueOf((float)data.srcstart / 1000));

                cmdLine.add("-t");
                cmdLine.add(String.valueOf((float)(data.start + data.duration) / 1000));

                cmdLine.add("-i");
                cmdLine.add(data.filename);
            }

            // Overlay video, then text and images

            for (int i = 0; i < videoData.size(); i++) {
                RenderData data = videoData.get(i);
                // Each video is drawn over the one before it; only the first goes on the background.
                strFilter += (i == 0 ? "[bg]" : "[over" + (i - 1) + "]") + "[video" + i + "]" + "overlay=" + data.x+":"+data.y + "[over"+i+"];" ;
            }

            // Image overlays continue the over-label numbering after the videos: image i reads
            // over(videos+i-1) and writes over(videos+i). With one video and two images, the chain
            // is over0 to over1 to over2. At least one video must exist, or the first label would
            // be over-1.
            curInputs = videoData.size();

            for (int i = 0; i < imageData.size(); i++) {
                RenderData data = imageData.get(i);
                // The enable window, in seconds, shows the image only during its clip. A start of
                // 3000 and a duration of 2000 give between(t,3.0,5.0).
                strFilter += "[over"+(curInputs+i - 1)+"][image"+i+"]" + "overlay=" + data.x + ":" + data.y +":" + "enable='between(t,"+String.valueOf((float)data.start / 1000) + ","+String.valueOf((float)(data.start + data.duration) / 1000)+")'" +"[over"+(curInputs+i)+"];";
            }

            //// audio mixer

            if(videoData.size()+musicData.size() > 1) {
                // amix needs more than one input. It takes every video's audio label first, then
                // every music label, and inputs= matches that count. This chain ends with
                // "[audio]" and no ';', so the graph has no empty chain at its end.
                for (int i = 0; i < videoData.size(); i++) {
                    strFilter += "[video_music" + i + "]";
                }
                for (int i = 0; i < musicData.size(); i++) {
                    strFilter +="[music"+i+"]";
                }

                strFilter += "amix=inputs=" + (videoData.size()+musicData.size()) + "[audio]";

                cmdLine.add("-filter_complex");
                cmdLine.add(strFilter);

                cmdLine.add("-async");
                cmdLine.add("1");

                cmdLine.add("-map");
                // The last label written is the final picture. With two videos and three images it
                // is over4, which is 2 + 3 - 1.
                cmdLine.add("[over"+ (videoData.size() + imageData.size()-1) + "]");
                cmdLine.add("-map");
                cmdLine.add("[audio]");
            } else {
                // With one audio stream there is no amix chain, so the trailing ';' of the last
                // chain is removed and the first video's audio label is mapped directly.
                strFilter = strFilter.substring(0,strFilter.length()-1);

                cmdLine.add("-filter_complex");
                cmdLine.add(strFilter);

                cmdLine.add("-async");
                cmdLine.add("1");

                cmdLine.add("-map");
                cmdLine.add("[over"+ (videoData.size() + imageData.size()-1) + "]");
                cmdLine.add("-map");
                cmdLine.add("[video_music0]");
            }

            // Audio is encoded as AAC at 44.1 kHz, in stereo, at 192 kbit/s. -strict experimental
            // lets ffmpeg builds that mark their AAC encoder as experimental use it.
            cmdLine.add("-acodec");
            cmdLine.add("aac");
            cmdLine.add("-strict");
            cmdLine.add("experimental");
            cmdLine.add("-ar");
            cmdLine.add("44100");
            cmdLine.add("-ac");
            cmdLine.add("2");
            cmdLine.add("-ab");
            cmdLine.add("192k");

            cmdLine.add("-vcodec");
            cmdLine.add("libx264");
            cmdLine.add("-preset");
            cmdLine.add("ultrafast");

            cmdLine.add("-aspect");
            // The display aspect is written as the first video's real width and height, such as
            // "1080:1920".
            cmdLine.add(String.valueOf(videoData.get(0).width) +":"+String.valueOf(videoData.get(0).height));

            cmdLine.add("-t");
            // Output length is the first video's duration in seconds. It also ends the endless
            // colour background and the full-length overlays.
            cmdLine.add(String.valueOf((float)videoData.get(0).duration / 1000));

            cmdLine.add("-y");

            cmdLine.add(fileDstName);

            String[] cmd = new String[cmdLine.size()];
            cmd = cmdLine.toArray(cmd);

            ProcessBuilder processbuilder = new ProcessBuilder(cmd);

//Rendering....
            Process processRender = processbuilder.redirectErrorStream(true).start();

            BufferedReader stderr = new BufferedReader (new InputStreamReader(processRender.getInputStream()));

            // Stored so quitRendering can stop this render while the loop below is reading.
            writer = new BufferedWriter(new OutputStreamWriter(processRender.getOutputStream()));
            String renderbuffer = stderr.readLine();

            while (renderbuffer != null) {
                    if (renderbuffer.indexOf("time=") > 0) {
                        String[] strBuf = renderbuffer.substring(renderbuffer.indexOf("time")+5, renderbuffer.indexOf("time") + 16).split(":");

                        // Unlike the other jobs, this loop has no zero check: the divisor is the
                        // first video's duration, and a zero there throws ArithmeticException,
                        // which the catch below logs.
                        if(strBuf.length > 2) {
                            float fcurTime = Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000;
                            listner.onUpdate(Math.round(fcurTime) * 100 / videoData.get(0).duration);
                        }
                    }

                renderbuffer = stderr.readLine();
            }
            writer = null;

        } catch (Exception e) {
            // Any failure, from chmod to the progress parsing, is only logged with the tag
            // "error". The temp cleanup and return below still run.
            Log.e("error","error="+e);
        }

        // The Temp folder under the base folder is emptied after every render, whether it
        // succeeded or failed.
        String tempFolderPath = GlobalConstants.gBaseFolderPath+File.separator+"Temp";
        GlobalFunc.deleteFiles(tempFolderPath);
        return fileDstName;
    }

    /**
     * Chained form: a non-empty result ends in a comma, so the caller can append more filters.
     */
    String getTranspose(String filename) {
        return getTranspose(filename, false);
    }

    /**
     * Maps the source rotation to transpose filters: 90 gives one clockwise turn (transpose=1),
     * 180 gives two, and 270 gives one counter-clockwise turn (transpose=2). Any other value gives
     * no filter. With bOnlyone false, a non-empty filter gets a trailing comma, so 90 gives
     * "transpose=1,". With true, it is returned bare for use on its own.
     */
    @SuppressLint("NewApi")
    String getTranspose(String filename, boolean bOnlyone) {
        int nDegree = getOrienation(filename);

        // 450 becomes 90, but a negative value such as -90 stays -90 and falls to the default case
        // with no rotation.
        nDegree %= 360;

        String filter = "";
        switch (nDegree) {
            case 90: filter = "transpose=1";
                break;
            case 180: filter = "transpose=1,transpose=1";
                break;
            case 270: filter = "transpose=2";
                break;
            default:
        }

        if(bOnlyone == false) {
            // No comma is added to an empty filter, so an unrotated source's chain does not start
            // with ','.
            if(filter.isEmpty() == false) {
                filter += ",";
            }

        }
        return filter;
    }
}
