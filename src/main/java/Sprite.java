/*
 * Turns an MIDP image into 16-bit ARGB4444 pixels, or takes ready pixel or palette-index arrays,
 * and draws them through DirectGraphics. Each draw first resolves the pixels into a fresh array,
 * so a palette change shows on the next call. Width and height come from whichever setter or
 * constructor ran last.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

/**
 * An image held as ARGB4444 pixels, or as palette indices drawn through a palette.
 */
public class Sprite {
    short[] pixels;
    byte[] indices;
    short[] palette;
    int width, height;

    public Sprite() {
    }

    public Sprite(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        pixels = new short[width * height];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Keeps the top four bits of each 8-bit channel: 0xFF80C0FF gives alpha F, red 8,
            // green C, blue F, so 0xF8CF.
            pixels[i] = (short) ((c >>> 28) << 12 | ((c >> 20) & 0xF) << 8 | ((c >> 12) & 0xF) << 4 | ((c >> 4) & 0xF));
        }
    }

    public void setPixels(short[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public void setPalette(short[] palette) {
        this.palette = palette;
    }

    /**
     * Once indices are set they win over pixels in resolve, so a palette must be set or passed
     * before drawing.
     */
    public void setIndexedPixels(byte[] indices, int width, int height) {
        this.indices = indices;
        this.width = width;
        this.height = height;
    }

    public void draw(DirectGraphics dg, int x, int y, short[] palette, int manipulation) {
        // An alpha of -1 keeps each pixel's own alpha.
        drawFaded(dg, x, y, palette, manipulation, -1);
    }

    public void drawFaded(DirectGraphics dg, int x, int y, short[] palette, int manipulation, int alpha) {
        dg.drawPixels(resolve(palette, alpha), true, 0, width, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void drawStretched(DirectGraphics dg, int x, int y, int w, int h, int manipulation, int alpha) {
        // Reads the sprite's own palette field, as no palette is passed here.
        short[] source = resolve(palette, alpha);
        short[] scaled = new short[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Nearest-neighbour sampling by integer division: with height 10 and h 20, row 5
                // reads source row 5*10/20 = 2, and no index reaches height or width.
                scaled[row * w + col] = source[(row * height / h) * width + col * width / w];
            }
        }
        dg.drawPixels(scaled, true, 0, w, x, y, w, h, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // The pixels through the palette; an alpha of 0..15 replaces the alpha of every visible pixel.
    private short[] resolve(short[] palette, int alpha) {
        short[] out = new short[width * height];
        for (int i = 0; i < out.length; i++) {
            // Only the low four bits of an index count, so at most 16 entries are read; with alpha
            // 3, a pixel 0x8F00 becomes 0x3F00.
            int p = indices != null ? palette[indices[i] & 0xF] : pixels[i];
            if (alpha >= 0 && (p & 0xF000) != 0) {
                p = (p & 0x0FFF) | alpha << 12;
            }
            out[i] = (short) p;
        }
        return out;
    }
}
