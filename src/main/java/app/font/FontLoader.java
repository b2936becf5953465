/*
 * Loads a bitmap font from a resource stream into static fields: a cell size, one advance per
 * glyph, and one pixel block holding every glyph at one bit per column.
 */
package app.font;

import com.resource.io.ResourceLoader;

import java.io.DataInputStream;

public final class FontLoader {
    static char[] chars = new char[0];
    static int[] colorTable = new int[]{};
    static byte cellSize;
    static int count;
    static int fillColor = 0xFF000000;
    static byte[] pixels;
    static short[] advances;
    static int rowBytes;
    private static int mask = 0x80ff00ff;
    private static int[] palette = new int[]{0x000000,
            0xFF0000,
            0x00FF00,
            0x0000FF,
            0x00FFFF,
            0xFFFF00,
            0xFF00FF,
            0xFFFFFF};

    public static void load(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(ResourceLoader.openStream(path));
            FontLoader.cellSize = dataInputStream.readByte();
            // The glyph count read here sizes both the advances array and the pixel block.
            FontLoader.advances = new short[FontLoader.count = dataInputStream.readShort()];
            for (int i = 0; i < FontLoader.count; ++i) {
                FontLoader.advances[i] = dataInputStream.readShort();
            }
            // Each glyph is cellSize rows of ceil(cellSize / 8) bytes. For example, cellSize 12
            // gives 2 bytes per row and 24 bytes per glyph, or 2400 bytes for 100 glyphs.
            pixels = new byte[count * (rowBytes = ((cellSize + 7) / 8) * cellSize)];
            dataInputStream.read(pixels);
            dataInputStream.close();
        } catch (Exception exception) {
            // Failures are only printed, leaving whichever fields were already assigned.
            exception.printStackTrace();
        }
    }
}
