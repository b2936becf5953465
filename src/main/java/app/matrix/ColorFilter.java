/*
 * Rewrites the alpha byte of every pixel in an ARGB array in place, leaving fully transparent
 * pixels as they are.
 */
package app.matrix;

import java.util.Random;

// Pixel alpha helper.
public final class ColorFilter {
    Random random = new Random();
    private int originX = 40;

    private int originY = 40;

    private int spacingX = 40;

    private int spacingY = 40;

    public int step = 8;

    Options helper = new Options();

    // Sets the alpha of every non-transparent pixel to the given value.
    public static void setAlpha(int[] pixels,int newAlpha) {
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = (0xff000000 & pixel)>>24;
            int red = (0xff0000 & pixel) >> 16;
            int green = (0xff00 & pixel) >> 8;
            int blue = pixel & 0xff;
            // Only the low 8 bits of newAlpha survive the shift by 24; pixels with alpha 0 keep
            // it, so cut-out areas stay clear.
            if(alpha!=0){
                alpha=newAlpha;
            }
            pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
        }
    }

}
