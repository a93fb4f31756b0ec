/*
 * Holds a line of text on the timeline and, when its image is asked for, draws the text in white
 * with a black shadow on a transparent bitmap and saves it as a PNG.
 */
package com.jaltevik.veditor_english.clips;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.jaltevik.veditor_english.global.GlobalConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextClip extends BaseClip {
    String text;
    RectF renderRect;   //preview coordinates

    public TextClip(String text, int startTime, int duration, RectF renderRect) {
        super(startTime, duration, renderRect.width(), renderRect.height());
        this.text = text;
        this.renderRect = renderRect;
    }

    @Override
    public int getClipType() {
        return 4;
    }

    public RectF getRenderRect() {
        return renderRect;
    }

    /**
     * Draws the text into a PNG of the rectangle's size in the Temp folder, which renderVideo
     * empties after every render.
     */
    public String getRenderImagePath() {
        // The bitmap is the rectangle's size cut to whole pixels; createBitmap throws when either
        // side ends up 0.
        Bitmap bitmap = Bitmap.createBitmap((int) renderRect.width(), (int) renderRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        // The glyph size is three quarters of the box height, so a 30 px box gives 22.5.
        paint.setTextSize(renderRect.height() * 0.75f);
        // ascent is negative, so the baseline at -ascent puts the top of the tallest glyphs on the
        // top edge; text wider than the box is clipped.
        canvas.drawText(text, 0, -paint.ascent(), paint);

        File folder = new File(GlobalConstants.gBaseFolderPath + File.separator + "Temp");
        folder.mkdirs();
        try {
            // createTempFile picks a new unique name, so every call writes a new file, even for
            // the same text.
            File file = File.createTempFile("text", ".png", folder);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("error", "error=" + e);
            return null;
        } finally {
            bitmap.recycle();
        }
    }
}
