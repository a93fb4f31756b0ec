package com.jaltevik.veditor_english.global;

import android.os.Environment;

import java.io.File;

public class GlobalConstants {
    // Logo sizes in pixels on a frame whose longer side is 1920.
    public static final int WATERMARK_WIDTH = 360;
    public static final int WATERMARK_HEIGHT = 120;
    public static final int LOGOBG_WIDTH = 240;
    public static final int LOGOBG_HEIGHT = 80;

    // The app's folder on external storage: rendered videos, and Temp for the text images.
    public static String gBaseFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "VideoEditor";
}
