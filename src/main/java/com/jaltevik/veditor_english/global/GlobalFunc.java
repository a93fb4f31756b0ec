package com.jaltevik.veditor_english.global;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class GlobalFunc {

    /**
     * The length in ms, scanned from the "Duration: HH:MM:SS.xx" line that ffmpeg prints for
     * "-i file". 0 when there is no such line.
     */
    public static int getDuration(String file) {
        int nDuration = 0;
        String[] cmdLine = new String[] {
                "/data/data/com.jaltevik.veditor_english/ffmpeg",
                "-i",
                file
        };

        ProcessBuilder psb = new ProcessBuilder(cmdLine);
        try {
            Process processRunscript = psb.redirectErrorStream(true).start();
            BufferedReader streaminfo = new BufferedReader(new InputStreamReader(processRunscript.getInputStream()));
            String infolineBuffer = streaminfo.readLine();

            while (infolineBuffer != null) {
                int index = infolineBuffer.indexOf("Duration: ");
                if (index >= 0 && Character.isDigit(infolineBuffer.charAt(index + 10))) {
                    // "Duration: 00:01:02.50, start: ..." gives 62500.
                    String[] strBuf = infolineBuffer.substring(index + 10, index + 21).split(":");
                    nDuration = Math.round(Float.parseFloat(strBuf[2]) * 1000 + Float.parseFloat(strBuf[1]) * 60000 + Float.parseFloat(strBuf[0]) * 3600000);
                }
                infolineBuffer = streaminfo.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return nDuration;
    }

    /**
     * A new .mp4 path in gBaseFolderPath, which is created if needed.
     */
    public static String makeVideoFileName() {
        File folder = new File(GlobalConstants.gBaseFolderPath);
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator + "video_" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * Deletes the files in the folder.
     */
    public static void deleteFiles(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
