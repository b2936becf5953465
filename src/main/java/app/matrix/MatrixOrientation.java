/*
 * Two static integer helpers: a search for integer square-root bounds and a copier that rotates or
 * mirrors a row-major block. sqrtBound builds squareTable from blockSize and maxIndex on its first
 * call and then searches it. rotateMatrix shares no state and fills a caller-supplied array.
 */
package app.matrix;

public final class MatrixOrientation {
    static MatrixOrientation instance = null;
    public static byte[] orientationOrder = new byte[]{0, 5, 3, 6, 2, 7, 1, 4};
    static int blockSize = 5;
    static int maxIndex = 0x12C;

    /**
     * squareTable[k] holds (k * blockSize)^2, e.g. squareTable[6] = 900. With blockSize 5 and
     * maxIndex 300 it has 61 entries, which the hard-coded indices 5 to 60 in sqrtBound depend on.
     */
    static int[] squareTable = null;

    /**
     * Returns the smallest n with n * n >= i (boundType 0) or n - 1 (boundType 1),
     * searching a lazily built table of squared block boundaries; -1 otherwise.
     */
    public static int sqrtBound(int i, int boundType) {
        int block;
        if (squareTable == null) {
            squareTable = new int[(maxIndex / blockSize) + 1];
            int blockSquare = blockSize * blockSize;
            for (int k = squareTable.length - 1; k >= 0; k--) {
                squareTable[k] = (k * k) * blockSquare;
            }
        }
        if (i < 0) {
            return -1;
        }
        // The nested tests pick a group of five table entries (1-5, 6-10, ..., 56-60), and the
        // inner loop finds the first block whose squared bound is at least i. Example: i = 1000
        // exceeds squareTable[5] = 625 but not squareTable[10] = 2500, so the scan starts at 6,
        // passes 900 and stops at 7 (1225).
        if (i > squareTable[30]) {
            if (i > squareTable[45]) {
                if (i > squareTable[50]) {
                    if (i > squareTable[55]) {
                        block = 56;
                        // For i above squareTable[60] = 90000 the loop stops at block 61 without
                        // reading past the table, because the bound test runs first.
                        while (block <= 60 && i > squareTable[block]) {
                            block++;
                        }
                    } else {
                        block = 51;
                        while (block <= 55 && i > squareTable[block]) {
                            block++;
                        }
                    }
                } else {
                    block = 46;
                    while (block <= 50 && i > squareTable[block]) {
                        block++;
                    }
                }
            } else if (i > squareTable[35]) {
                if (i > squareTable[40]) {
                    block = 41;
                    while (block <= 45 && i > squareTable[block]) {
                        block++;
                    }
                } else {
                    block = 36;
                    while (block <= 40 && i > squareTable[block]) {
                        block++;
                    }
                }
            } else {
                block = 31;
                while (block <= 35 && i > squareTable[block]) {
                    block++;
                }
            }
        } else if (i > squareTable[15]) {
            if (i > squareTable[20]) {
                if (i > squareTable[25]) {
                    block = 26;
                    while (block <= 30 && i > squareTable[block]) {
                        block++;
                    }
                } else {
                    block = 21;
                    while (block <= 25 && i > squareTable[block]) {
                        block++;
                    }
                }
            } else {
                block = 16;
                while (block <= 20 && i > squareTable[block]) {
                    block++;
                }
            }
        } else if (i > squareTable[5]) {
            if (i > squareTable[10]) {
                block = 11;
                while (block <= 15 && i > squareTable[block]) {
                    block++;
                }
            } else {
                block = 6;
                while (block <= 10 && i > squareTable[block]) {
                    block++;
                }
            }
        } else {
            block = 1;
            while (block <= 5 && i > squareTable[block]) {
                block++;
            }
        }
        // Only the five candidates of the chosen block are tried. For i = 1000 these are 31 to 35:
        // 31^2 = 961 fails and 32 is returned, or 31 for boundType 1. Candidates start at 1, so i
        // = 0 yields 1.
        int upper = block * blockSize;
        for (int candidate = (upper - blockSize) + 1; candidate <= upper; candidate++) {
            if (candidate * candidate >= i) {
                if (boundType == 0) {
                    return candidate;
                }
                if (boundType == 1) {
                    return candidate - 1;
                }
            }
        }
        // Reached for i above 305^2 = 93025, or when boundType is neither 0 nor 1.
        return -1;
    }

    /**
     * Copies a w x h block from src into dest, rotated or mirrored according to the orientation code.
     */
    public static int[] rotateMatrix(int[] src, int[] dest, int w, int h, byte orientation) {
        // src is read row-major, w wide and h tall, and dest needs w * h entries. Code 5 turns the
        // block 90 degrees clockwise into an h-wide dest, so source (row r, col c) lands at row c,
        // col h - 1 - r. With w = 3 and h = 2, src[5] goes to dest[4].
        if (orientation == 5) {
            for (int rowSrc = 0; rowSrc < h; rowSrc++) {
                int rowDest = (-1) - rowSrc;
                int samplerow = rowSrc * w;
                for (int sampleCol = 0; sampleCol < w; sampleCol++) {
                    dest[rowDest + (sampleCol+1)*h] = src[sampleCol + samplerow];
                }
            }
        } else if (orientation == 3) {
            // Code 3 rotates by 180 degrees by writing in reverse index order, so src[0] goes to
            // dest[w * h - 1].
            int nsamprowDestIdx = (w * h) - 1;
            for (int rowSrc = 0; rowSrc < h; rowSrc++) {
                int sampROW = rowSrc * w;
                int rowDest = nsamprowDestIdx - (rowSrc * w);
                for (int sampleCol = 0; sampleCol < w; sampleCol++) {
                    dest[(rowDest - sampleCol)] = src[sampROW + sampleCol];
                }
            }
        } else {
            // Codes 0, 4 and 7, and any code not handled below, write nothing and return dest
            // unchanged.
            if (orientation != 6) {
                if (orientation != 0) {
                    if (orientation != 7) {
                        int sampRow;
                        // Code 1 flips vertically: source row r is copied unchanged into dest row
                        // h - 1 - r.
                        if (orientation == 1) {
                            sampRow = h - 1;
                            for (int rowSrc = 0; rowSrc < h; rowSrc++) {
                                int samplerow = rowSrc * w;
                                int rowDest = (sampRow - rowSrc) * w;
                                for (int sampleCol = 0; sampleCol < w; sampleCol++) {
                                    dest[rowDest + sampleCol] = src[samplerow + sampleCol];
                                }
                            }
                        } else if (orientation != 4) {
                            // Code 2 mirrors horizontally: within each row, column c goes to
                            // column w - 1 - c.
                            if (orientation == 2) {
                                sampRow = w - 1;
                                for (int rowSrc = 0; rowSrc < h; rowSrc++) {
                                    int samplerow = rowSrc * w;
                                    int rowDest = samplerow + sampRow;
                                    for (int sampleCol = 0; sampleCol < w; sampleCol++) {
                                        dest[rowDest - sampleCol] = src[samplerow + sampleCol];
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Code 6 turns the block 90 degrees counterclockwise into an h-wide dest, so
                // source (row r, col c) lands at row w - 1 - c, col r and src[0] ends at the
                // bottom-left.
                int sampRow = (w - 1) * h;
                for (int rowSrc = 0; rowSrc < h; rowSrc++) {
                    int rowDest = sampRow + rowSrc;
                    int samplerow = rowSrc * w;
                    for (int sampleCol = 0; sampleCol < w; sampleCol++) {
                        dest[rowDest - (sampleCol * h)] = src[samplerow + sampleCol];
                    }
                }
            }
        }
        return dest;
    }
}
