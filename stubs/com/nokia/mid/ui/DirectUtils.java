package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils: its DirectGraphics turns ARGB4444 pixels into
 * ARGB ints, applies the flips or the half turn, and draws them into the MIDP Graphics. They go
 * through an ARGB image, as the host's drawRGB writes pixels without blending or clipping.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Here 180 counts only alone; Nokia's DirectGraphics also combines it with flips.
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0 || manipulation == ROTATE_180;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0 || manipulation == ROTATE_180;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int c = ((p >> 12) * 17) << 24 | (((p >> 8) & 0xF) * 17) << 16 | (((p >> 4) & 0xF) * 17) << 8 | (p & 0xF) * 17;
                        if (!transparency) {
                            c |= 0xFF000000;
                        }
                        argb[(flipY ? height - 1 - row : row) * width + (flipX ? width - 1 - col : col)] = c;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
