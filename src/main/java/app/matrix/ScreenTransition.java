/*
 * Draws one frame of a full-screen transition on each advance call and returns true on the frame
 * that finishes it. The type argument picks the effect. Type 0 paints the overlay colour as is and
 * never finishes, and 1 and 2 fade its alpha down or up. Type 3 closes a circular iris on the
 * screen centre. Types 4 and 5 cover or uncover the screen tile by tile, in rings spreading from
 * the grid centre. reset must run before a new transition to zero the counters and drop cached
 * buffers, since progress, elapsed and the buffers carry state from one advance call to the next.
 */
package app.matrix;

// Full-screen transition renderer (fade, iris, dissolve) used between game states.
public final class ScreenTransition {
    // Screen dimensions in pixels (landscape).
    int screenWidth = 640;

    // Screen height in pixels (landscape).
    int screenHeight = 360;

    // Generic counter for current frame.
    int progress = 0;

    int stepSize = 20;

    /**
     * Alpha change per frame for types 1 and 2; at 5 a fade lasts 52 frames.
     */
    int fadeSpeed = 5;

    /**
     * Type 0 draws this ARGB value as is; the other types take only its RGB bits. reset sets it to
     * 0.
     */
    int overlayColor = 0x88000000;

    int[] buffer = null;

    int[] scratchBuffer = null;

    int[] circleMask = null;

    int[][] tileCache;

    int tileSize = 20;

    /**
     * Frames each ring of tiles has animated; a ring stops changing once this reaches edge +
     * rampWidth, which is 20.
     */
    int[] tileAges;

    int rampWidth = 4;

    // Spread of the tile effect, in pixels.
    int elapsed = 0;

    int stripCount = 20;

    /**
     * When 1, types 0 to 2 skip drawing but still advance and finish.
     */
    int stripMode = 0;

    public final void releaseBuffers() {
        buffer = null;
        scratchBuffer = null;
        circleMask = null;
        tileCache = null;
        tileAges = null;
    }

    /**
     * Zeroes progress, restores the speeds, sets the overlay to transparent black and frees all
     * buffers so advance rebuilds them.
     */
    public final void reset(int type) {
        progress = 0;
        stepSize = 20;
        fadeSpeed = 5;
        overlayColor = 0x00000000;
        if (type == 4)
            elapsed = 0;
        else if (type == 5)
            elapsed = 0;
        releaseBuffers();
    }

    public final boolean advance(javax.microedition.lcdui.Graphics g, byte type) {
        boolean restart = false;
        int solidColor = overlayColor & 0x00ffffff;
        if (type == 0 || type == 1 || type == 2) {
            int blendColor = 0;
            if (type == 0) {
                blendColor = overlayColor;
            } else if (type == 1) {
                // For type 1, alpha 255 at progress 0 reaches 0 at progress 51. At 52 it goes
                // negative, so progress steps back, alpha 0 is drawn once more and the call
                // returns true.
                if (255 - progress * fadeSpeed < 0) {
                    restart = true;
                    progress--;
                }
                blendColor = solidColor | (255 - progress * fadeSpeed) << 24;

            } else if (type == 2) {
                if (progress * fadeSpeed > 255) {
                    restart = true;
                    progress--;
                }
                blendColor = solidColor | (progress * fadeSpeed) << 24;
            }
            // 20 strips of 360/20 + 1 = 19 rows cover 380 rows, so one 19 by 640 buffer drawn 20
            // times fills the screen.
            int tileHeight = screenHeight / stripCount + 1;
            int area = tileHeight * screenWidth;

            if (buffer == null || buffer.length != area) {
                buffer = new int[area];
            }

            // The buffer holds one value throughout, so its first pixel shows whether the colour
            // changed.
            if (buffer[0] != blendColor) {
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = blendColor;
                }
            }
            if (stripMode != 1) {
                for (int i = 0; i < stripCount; i++) {
                    g.drawRGB(buffer, screenWidth, 0,
                            i * tileHeight, screenWidth, tileHeight);
                }
            }


            if (restart) {
                releaseBuffers();
                return true;
            }
            progress++;
        } else if (type == 3) {
            // Iris: one 320x180 quadrant is built and drawn mirrored four times.
            int edgeWidth = stepSize;
            // With stepSize 20 the ramp rises 6 per entry, from 7 to 247 across the edge.
            int alphaStep = 255 / edgeWidth / 2;
            if (circleMask == null) {
                circleMask = new int[533];
            }
            // The ramp centre starts at 553 and drops 6 per frame, because progress grows by 3 and
            // counts twice. At progress 288 it passes -20, so the last frame uses 287, giving
            // offset -21 and a fully opaque quadrant.
            int offset = edgeWidth + 533 - progress * 2;
            if (offset <= -edgeWidth) {
                offset = edgeWidth + 533 - --progress * 2;
                restart = true;
            }

            if (buffer == null
                    || buffer.length != (320 * 180)) {
                buffer = new int[320 * 180];
            }
            if (scratchBuffer == null
                    || scratchBuffer.length != (320 * 180)) {
                scratchBuffer = new int[320 * 180];
            }
            // Entries past offset + edgeWidth are opaque and those before offset - edgeWidth are
            // clear, so the clear disc shrinks as offset falls.
            for (int i = 0; i < circleMask.length; i++) {
                int deltaX = i - offset;
                int fade =
                        (deltaX > edgeWidth ? 255
                                : (deltaX < -edgeWidth ? 0
                                : deltaX * alphaStep + 127));
                circleMask[i] = fade << 24 | solidColor;
            }
            int inner = offset - edgeWidth;
            int innerStart = inner < 0 ? 0 : inner;
            // Squared radii scaled from mask indices (533 * 533 = 284089).
            int outerMask = (offset + edgeWidth) * 284089 / 532;
            int innerMask = innerStart * 284089 / 532;
            // The quadrant measures x and y from its top-left corner, which is drawn at the screen
            // centre (320, 180). The copies fill the other three quadrants, and all sizes assume a
            // 640 by 360 screen.
            for (int y = 0; y < 180; y++) {
                int y2 = y * y;
                int rowStart = y * 320;
                for (int x = 0; x < 320; x++) {
                    int distance2 = x * x + y2;
                    if (distance2 > outerMask) {
                        buffer[rowStart + x] = 0xff000000;
                    } else if (distance2 < innerMask) {
                        buffer[rowStart + x] = 0x00000000;
                    } else {
                        buffer[rowStart + x] = circleMask[distance2 * 532 / 284089];
                    }
                }
            }
            if (buffer != null) {
                g.drawRGB(buffer, 320, 320, 180,
                        320, 180);
                g.drawRGB(MatrixOrientation
                                .rotateMatrix(buffer, scratchBuffer, 320, 180, (byte) 2),
                        320, 0, 180,
                        320, 180);
                g.drawRGB(MatrixOrientation
                                .rotateMatrix(buffer, scratchBuffer, 320, 180, (byte) 3),
                        320, 0,
                        0, 320, 180);
                g.drawRGB(MatrixOrientation
                                .rotateMatrix(buffer, scratchBuffer, 320, 180, (byte) 1),
                        320, 320,
                        0, 320, 180);
            }

            if (restart) {
                releaseBuffers();
                return true;
            }

            progress += 3;
        } else if (type == 4 || type == 5) {

            int alphaStep = 255 / (rampWidth * 2 + 1);
            int size = tileSize;
            int center = (size / 2);
            // With tileSize 20: center 10, edge 16, edge * edge 256, a 32x18 grid centred at (16,
            // 9).
            int edge = size / 2 * 200 / 120;
            // effectSize counts started rings. With elapsed rising 15 per frame, ring 0 starts on
            // frame 0, rings 1 to 3 on frames 2 to 4, and ring 4 on frame 6.
            int effectSize = elapsed / size + 1;
            int gridWidth = screenWidth / size;
            int gridHeight = screenHeight / size;
            int gridCenterX = gridWidth / 2;
            int gridCenterY = gridHeight / 2;
            int[] mask = new int[edge];
            int alpha = 0;
            if (tileCache == null) {
                tileCache = new int[MatrixOrientation.sqrtBound(gridCenterX * gridCenterX
                        + gridCenterY * gridCenterY, 0)][];
            }
            if (tileAges == null) {
                tileAges = new int[tileCache.length];
            }
            if (effectSize > tileCache.length) {
                effectSize = tileCache.length;
            }
            for (int e = 0; e < effectSize; e++) {
                if (tileCache[e] == null) {
                    tileCache[e] = new int[size * size];
                }

                if (tileAges[e] >= (edge + rampWidth)) {
                    continue;
                }
                // The ramp centre moves one pixel per frame of age, starting at -4. Age 0 gives
                // outerMask 1, so only the centre pixel and its four neighbours take ramp values.
                int index = tileAges[e] - rampWidth;
                for (int k = 0; k < mask.length; k++) {
                    int deltaX = k - index;
                    // Type 4 makes the inside opaque and the outside clear, so each tile fills
                    // from its centre; type 5 does the reverse and opens it.
                    alpha = (deltaX > rampWidth ?
                             (type == 4 ? 0 : 255) :
                             (deltaX < -rampWidth ?
                              (type == 4 ? 255 : 0) :
                              (type == 4 ? 127 - (deltaX) * alphaStep :
                               (type == 5 ?
                                ((deltaX) * alphaStep + 127) : 0))));

                    mask[k] = alpha << 24 | solidColor;
                }

                int outerMIndex = index + rampWidth;
                int innerMIndex = index - rampWidth;
                if (innerMIndex < 0) {
                    innerMIndex = 0;
                }
                // Squares a mask index as sqrtBound counts it; outer index edge-1 (15) maps to edge * edge
                // (256).
                int outerMask = (outerMIndex + 1) * (outerMIndex + 1);
                int innerMask = innerMIndex * innerMIndex;
                for (int j = 0; j < size; j++) {
                    int y = j - center;
                    int y2 = y * y;
                    int rowStart = j * size;
                    for (int i = 0; i < size; i++) {
                        int x = i - center;
                        int distance2 = x * x + y2;
                        int mindex = MatrixOrientation.sqrtBound(distance2, 1);
                        if (distance2 > outerMask) {
                            tileCache[e][rowStart + i] = (type == 4 ? 0x00000000 :
                                                          0xff000000);
                        } else if (distance2 < innerMask) {
                            tileCache[e][rowStart + i] = (type == 4 ? 0xff000000 :
                                                          0x00000000);
                        } else {
                            tileCache[e][rowStart + i] = mask[mindex];
                        }
                    }
                }
                tileAges[e]++;
            }
            boolean finishEffect = true;
            g.setColor(solidColor);
            // Each cell draws its ring's image. Rings not yet started are solid for type 5 and
            // untouched for type 4, and finished rings are the other way round.
            for (int j = 0; j < gridHeight; j++) {
                int y = j - gridCenterY;
                int y2 = y * y;
                for (int i = 0; i < gridWidth; i++) {
                    int x = i - gridCenterX;
                    int distance2 = x * x + y2;
                    int mindex = MatrixOrientation.sqrtBound(distance2, 1);
                    if (tileCache[mindex] == null) {
                        if (type == 5) {
                            g.fillRect(i * size,
                                    j * size, size, size);
                        }
                        continue;
                    }
                    if (tileAges[mindex] >= (edge + rampWidth)) {
                        if (type == 4) {
                            g.fillRect(i * size,
                                    j * size, size, size);
                        }
                        continue;
                    }
                    g.drawRGB(tileCache[mindex], size, i * size, j * size,
                            size, size);
                    finishEffect = false;
                }
            }
            // When no tile is still animating, type 4 paints the whole screen and the call returns
            // true, leaving tileCache and tileAges in place until reset or releaseBuffers.
            if (finishEffect) {
                if (type == 4) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                return true;
            }
            elapsed += 15;
        }
        return false;
    }
}
