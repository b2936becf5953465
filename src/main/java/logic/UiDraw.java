/*
 * Static helpers for a 640×360 screen: bitmap digits and floating numbers, framed boxes and
 * outlined text, markup text wrapped into span tables and drawn static, scrolled or revealed line
 * by line, cursor movement over lists, grids and pages driven by keyState, byte packing and record
 * store access, and loading of animation sheets into the GameData caches. Almost all state lives
 * in shared static fields. Drawing goes through graphics and font, the byte helpers move the
 * single readPos cursor, and the navigation methods edit cursorX, cursorY, scrollTop and page in
 * place. setInfoText must fill pageSpans/pageTexts (target 0) or blockSpans/blockTexts (target 1)
 * before the matching draw methods run, and loadNumberImages must run before any number is drawn.
 * The stepCounter screen effects take one step per call, chosen by mode.
 */
package logic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import android.superpay.GameScreen;
import com.input.core.event.KeyListener;
import com.resource.io.ResourceLoader;
import app.matrix.GameData;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.CwaActivity;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDraw {
   public static final int[] qualityColors = new int[]{14284534, 65310, 58623, 7471359, 13133077};
   static final String[] elementNames = new String[]{"金", "木", "水", "火", "土", "无"};
   /**
    * Set by navigatePaged when the cursor crosses to another page: 1 for a left crossing, -1 for a
    * right one, with moveFlag set to 1 in both cases; nothing in this class clears either field.
    */
   public static int moveDir = 0;
   public static int moveFlag = 0;
   /**
    * Opened on demand by record ops 0 to 2 and closed and nulled by ops 3 and 4, so one store
    * handle is kept between calls.
    */
   private static RecordStore saveStore = null;
   /**
    * drawInfoText uses this as the vertical scroll offset in pixels, counting down from 0;
    * setInfoText resets it to 0 and navigatePaged sets it to 1 on any key other than -128.
    */
   public static short refreshText = 1;
   public static byte focusLevel = -1;
   /**
    * Page index for navigateGrid, kept in 0 to pages - 1 by wrapping.
    */
   public static byte page = 0;
   public static byte gridRows = 3;
   public static byte gridColumns = 5;
   /**
    * Computed once at class load, so later changes to gridRows or gridColumns do not update it.
    */
   public static byte gridCapacity = (byte)(gridRows * gridColumns);
   private static final int[][] colorPairs = new int[][]{{4466451, 65490}, {0, 12456258}, {6819840, 14352223}, {5203829, 16777157}, {0, 13767497}, {16777215, 13767497}};
   public static byte speed = 2;
   public static short maxWidth = 608;
   /**
    * Read by drawFrameBox for the highlight pulse; nothing here advances it.
    */
   public static short tick = 0;
   /**
    * Countdown for the screen effects: stepAnim runs while mode is 1, delayFrame while mode is 2
    * and drawCountdown while mode is 3, each taking one step per call while the count is 0 or
    * more.
    */
   public static byte stepCounter = -1;
   /**
    * Width of a centred run measured by setInfoText: the text width minus the width of each
    * two-character markup inside it.
    */
   public static int indentWidth = 0;
   /**
    * Index of the line setInfoText is filling; addSpan stores its result at
    * pageBuffers[lineCount].
    */
   private static byte lineCount = 0;
   static int backColor = 0;
   /**
    * Text colour chosen by the latest colour pair in a span line; backColor is set beside it.
    */
   static int drawColor = 0;
   static final char[] symbols;
   static final byte[] glyphSteps;
   static final int[] palette;
   /**
    * Number of calls drawInfoText waits before it starts to scroll; setInfoText and each scroll
    * restart set it back to 10.
    */
   static byte scrollDelay = 10;
   /**
    * Extra clip width in drawLines, grown by half a charWidth per call on the line being revealed.
    */
   public static short scrollShift = 0;
   /**
    * For drawLines, the line being revealed; for drawBlocks, the first line drawn. clearBlocks
    * sets it to -1.
    */
   public static short textPage = -1;
   public static short[][] blockSpans = null;
   static String[] blockTexts = null;
   /**
    * First line that drawTextBlock draws; -1 keeps drawInfoText from drawing anything.
    */
   public static short pageIndex = -1;
   public static short[][] pageSpans = null;
   public static String[] pageTexts = null;
   /**
    * Indexed by column 6 of an animState slot; only column 2, the lifetime in updateAnims calls,
    * is read here.
    */
   static byte[][] animTimings;
   /**
    * Indexed by the dir argument of drawSpanSet. frameDirs negates piece x offsets for dir 1,
    * frameSpacing gives the anchor (20 is TOP|LEFT, 24 is TOP|RIGHT) and frameSteps remaps the
    * transform index.
    */
   static final byte[] frameDirs;
   static final int[] frameSpacing;
   static final byte[][] frameSteps;
   public static final int[] flipModes;
   /**
    * 20 slots of 8 ints for floating numbers: 0 value, 1 age, 2 x, 3 y, 4 align, 5 number image
    * type, 6 animTimings row, 7 in-use flag.
    */
   public static int[][] animState;
   /**
    * Number of slots that updateAnims found in use on its last call.
    */
   public static byte activeCount = 0;
   public static int[][] animRanges;
   public static int[][] animFrames;
   /**
    * Scratch copy of the clip rectangle, written by both drawDigits and drawNumberInto, so one
    * number draw has to finish before the next one starts.
    */
   public static int[] savedClip;
   /**
    * Cell size of one glyph in each number image strip, indexed by type; type 0 is 23 px tall and
    * the other types are 7×7.
    */
   public static final byte[] digitHeights;
   public static final byte[] digitWidths;
   /**
    * lastRandom holds the previous randomBelow result.
    */
   static Random random;
   static int lastRandom = 0;
   public static int[] charWidths;
   public static final short[][] offsets;
   public static final byte charWidth;
   public static Font font;
   /**
    * One strip per digitWidths entry, loaded by loadNumberImages. Glyph n sits n cells from the
    * left; glyph 10 is used by drawSlash and glyph 11 for the sign.
    */
   public static Image[] numberImages;
   public static int tickCount;
   /**
    * Shared byte cursor for readInt, getByte, putInt, putByte, readShortTable and the array
    * converters. intsToBytes, shortsToBytes, bytesToShorts and bytesToInts reset it to 0; the
    * others continue from wherever it stands.
    */
   public static int readPos;
   public static Graphics graphics;
   /**
    * Compared with the GameScreen key constants by the navigation methods.
    */
   public static int keyState;
   public static KeyListener keyListener;
   public static boolean busy;
   public static boolean ready;
   public static byte cursorY;
   public static byte cursorX;
   /**
    * First visible row for navigateList and current page for navigatePaged; saveCursor resets it
    * to 0.
    */
   public static byte scrollTop;
   public static byte savedCursorYTemp;
   public static byte savedPageOffset;
   /**
    * Selects which stepCounter effect runs: 1 shake, 2 flash with delay, 3 countdown key feed.
    */
   public static byte mode;
   /**
    * lineWidth, charsPerLine and textLeft are set together by computeLayout.
    */
   public static short lineWidth;
   public static short charsPerLine;
   public static byte textLeft;
   /**
    * Copies made by saveCursor for restoreCursor; scrollTop is not saved with them.
    */
   public static byte savedCursorY;
   public static byte savedCursorX;
   private static int numberType;
   private static int digitHeight;
   private static int digitWidth;
   private static String numberText;
   /**
    * Per-line span arrays built during setInfoText, at most 20 lines, then dropped when it
    * finishes.
    */
   private static short[][] pageBuffers;
   // Read cursor into a map's saved entity rows (MapScreen.mapSaves), beside readPos.
   public static int savePos;
   // 1 once a monster notice is queued; MapScreen then shows the description.
   public static byte noticeShown;
   public static boolean keyRepeat;
   public static boolean keyDown;
   // Dialog lines per box: the 45 px box at y 315 holds two 16 px lines.
   public static int linesPerPage = 2;
   public static byte focusIndex = -1;

   /**
    * Picks a value from from up to to - 1 through randomBelow, so to must exceed from; for 10 and
    * 15 the result is 10 to 14. Equal ends return from without drawing a random number.
    */
   public static int approach(int from, int to) {
      return from == to?from:from + randomBelow(to - from);
   }

   /**
    * Moves value 12 toward zero and stops at zero: 30 gives 18, -20 gives -8, 5 gives 0.
    */
   public static short clampShift(int value) {
      return (short)(value > 0 && value - 12 > 0?value - 12:(value < 0 && value + 12 < 0?value + 12:0));
   }

   /**
    * Fits whole charWidth cells into 640 px, leaving one cell spare, and centres the line. With a
    * 16 px charWidth this gives 39 characters, a 624 px line and an 8 px left margin.
    */
   public static void computeLayout() {
      charsPerLine = (short)(640 / charWidth - 1);
      lineWidth = (short)(charWidth * charsPerLine);
      textLeft = (byte)(640 - lineWidth >> 1);
   }

   /**
    * Big-endian 32-bit read at readPos, which moves on by 4.
    */
   public static int readInt(byte[] data) {
      return (data[readPos++] & 255) << 24 | (data[readPos++] & 255) << 16 | (data[readPos++] & 255) << 8 | data[readPos++] & 255;
   }

   /**
    * Also resets scrollTop to 0, which restoreCursor does not bring back.
    */
   public static void saveCursor() {
      scrollTop = 0;
      savedCursorX = cursorX;
      savedCursorY = cursorY;
   }

   public static void restoreCursor() {
      cursorX = savedCursorX;
      cursorY = savedCursorY;
   }

   public static int textWidth(String text) {
      return font.stringWidth(text);
   }

   /**
    * Decodes count big-endian UTF-16 units starting at offset, without moving readPos; the char
    * cast drops the sign extension of the high byte.
    */
   public static String readChars(byte[] data, int offset, int count) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < count; ++index) {
         buffer.append((char)(data[(index << 1) + offset] << 8 | data[(index << 1) + offset + 1] & 255));
      }

      return buffer.toString();
   }

   public static Image loadSprite(String path, int frames) {
      return Image.withAlpha(loadImage(path), frames * 20);
   }

   /**
    * Forgets the target-1 text from setInfoText; textPage -1 marks it as empty.
    */
   public static void clearBlocks() {
      blockTexts = null;
      blockSpans = null;
      textPage = -1;
   }

   /**
    * Clips to one cell and shifts the strip left by 10 cells so that glyph 10 shows. It then
    * resets the clip to the full screen rather than to the previous clip.
    */
   public static final void drawSlash(int x, int y, int type) {
      graphics.setClip(x, y, digitWidths[type], digitHeights[type]);
      graphics.drawImage(numberImages[type], x - digitWidths[type] * 10, y, 0);
      resetClip();
   }

   /**
    * Draws value right-aligned so its last cell ends at right. For 305 with 7 px cells, left is
    * right - 21, and the '3' cell shows the strip shifted 21 px left. Type 0 steps 9 px per digit
    * but starts from the left computed with 7 px cells.
    */
   public static final void drawDigits(int value, int right, int y, int type) {
      savedClip[0] = graphics.getClipX();
      savedClip[1] = graphics.getClipY();
      savedClip[2] = graphics.getClipWidth();
      savedClip[3] = graphics.getClipHeight();
      digitWidth = digitWidths[type];
      digitHeight = digitHeights[type];
      numberType = type;
      int length = (numberText = String.valueOf(value)).length();
      int left = right - digitWidth * length;

      for(byte index = 0; index < length; ++index) {
         int digitX = (type == 0?9:digitWidth) * index + left;
         graphics.setClip(digitX, y, digitWidth, digitHeight);
         graphics.drawImage(numberImages[numberType], digitX - (numberText.charAt(index) - 48) * digitWidth, y, 0);
      }

      // Puts back the clip saved at the start.
      graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
   }

   public static final void drawNumber(int value, int x, int y, int align, int type) {
      drawNumberInto(graphics, value, x, y, align, type);
   }

   public static void drawStyledString(int theme, String text, int x, int y, int anchor) {
      // Uses the first colour of the theme pair; the second colour is not read here.
      drawColoredString(graphics, text, x, y, anchor, colorPairs[theme][0]);
   }

   /**
    * Returns nothing. The grown copy with the (segment, x) pair appended is stored at
    * pageBuffers[lineCount], so callers must pass that same line. A pair with segment -1 carries a
    * colour code in place of x.
    */
   private static void addSpan(int segment, short x, short[] spans) {
      short[] grown;
      if(spans == null) {
         grown = new short[]{(short)segment, x};
      } else {
         int length = spans.length;
         grown = new short[length + 2];
         System.arraycopy(spans, 0, grown, 0, length);
         grown[length] = (short)segment;
         grown[length + 1] = x;
      }

      pageBuffers[lineCount] = grown;
   }

   /**
    * Wraps text with # markup to width pixels. Each output line is a short array of pairs, either
    * (-1, colour code) or (segment index, x), and segment indexes point into a parallel String
    * array of plain runs. Target 0 stores the result for drawTextBlock and drawInfoText, target 1
    * for drawLines and drawBlocks, and any other target drops it. The fixed arrays limit a text to
    * 20 lines and 40 segments.
    */
   public static void setInfoText(String text, int width, int target) {
      refreshText = 0;
      scrollDelay = 10;
      pageBuffers = new short[20][];
      StringBuffer[] segments = new StringBuffer[40];
      lineCount = 0;
      short x = 0;
      short length = (short)text.length();
      int color = 0;
      int segmentWidth = 0;
      addSpan(-1, (short)0, pageBuffers[lineCount]);
      int pos = 0;
      int segment = 0;
      boolean pending = false;

      while(pos < length) {
         // '#' followed by one symbol: colour 0-7, space, line break or centred block
         if(text.charAt(pos) == '#') {
            // Closes the plain run before the markup so its x is kept, and moves x past it.
            if(pending) {
               addSpan(segment, x, pageBuffers[lineCount]);
               ++segment;
               x += segmentWidth;
            }

            int code;
            // Linear search of symbols. An unknown symbol ends at code 11, matches no branch below
            // and is skipped together with the '#'.
            for(code = 0; code < symbols.length && symbols[code] != text.charAt(pos + 1); ++code) {
               ;
            }

            if(code >= 0 && code <= 7) {
               addSpan(-1, (short)code, pageBuffers[lineCount]);
               color = code;
            } else if(code == 8) {
               x += charWidth;
               if(x > width) {
                  x = charWidth;
                  ++lineCount;
               }
            } else if(code == 9) {
               ++lineCount;
               x = 0;
               addSpan(-1, (short)color, pageBuffers[lineCount]);
            } else if(code == 10) {
               int next = pos + 2;
               int end = text.indexOf("#回", next);
               indentWidth = font.stringWidth(text.substring(pos + 2, end));

               while(next < end) {
                  ++next;
                  next = text.indexOf("#", next);
                  if(next < end) {
                     indentWidth -= font.stringWidth(text.substring(next, next + 2));
                  }
               }

               x = (short)(width - indentWidth >> 1);
            }

            // Skips the '#' and its symbol; clearing pending keeps a second markup in a row from
            // closing an empty run.
            pos += 2;
            pending = false;
         } else {
            // A new run starts measuring from 0.
            if(segments[segment] == null) {
               segmentWidth = 0;
               segments[segment] = new StringBuffer();
            }

            segments[segment].append(text.charAt(pos));
            segmentWidth += font.charWidth(text.charAt(pos));
            // The character would overflow, so it is taken back, the run is closed on this line
            // and a new line starts with the current colour. pos is not advanced, so the same
            // character opens the next run.
            if(x + segmentWidth > width) {
               segments[segment].deleteCharAt(segments[segment].length() - 1);
               segmentWidth -= font.charWidth(text.charAt(pos));
               addSpan(segment, x, pageBuffers[lineCount]);
               ++lineCount;
               addSpan(-1, (short)color, pageBuffers[lineCount]);
               ++segment;
               x = 0;
            } else {
               // The last character closes both its run and its line, so lineCount counts that
               // line.
               if(pos >= length - 1) {
                  addSpan(segment, x, pageBuffers[lineCount]);
                  ++segment;
                  ++lineCount;
               }

               ++pos;
            }

            pending = true;
         }
      }

      // Copies the filled lines into an exactly sized array.
      short[][] lines = new short[lineCount][];

      for(int index = 0; index < lineCount; ++index) {
         lines[index] = pageBuffers[index];
      }

      String[] texts = new String[segment];

      for(int index = 0; index < segment; ++index) {
         texts[index] = segments[index].toString();
      }

      pageBuffers = null;
      if(target == 0) {
         pageTexts = null;
         pageSpans = null;
         pageTexts = texts;
         pageSpans = lines;
         pageIndex = 0;
      } else if(target == 1) {
         blockTexts = null;
         blockSpans = null;
         blockTexts = texts;
         blockSpans = lines;
         textPage = 0;
      }

   }

   /**
    * Clears the full 640×360 screen to color.
    */
   public static void beginFrame(Graphics gfx, int color) {
      gfx.setColor(color);
      gfx.fillRect(0, 0, 640, 360);
   }

   /**
    * Types 4 and 5 draw their whole image centred under x (anchor 17, TOP|HCENTER) and ignore
    * value. Other types draw the digits of |value| from the strip: align 0 starts at x, 1 ends at
    * x, 2 leaves one cell for glyph 11 before the digits, and any other align starts at x + 15 for
    * type 0. For value 42, align 1, 7 px cells and x 100, the digits fall at 86 and 93. Type 0
    * then adds caps from image 6 on each side.
    */
   private static void drawNumberInto(Graphics gfx, int value, int x, int y, int align, int type) {
      if(type == 4 || type == 5) {
         gfx.drawImage(numberImages[type], x, y, 17);
      } else {
         savedClip[0] = gfx.getClipX();
         savedClip[1] = gfx.getClipY();
         savedClip[2] = gfx.getClipWidth();
         savedClip[3] = gfx.getClipHeight();
         digitWidth = digitWidths[type];
         digitHeight = digitHeights[type];
         numberType = type;
         int length = (numberText = String.valueOf(Math.abs(value))).length();
         int startX;
         if(type == 0) {
            startX = x + 15;
         } else {
            startX = x;
         }

         switch(align) {
         case 0:
            startX = x;
            break;
         case 1:
            startX = x - digitWidth * length;
            break;
         case 2:
            startX += digitWidth;
            break;
         default:
            break;
         }

         // clipRect narrows the saved clip to one cell; setting the saved clip back each time
         // keeps the next cell from being clipped by this one.
         for(int index = 0; index < length; index = (byte)(index + 1)) {
            int digitX = digitWidth * index + startX;
            gfx.clipRect(digitX, y, digitWidth, digitHeight);
            gfx.drawImage(numberImages[numberType], digitX - (numberText.charAt(index) - 48) * digitWidth, y, 0);
            gfx.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
         }

         // The left cap shows the first 15 px of image 6. The right cap is drawn at x + length ×
         // digitWidth and clipped to start 22 px into the image, 7 px after the last digit.
         if(type == 0) {
            gfx.setClip(x, y, 15, digitHeight);
            gfx.drawImage(numberImages[6], x, y, 20);
            gfx.setClip(x + 15 + digitWidth * length + 7, y, 16, digitHeight);
            gfx.drawImage(numberImages[6], length * digitWidth + (x + 15) + 7 - 15 - 7, y, 20);
            gfx.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
         }

         // Glyph 11 is drawn whenever align is 2, whatever the sign of value.
         if(align == 2) {
            int signX = startX - digitWidth;
            gfx.setClip(signX, y, digitWidth, digitHeight);
            gfx.drawImage(numberImages[numberType], signX - digitWidth * 11, y, 0);
         }

         gfx.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
      }
   }

   /**
    * Keeps the current colour, records it in backColor and draws 2 px higher.
    */
   public static void drawString(Graphics gfx, String text, int x, int y, int anchor) {
      backColor = gfx.getColor();
      gfx.setColor(backColor);
      gfx.drawString(text, x, y - 2, anchor);
   }

   /**
    * Draws 2 px lower than y in the given colour; drawSmallString draws 4 px higher instead.
    */
   public static void drawColoredString(Graphics gfx, String text, int x, int y, int anchor, int color) {
      gfx.setColor(color);
      gfx.drawString(text, x, y + 2, anchor);
   }

   /**
    * parts[frame] holds groups of 4: piece index, x offset, y offset and transform index. frames
    * holds 5 shorts per piece: image index, source x, source y, width and height. Dir 0 draws as
    * stored; dir 1 mirrors the x offsets, anchors TOP|RIGHT and swaps each transform between its
    * plain and mirrored form.
    */
   public static void drawSpanSet(Graphics gfx, Image[] images, short[] frames, short[][] parts, int frame, int x, int y, int dir) {
      for(int part = 0; part < parts[frame].length; part += 4) {
         drawRegion(images[frames[parts[frame][part] * 5]], frames[parts[frame][part] * 5 + 1], frames[parts[frame][part] * 5 + 2], frames[parts[frame][part] * 5 + 3], frames[parts[frame][part] * 5 + 4], parts[frame][part + 1] * frameDirs[dir] + x, y + parts[frame][part + 2], frameSpacing[dir], frameSteps[dir][parts[frame][part + 3]], gfx);
      }

   }

   /**
    * Maps transform 0-7 to MIDP Sprite transform values before the platform drawRegion.
    */
   public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform, Graphics gfx) {
      gfx.drawRegion(image, srcX, srcY, width, height, flipModes[transform], x, y, anchor);
   }

   /**
    * A 44 px black square under a 43 px fill leaves a 1 px shadow on the right and bottom;
    * selection adds two outline rings.
    */
   public static void drawPanel(boolean selected, int y) {
      graphics.setColor(0);
      graphics.fillRoundRect(209, y + 6, 44, 44, 4, 4);
      graphics.setColor(5055750);
      graphics.fillRoundRect(209, y + 6, 43, 43, 4, 4);
      if(selected) {
         graphics.setColor(65490);
         graphics.drawRoundRect(209, y + 6, 43, 43, 4, 4);
         graphics.setColor(180896);
         graphics.drawRoundRect(210, y + 6 + 1, 43 - 2, 43 - 2, 4, 4);
      }

   }

   /**
    * Box fixed at x 203, 234 px wide and 14 px below y: a black backing 4 px taller than height, a
    * 1 px top line, then the fill.
    */
   public static void drawBox(boolean selected, int y, int height) {
      graphics.setColor(0);
      graphics.fillRect(203, y + 14, 234, height + 4);
      graphics.setColor(9861993);
      graphics.fillRect(203 + 1, y + 14 + 1, 234 - 2, 1);
      graphics.setColor(15774558);
      graphics.fillRect(203 + 1, y + 14 + 2, 234 - 2, height);
      if(selected) {
         graphics.setColor(65490);
         graphics.drawRect(203, y + 14, 234, height + 3);
         graphics.setColor(180896);
         graphics.drawRect(203 + 1, y + 14 + 1, 234 - 2, height + 2);
         graphics.setColor(96355);
         graphics.drawRect(203 + 1, y + 14 + 2, 234 - 2, height);
      }

   }

   /**
    * Width and height drop by 1 so the inner outlines stay inside the filled rectangle.
    */
   public static void drawFrameBox(boolean highlighted, int x, int y, int width, int height) {
      graphics.setColor(16768391);
      graphics.fillRoundRect(x, y, width, height, 10, 10);
      width -= 1;
      height -= 1;
      graphics.setColor(8474692);
      graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
      graphics.setColor(13271579);
      graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
      if(highlighted) {
         // pulsing highlight colour driven by the tick counter
         int fade = Math.abs(tick % 10 - 5) * 8 * 255 / 100;
         // tick % 10 runs the fade up through 5 steps and back down, repeating every 10 ticks. At
         // tick 7 the fade is 40, giving red 204, green 187 and blue 13.
         int red = (255 - fade) * 243 / 255;
         int green = (255 - fade) * 222 / 255;
         int color = (255 - fade) * 16 / 255 + ((red << 16) + (green << 8));
         graphics.setColor(color);
         graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 10, 10);
         graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
      }

   }

   /**
    * Compares one randomBelow(100) draw with chance, so 0 is never true and 100 or more is always
    * true.
    */
   public static boolean rollPercent(int chance) {
      return randomBelow(100) < chance;
   }

   // op: 0 open, 1 read, 2 write, 3 delete store, 4 close
   public static byte[] record(int recordId, byte[] data, int op) {
      // Any exception is printed and null is returned. Op 1 returns getRecord(recordId); every
      // other op returns null.
      byte[] result = null;

      try {
         if(op == 4) {
            if(saveStore != null) {
               saveStore.closeRecordStore();
               saveStore = null;
            }
         } else if(op == 3) {
            if(saveStore != null) {
               saveStore.closeRecordStore();
               saveStore = null;
            }

            // Op 3 closes the store first, then deletes it through the activity's database call.
            CwaActivity.getInstance().deleteDatabase("sword3");
         } else {
            if(saveStore == null) {
               saveStore = RecordStore.openRecordStore("sword3");
            }

            // An empty store is filled at once with 90 records whose first byte is -1; the eighth
            // record added is 320 bytes long and the rest are 160, so later reads by id find a
            // record.
            if(saveStore.getNumRecords() == 0) {
               byte[] emptyRecord = new byte[160];
               emptyRecord[0] = -1;
               byte[] largeRecord = new byte[320];
               largeRecord[0] = -1;

               for(int index = 0; index < 90; ++index) {
                  if(index == 7) {
                     saveStore.addRecord(largeRecord, largeRecord.length);
                  } else {
                     saveStore.addRecord(emptyRecord, emptyRecord.length);
                  }
               }
            }

            if(op != 0) {
               if(op == 1) {
                  result = saveStore.getRecord(recordId);
               } else if(op == 2) {
                  saveStore.setRecord(recordId, data, data.length);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   // entries after the first byte are prefixed by a two-byte big-endian length
   public static byte[] section(byte[] data, int index) {
      // Offset starts after the leading byte. For data {h, 0, 3, a, b, c, 0, 2, d, e} and index 1,
      // the loop lands on 6 and the result is {d, e}.
      int offset = 1;

      for(int entry = 0; entry < index; ++entry) {
         int next = offset + 1;
         offset = ((data[offset] & 255) << 8 | data[next] & 255) + (next + 1);
      }

      byte[] record = new byte[(data[offset] & 255) << 8 | data[offset + 1] & 255];
      System.arraycopy(data, offset + 2, record, 0, record.length);
      return record;
   }

   /**
    * Packs each int big-endian through putInt, leaving readPos at 4 × length.
    */
   public static byte[] intsToBytes(int[] values) {
      readPos = 0;
      int length = values.length;
      byte[] bytes = new byte[length * 4];

      for(int index = 0; index < values.length; ++index) {
         putInt(bytes, values[index]);
      }

      return bytes;
   }

   /**
    * Big-endian pairs, high byte first, written from readPos 0.
    */
   public static byte[] shortsToBytes(short[] values) {
      readPos = 0;
      int length = values.length;
      byte[] bytes = new byte[length << 1];

      for(int index = 0; index < length; ++index) {
         bytes[readPos++] = (byte)(values[index] >> 8 & 255);
         bytes[readPos++] = (byte)(values[index] >> 0 & 255);
      }

      return bytes;
   }

   /**
    * Continues from readPos. Counts are stored as a signed byte plus 100, so -100 means an empty
    * table and 27 means 127, and each short is stored low byte first.
    */
   public static short[][] readShortTable(byte[] data) {
      short[][] table = new short[data[readPos++] + 100][];

      for(int row = 0; row < table.length; ++row) {
         table[row] = new short[data[readPos++] + 100];

         for(int column = 0; column < table[row].length; ++column) {
            table[row][column] = (short)(data[readPos++] & 255 | (data[readPos++] & 255) << 8);
         }
      }

      return table;
   }

   /**
    * Each byte is sign-extended into its short.
    */
   private static short[][] toShortTable(byte[][] data) {
      short[][] table = new short[data.length][];

      for(int row = 0; row < data.length; ++row) {
         table[row] = new short[data[row].length];

         for(int column = 0; column < data[row].length; ++column) {
            table[row][column] = data[row][column];
         }
      }

      return table;
   }

   // avoids returning the same value twice in a row
   public static int randomBelow(int bound) {
      // Masking the sign bit keeps the value in 0 to bound - 1; bound 0 throws
      // ArithmeticException. On a repeat the value is doubled modulo bound, so with bound 10 a
      // repeated 3 becomes 6.
      int value = (random.nextInt() & Integer.MAX_VALUE) % bound;
      if(value == lastRandom) {
         lastRandom = (value << 1) % bound;
         value = lastRandom;
      } else {
         lastRandom = value;
      }

      return value;
   }

   /**
    * Returns null when the image cannot be created.
    */
   public static Image loadImage(String path) {
      Image image;
      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
         image = null;
      }

      return image;
   }

   /**
    * Loads /data/ui/num0.png to num6.png, one per digitWidths entry.
    */
   public static void loadNumberImages() {
      numberImages = null;
      numberImages = new Image[digitWidths.length];

      for(int index = 0; index < numberImages.length; ++index) {
         numberImages[index] = loadImage("/data/ui/num" + index + ".png");
      }

   }

   /**
    * Needs blockSpans from setInfoText with target 1. Lines before textPage are drawn in full. Line
    * textPage follows a graphics.e call of width scrollShift + x, which grows by half a cjkWidth
    * per call; past 640 the next line starts. Colour code 0 gives text 16777215 here but 0 in
    * drawTextBlock and drawBlocks.
    */
   public static void drawLines(int x, int y) {
      for(int line = 0; line <= textPage && line < blockSpans.length; ++line) {
         // Only the line being revealed is clipped; lines before it draw in full.
         if(line == textPage) {
            graphics.setClip(0, 0, scrollShift + x, 360);
         }

         for(int part = 0; part < blockSpans[line].length; part += 2) {
            if(blockSpans[line][part] == -1) {
               if(blockSpans[line][part + 1] == 0) {
                  drawColor = 16777215;
                  backColor = 13767497;
               } else {
                  drawColor = backColor = palette[blockSpans[line][part + 1]];
               }
            } else {
               drawColoredString(graphics, blockTexts[blockSpans[line][part]], blockSpans[line][part + 1] + x, y, 20, drawColor);
            }
         }

         resetClip();
         y += 18;
      }

      // After the last line, the prompt is drawn bottom-centred (anchor 33, BOTTOM|HCENTER) at y
      // 348 and the reveal stops.
      if(textPage >= blockSpans.length) {
         graphics.setColor(palette[0]);
         drawString(graphics, "点击屏幕继续", 320, 348, 33);
      } else if((scrollShift += charWidth / 2) > 640) {
         scrollShift = 0;
         ++textPage;
      }

   }

   /**
    * Needs pageSpans from setInfoText with target 0. Draws up to count lines from pageIndex, 16 px
    * apart; colour code 0 selects black text.
    */
   public static void drawTextBlock(int x, int y, int count) {
      int length = pageSpans.length;

      for(int line = pageIndex; line < pageIndex + count && line < length; ++line) {
         for(int part = 0; part < pageSpans[line].length; part += 2) {
            if(pageSpans[line][part] == -1) {
               if(pageSpans[line][part + 1] == 0) {
                  drawColor = 0;
                  backColor = 13767497;
               } else {
                  drawColor = backColor = palette[pageSpans[line][part + 1]];
               }
            } else {
               drawColoredString(graphics, pageTexts[pageSpans[line][part]], pageSpans[line][part + 1] + x, y, 20, drawColor);
            }
         }

         y += 16;
      }

   }

   /**
    * Types 0 and 1 always show as negative. The search runs down from the last slot and takes the
    * first free one; if all 20 are in use, the number is dropped. The slot starts with align 2, so
    * the sign glyph is drawn, and with animTimings row 0.
    */
   static void addAnim(int value, int x, int y, int type) {
      if(type == 0 || type == 1) {
         value = -Math.abs(value);
      }

      for(int slot = animState.length - 1; slot >= 0; --slot) {
         if(animState[slot][7] == 0) {
            animState[slot][7] = 1;
            animState[slot][0] = value;
            animState[slot][1] = 0;
            animState[slot][2] = x;
            animState[slot][4] = 2;
            animState[slot][3] = y;
            animState[slot][5] = type;
            animState[slot][6] = 0;
            break;
         }
      }

   }

   public static void drawSmallString(Graphics gfx, String text, int x, int y, int anchor, int color) {
      gfx.setColor(color);
      gfx.drawString(text, x, y - 4, anchor);
   }

   /**
    * Big-endian write at readPos, which moves on by 4.
    */
   public static void putInt(byte[] bytes, int value) {
      bytes[readPos++] = (byte)(value >> 24 & 255);
      bytes[readPos++] = (byte)(value >> 16 & 255);
      bytes[readPos++] = (byte)(value >> 8 & 255);
      bytes[readPos++] = (byte)(value >> 0 & 255);
   }

   /**
    * Layout: one header byte, then entries each led by a 2-byte big-endian length. The first index
    * entries are skipped and the next one is returned; on any failure the exception is printed and
    * null is returned.
    */
   public static byte[] readResource(String name, int index) {
      byte[] data = null;

      try {
         DataInputStream stream = new DataInputStream(ResourceLoader.openStream("/" + name));
         stream.readByte();

         for(int entry = 0; entry < index; entry = (byte)(entry + 1)) {
            stream.skip(stream.readShort());
         }

         data = new byte[stream.readShort()];
         stream.read(data);
         stream.close();
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         return data;
      }
   }

   /**
    * Big-endian pairs read from readPos 0; an odd last byte is left out.
    */
   public static short[] bytesToShorts(byte[] bytes) {
      readPos = 0;
      int length = bytes.length >> 1;
      short[] values = new short[length];

      for(int index = 0; index < length; ++index) {
         values[index] = (short)((bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255);
      }

      return values;
   }

   /**
    * Each call ages, draws and moves every slot in use. For ages 1 to 7 the number rises 6, 5, … 0
    * px, 21 px in all; even slots drift right 1 px per call and odd slots drift left. A slot is
    * freed once its age reaches its animTimings lifetime of 20 calls, after that call's draw.
    */
   public static final void updateAnims() {
      activeCount = 0;

      for(int slot = animState.length - 1; slot >= 0; --slot) {
         if(animState[slot][7] == 1) {
            ++animState[slot][1];
            drawNumberInto(graphics, animState[slot][0], animState[slot][2], animState[slot][3], animState[slot][4], animState[slot][5]);
            if(animState[slot][1] <= 7) {
               animState[slot][3] -= 7 - animState[slot][1];
            }

            if(slot % 2 == 0) {
               ++animState[slot][2];
            } else {
               --animState[slot][2];
            }

            ++activeCount;
            if(animState[slot][1] >= animTimings[animState[slot][6]][2]) {
               animState[slot][7] = 0;
               animFrames[slot] = null;
            }
         }
      }

   }

   /**
    * mode 2 makes delayFrame run steps + 1 times, counting from steps down to 0.
    */
   public static void setMode(int steps) {
      mode = 2;
      stepCounter = (byte)steps;
   }

   /**
    * Moves cursorY without wrapping, inside a window of visible rows starting at scrollTop. With
    * 10 items, 4 visible, scrollTop 0 and cursorY 3, down gives scrollTop 1 and cursorY 4. Only
    * the up and down keys act.
    */
   public static void navigateList(int total, int visible) {
      if(keyState == GameScreen.KEY_UP) {
         if(scrollTop > 0) {
            if(cursorY > scrollTop) {
               --cursorY;
            } else {
               --scrollTop;
               --cursorY;
            }
         } else if(cursorY > 0) {
            --cursorY;
         }
      } else if(keyState == GameScreen.KEY_DOWN) {
         if(scrollTop + visible < total) {
            if(cursorY < scrollTop + visible - 1) {
               ++cursorY;
            } else {
               ++scrollTop;
               ++cursorY;
            }
         } else if(cursorY < total - 1) {
            ++cursorY;
         }

         // If the cursor ever passes total, it goes to the last item and the window moves to the
         // end.
         if(cursorY >= total) {
            cursorY = (byte)(total - 1);
            scrollTop = (byte)(total - visible);
         }
      }

   }

   /**
    * Needs blockSpans from setInfoText with target 1. Draws up to count lines from textPage, 16 px
    * apart and 4 px higher than y; colour code 0 selects black text.
    */
   public static void drawBlocks(int x, int y, int count) {
      for(int line = textPage; line < textPage + count && line < blockSpans.length; ++line) {
         for(int part = 0; part < blockSpans[line].length; part += 2) {
            if(blockSpans[line][part] == -1) {
               if(blockSpans[line][part + 1] == 0) {
                  drawColor = 0;
                  backColor = 13767497;
               } else {
                  drawColor = backColor = palette[blockSpans[line][part + 1]];
               }
            } else {
               drawColoredString(graphics, blockTexts[blockSpans[line][part]], blockSpans[line][part + 1] + x, y - 4, 20, drawColor);
            }
         }

         y += 16;
      }

   }

   /**
    * Does nothing until setInfoText has filled the page set. With more than maxLines lines, it waits
    * 10 calls and then moves up 1 px per call. It restarts once scrollPos falls below 5 - 16 ×
    * lines, for example below -475 for 30 lines.
    */
   public static void drawInfoText(int height, int x, int y, int maxLines) {
      if(pageIndex != -1) {
         // Clips to a full-width band starting 2 px above y, height pixels tall.
         graphics.setClip(0, y - 2, 640, height);
         if(pageSpans.length <= maxLines) {
            drawTextBlock(x, y, 24);
         } else {
            if(scrollDelay > 0) {
               --scrollDelay;
            } else {
               --refreshText;
            }

            if(refreshText < -pageSpans.length * 16 + 5) {
               refreshText = 0;
               scrollDelay = 10;
            }

            // Scrolling text is drawn 5 px lower than static text, plus the scroll offset.
            drawTextBlock(x, y + 5 + refreshText, 24);
         }

         resetClip();
      }
   }

   /**
    * Splits text by character count, not pixel width, into ceil(length / charsPerLine) lines, so
    * computeLayout must have set charsPerLine; 0 would divide by zero. With 39 per line, 80
    * characters make 3 lines in a box 58 px tall. The box is at least two lines tall, and a single
    * line is centred with 6 px more top space.
    */
   public static void drawConfirm(String text, int y) {
      y += 315;
      int length = text.length();
      int lines;
      if(length % charsPerLine == 0) {
         lines = length / charsPerLine;
      } else {
         lines = length / charsPerLine + 1;
      }

      drawFrameBox(false, 2, y, 636, Math.max(2, lines) * 16 + 10);
      graphics.setColor(16777157);
      y += 4;
      if(lines == 1) {
         y += 6;
      }

      if(lines == 1) {
         drawColoredString(graphics, text, 320, y, 17, 0);
      } else {
         for(int line = 0; line < lines; ++line) {
            drawColoredString(graphics, text.substring(charsPerLine * line, Math.min(length, charsPerLine * (line + 1))), 8, y + line * 16, 20, 0);
         }
      }

   }

   /**
    * Four black copies offset by 1 px around the position give an outline, then the coloured copy
    * goes on top, all 2 px lower than y.
    */
   public static void drawShadowString(Graphics gfx, String text, int x, int y, int anchor, int color) {
      gfx.setColor(0);
      gfx.drawString(text, x + 1, y + 2, anchor);
      gfx.drawString(text, x - 1, y + 2, anchor);
      gfx.drawString(text, x, y + 2 + 1, anchor);
      gfx.drawString(text, x, y + 2 - 1, anchor);
      gfx.setColor(color);
      gfx.drawString(text, x, y + 2, anchor);
   }

   /**
    * Big-endian ints read from readPos 0; up to 3 trailing bytes are left out.
    */
   public static int[] bytesToInts(byte[] bytes) {
      readPos = 0;
      int length = bytes.length / 4;
      int[] values = new int[length];

      for(int index = 0; index < length; ++index) {
         values[index] = readInt(bytes);
      }

      return values;
   }

   public static void putByte(byte[] bytes, int value) {
      bytes[readPos++] = (byte)value;
   }

   /**
    * Reads /data/doc/name, skips a 2-byte header and decodes the rest as little-endian UTF-16. An
    * IOException leaves the text empty and gives an empty array; other exceptions while splitting
    * give null.
    */
   public static String[] loadTextLines(String name) {
      int index = 0;
      String path = "/data/doc/" + name;
      String text = "";

      try {
         InputStream stream = ResourceLoader.openStream(path);
         byte[] bytes = new byte[stream.available()];
         stream.skip(2L);
         stream.read(bytes);
         stream.close();
         StringBuffer buffer = new StringBuffer("");
         int pos = 0;

         // two bytes per character, low byte first
         while(pos < bytes.length) {
            int low = bytes[pos++];
            if(low < 0) {
               low += 256;
            }

            int high = bytes[pos++];
            if(high < 0) {
               high += 256;
            }

            buffer.append((char)((high << 8) + low));
         }

         text = buffer.toString();
      } catch (IOException e) {
         e.printStackTrace();
      }

      Vector lines = new Vector();
      String[] result;

      try {
         int end = 0;
         int start = 0;

         // Each line ends at a newline and leaves out the character just before it, such as the CR
         // of a CR LF pair.
         for(int pos = 0; pos < text.length(); ++pos) {
            if(text.charAt(pos) == '\n' || pos == text.length()) {
               lines.addElement(text.substring(start, end - 1));
               start = end + 1;
            }

            ++end;
         }

         result = new String[lines.size()];

         for(; index < lines.size(); ++index) {
            result[index] = (String)lines.elementAt(index);
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         result = null;
         return result;
      }
   }

   /**
    * flags bit 16 enables left and right, which wrap across columns and put cursorY back to 0; bit
    * 1 enables up and down, which wrap across rows. Returns 0 when a key was handled, else -1.
    */
   public static byte navigate(int columns, int rows, int flags) {
      byte result;
      if(keyState == GameScreen.KEY_RIGHT && (flags & 16) > 0) {
         if(cursorX < columns - 1) {
            ++cursorX;
            cursorY = 0;
         } else {
            cursorX = 0;
            cursorY = 0;
         }

         result = 0;
      } else if(keyState == GameScreen.KEY_LEFT && (flags & 16) > 0) {
         if(cursorX > 0) {
            --cursorX;
            cursorY = 0;
         } else {
            cursorX = (byte)(columns - 1);
            cursorY = 0;
         }

         result = 0;
      } else if(keyState == GameScreen.KEY_UP && (flags & 1) > 0) {
         if(cursorY > 0) {
            --cursorY;
         } else {
            cursorY = (byte)(rows - 1);
         }

         result = 0;
      } else if(keyState == GameScreen.KEY_DOWN && (flags & 1) > 0) {
         if(cursorY < rows - 1) {
            ++cursorY;
         } else {
            cursorY = 0;
         }

         result = 0;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Integer division truncates: 55 and 30 give 16.
    */
   static final int percentOf(int value, int percent) {
      return value * percent / 100;
   }

   /**
    * Frees every slot without clearing its other columns.
    */
   public static void clearAnims() {
      for(int slot = animState.length - 1; slot >= 0; --slot) {
         animState[slot][7] = 0;
      }

   }

   /**
    * For ids from 80, whose paths are in resourcePaths at id - 80. Reads four tables from the .a
    * file and one image per frame number, filling GameData only once; a later call with the same
    * id returns at once.
    */
   public static void loadUiAnimation(int id) {
      if(GameData.spriteCache[id] == null) {
         byte[] data = ByteDataReader.getInstance().loadResource(GameData.resourcePaths[id - 80] + ".a", -1);
         // Both cursors are reset so the tables are read from the start of the new data.
         readPos = 0;
         ByteDataReader.offset = 0;
         GameData.frameCache[id] = ByteDataReader.getInstance().readBytes(data, 2);
         GameData.trackCache[id] = ByteDataReader.getInstance().readShortArray(data, 2);
         GameData.animCache[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
         GameData.animData[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
         GameData.spriteCache[id] = new Image[GameData.frameCache[id].length];

         for(int frame = 0; frame < GameData.frameCache[id].length; ++frame) {
            GameData.spriteCache[id][frame] = loadImage(GameData.resourcePaths[id - 80] + GameData.frameCache[id][frame] + ".png");
         }
      }

   }

   /**
    * A black shape 2 px larger gives a shadow right and below, then two fills inset by 1 px give
    * the border.
    */
   public static void drawFrame(int x, int y, int width, int height) {
      graphics.setColor(0);
      graphics.fillRoundRect(x, y, width + 2, height + 2, 10, 10);
      graphics.setColor(9861993);
      graphics.fillRoundRect(x, y, width, height, 10, 10);
      graphics.setColor(16768391);
      graphics.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
   }

   /**
    * Reads a 2-byte big-endian length and then that many bytes; returns null on failure.
    */
   public static byte[] readFile(String path) {
      byte[] data = null;

      try {
         DataInputStream stream = new DataInputStream(ResourceLoader.openStream(path));
         data = new byte[stream.readShort()];
         stream.read(data);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return data;
   }

   // op: 0 reset fields, 1 read, 2 write, 4 no-op
   public static byte[] accessSmsStore(byte[] data, int op) {
      byte[] result = null;

      if(op != 4) {
         try {
            // The store is opened on each call and given one 26-byte blank record when empty. Ops
            // other than 0, 1, 2 and 4 only open and set it up; failures are printed and give
            // null.
            RecordStore store = RecordStore.openRecordStore("sword3Sms");
            if(store.getNumRecords() == 0) {
               byte[] blank = new byte[26];
               store.addRecord(blank, blank.length);
            }

            if(op == 0) {
               byte[] record = store.getRecord(1);
               record[12] = 0;
               record[14] = 0;
               store.setRecord(1, record, record.length);
            } else if(op == 1) {
               result = store.getRecord(1);
            } else if(op == 2) {
               store.setRecord(1, data, data.length);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return result;
   }

   /**
    * Greedy wrap by pixel width: characters join a line while the measured probe fits, and a
    * character that does not fit ends the line and is tried again on the next. At most 50 lines
    * fit, and empty text gives an empty array.
    */
   public static StringBuffer[] splitText(String text, int width) {
      StringBuffer[] lines = new StringBuffer[50];
      StringBuffer probe = new StringBuffer();
      StringBuffer line = new StringBuffer();
      StringBuffer rest = new StringBuffer(text);
      int length = text.length();
      int lineIndex = -1;
      boolean lineDone = false;

      for(int pos = 0; pos < length; ++pos) {
         probe.append(rest.charAt(0));
         String probeText = probe.toString();
         if(font.stringWidth(probeText) <= width) {
            line.append(rest.charAt(0));
            rest.deleteCharAt(0);
         } else {
            // Undoing the loop step repeats this character against the new empty probe.
            --pos;
            probe = new StringBuffer();
            ++lineIndex;
            lineDone = true;
         }

         if(pos == length - 1 && !lineDone) {
            ++lineIndex;
            lineDone = true;
         }

         if(lineDone) {
            lines[lineIndex] = line;
            line = new StringBuffer();
            lineDone = false;
         }
      }

      StringBuffer[] result = new StringBuffer[lineIndex + 1];
      System.arraycopy(lines, 0, result, 0, lineIndex + 1);
      return result;
   }

   /**
    * Right and left walk the cells in row order and spill into the next or previous page at the
    * end of a page, wrapping between the last page and page 0. Up and down keep cursorX and spill
    * into the neighbouring page at the top or bottom row. For 3 pages of 5 × 3, right at column 4,
    * row 2 of page 2 goes to page 0, cell 0, 0. Returns 0 when a key was handled, else -1.
    */
   public static byte navigateGrid(int pages, int columns, int rows) {
      byte result;
      if(keyState == GameScreen.KEY_RIGHT) {
         if(cursorX < columns - 1) {
            ++cursorX;
         } else if(cursorY < rows - 1) {
            ++cursorY;
            cursorX = 0;
         } else if(cursorX == columns - 1 && cursorY == rows - 1) {
            if(page < pages - 1) {
               ++page;
               cursorX = 0;
               cursorY = 0;
            } else {
               page = 0;
               cursorX = 0;
               cursorY = 0;
            }
         }

         result = 0;
      } else if(keyState == GameScreen.KEY_LEFT) {
         if(cursorX > 0) {
            --cursorX;
         } else if(cursorY > 0) {
            --cursorY;
            cursorX = (byte)(columns - 1);
         } else if(cursorX == 0 && cursorY == 0) {
            if(page > 0) {
               --page;
               cursorX = (byte)(columns - 1);
               cursorY = (byte)(rows - 1);
            } else {
               page = (byte)(pages - 1);
               cursorX = (byte)(columns - 1);
               cursorY = (byte)(rows - 1);
            }
         }

         result = 0;
      } else if(keyState == GameScreen.KEY_UP) {
         if(cursorY > 0) {
            --cursorY;
         } else if(page > 0) {
            --page;
            cursorY = (byte)(rows - 1);
         } else {
            page = (byte)(pages - 1);
            cursorY = (byte)(rows - 1);
         }

         result = 0;
      } else if(keyState == GameScreen.KEY_DOWN) {
         if(cursorY < rows - 1) {
            ++cursorY;
         } else if(page < pages - 1) {
            ++page;
            cursorY = 0;
         } else {
            page = 0;
            cursorY = 0;
         }

         result = 0;
      } else {
         result = -1;
      }

      return result;
   }

   public static byte getByte(byte[] data) {
      return data[readPos++];
   }

   /**
    * Sets the clip to the whole screen, dropping any earlier clip.
    */
   public static void resetClip() {
      graphics.setClip(0, 0, 640, 360);
   }

   /**
    * Works like loadUiAnimation, but frame images come from iconCache keyed by frame number, so
    * sheets share them. Frame number 8 always reloads its image from /data/battle/67.png; other
    * numbers load once from /data/battle/magic/.
    */
   public static void ensureSheetMagic(int id) {
      if(GameData.spriteCache[id] == null) {
         byte[] data = ByteDataReader.getInstance().loadResource(GameData.resourcePaths[id - 80] + ".a", -1);
         readPos = 0;
         ByteDataReader.offset = 0;
         GameData.frameCache[id] = ByteDataReader.getInstance().readBytes(data, 2);
         GameData.trackCache[id] = ByteDataReader.getInstance().readShortArray(data, 2);
         GameData.animCache[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
         GameData.animData[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
         GameData.spriteCache[id] = new Image[GameData.frameCache[id].length];

         for(int frame = 0; frame < GameData.frameCache[id].length; ++frame) {
            if(GameData.frameCache[id][frame] == 8) {
               GameData.iconCache[GameData.frameCache[id][frame]] = loadImage("/data/battle/67.png");
            } else if(GameData.iconCache[GameData.frameCache[id][frame]] == null) {
               GameData.iconCache[GameData.frameCache[id][frame]] = loadImage("/data/battle/magic/" + GameData.frameCache[id][frame] + ".png");
            }

            GameData.spriteCache[id][frame] = GameData.iconCache[GameData.frameCache[id][frame]];
         }
      }

   }

   /**
    * Drops the shared effect images; ensureSheetMagic loads them again for a sheet it reloads.
    */
   public static void clearImages() {
      for(int n = 0; n < GameData.iconCache.length; ++n) {
         GameData.iconCache[n] = null;
      }
   }

   /**
    * Translate is cumulative, so adding the negative of the current offset puts the origin back at
    * 0, 0.
    */
   public static void scrollGraphicsBack() {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   }

   /**
    * Loads the battle sheet for id into the GameData caches once. Ids below 45 are paired: in rows
    * of 9 numbered 0, 2 and 4, an even id that is not a multiple of 9 uses id - 1 as its base, and
    * in rows 1 and 3 an odd one does; multiples of 9 are their own base. So 2 uses 1 and 11 uses
    * 10.
    */
   public static void loadSheetSlot(int id) {
      if(GameData.spriteCache[id] == null) {
         System.out.println("1111i = " + id);
         System.out.println("222222baki = " + id);
         if(id < 45) {
            // mirrored slots share the sheet of their neighbour
            int baseId;
            if(id % 9 != 0) {
               if(id / 9 % 2 == 0) {
                  if(id % 2 == 0) {
                     baseId = id - 1;
                  } else {
                     baseId = id;
                  }
               } else if(id % 2 == 1) {
                  baseId = id - 1;
               } else {
                  baseId = id;
               }
            } else {
               baseId = id;
            }

            System.out.println("3333333333baki = " + baseId);
            if(GameData.spriteCache[baseId] == null) {
               byte[] data = ByteDataReader.getInstance().loadResource(GameData.battlePath + baseId + ".a", -1);
               readPos = 0;
               ByteDataReader.offset = 0;
               GameData.frameCache[baseId] = ByteDataReader.getInstance().readBytes(data, 2);
               GameData.trackCache[baseId] = ByteDataReader.getInstance().readShortArray(data, 2);
               GameData.animCache[baseId] = ByteDataReader.getInstance().readShortArrays(data, 2);
               GameData.animData[baseId] = ByteDataReader.getInstance().readShortArrays(data, 2);
               GameData.spriteCache[baseId] = new Image[GameData.frameCache[baseId].length];

               for(int frame = 0; frame < GameData.frameCache[baseId].length; ++frame) {
                  GameData.spriteCache[baseId][frame] = loadImage(GameData.battlePath + GameData.frameCache[baseId][frame] + ".png");
               }
            }

            System.out.println("444444444baki = " + baseId);
            System.out.println("55555555555i = " + id);
            System.out.println("---------------------------------------------------");
            // A paired slot reads the base file again, copies animData rows 5 to 9 over rows 0 to
            // 4 and shares the base's image array, so the file needs at least 10 rows.
            if(baseId != id) {
               byte[] data = ByteDataReader.getInstance().loadResource(GameData.battlePath + baseId + ".a", -1);
               readPos = 0;
               ByteDataReader.offset = 0;
               GameData.frameCache[id] = ByteDataReader.getInstance().readBytes(data, 2);
               GameData.trackCache[id] = ByteDataReader.getInstance().readShortArray(data, 2);
               GameData.animCache[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
               GameData.animData[id] = ByteDataReader.getInstance().readShortArrays(data, 2);

               for(int part = 0; part < 5; ++part) {
                  GameData.animData[id][part] = GameData.animData[id][part + 5];
               }

               GameData.spriteCache[id] = GameData.spriteCache[baseId];
               return;
            }
         } else if(GameData.spriteCache[id] == null) {
            byte[] data = ByteDataReader.getInstance().loadResource(GameData.battlePath + id + ".a", -1);
            readPos = 0;
            ByteDataReader.offset = 0;
            GameData.frameCache[id] = ByteDataReader.getInstance().readBytes(data, 2);
            GameData.trackCache[id] = ByteDataReader.getInstance().readShortArray(data, 2);
            GameData.animCache[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
            GameData.animData[id] = ByteDataReader.getInstance().readShortArrays(data, 2);
            GameData.spriteCache[id] = new Image[GameData.frameCache[id].length];

            for(int frame = 0; frame < GameData.frameCache[id].length; ++frame) {
               // reuse an image already loaded for another sheet
               boolean shared = false;

               // The break only leaves the inner loop, so a later matching sheet replaces an
               // earlier match.
               for(int other = 0; other < GameData.frameCache.length; ++other) {
                  if(GameData.frameCache != null && GameData.frameCache[other] != null) {
                     for(int part = 0; part < GameData.frameCache[other].length; ++part) {
                        if(other != id && GameData.frameCache[other][part] == GameData.frameCache[id][frame] && GameData.spriteCache[other] != null && GameData.spriteCache[other][part] != null) {
                           GameData.spriteCache[id][frame] = GameData.spriteCache[other][part];
                           shared = true;
                           break;
                        }
                     }
                  }
               }

               if(!shared) {
                  GameData.spriteCache[id][frame] = loadImage(GameData.battlePath + GameData.frameCache[id][frame] + ".png");
               }
            }
         }
      }

   }

   /**
    * cursorY is a linear index, and page scrollTop starts at scrollTop × rows × columns. -1/-2
    * step by columns inside the page. -3/-4 step by 1 inside a run of gridColumns cells and cross to
    * the neighbouring page, wrapping, at a run's end. For example, with gridColumns 5, 15 cells per
    * page and 2 pages, -3 at cursorY 5 goes to 24. Any key other than -128 sets refreshText to 1.
    */
   public static void navigatePaged(int pageCount, int rows, int columns) {
      if(keyState != -128) {
         refreshText = 1;
      }

      int pageSize = rows * columns;
      if(keyState == GameScreen.KEY_UP) {
         // Up and down move by columns and stop at the page edge.
         if(cursorY - columns >= pageSize * scrollTop) {
            cursorY = (byte)(cursorY - columns);
         }

         System.out.println(scrollTop);
         System.out.println(cursorX);
         System.out.println(cursorY);
      } else if(keyState == GameScreen.KEY_DOWN) {
         if(cursorY + columns < pageSize * (scrollTop + 1)) {
            cursorY = (byte)(cursorY + columns);
         }

         System.out.println(scrollTop);
         System.out.println(cursorX);
         System.out.println(cursorY);
      } else if(keyState == GameScreen.KEY_LEFT) {
         if(cursorY % gridColumns != 0) {
            --cursorY;
         } else {
            savedCursorYTemp = cursorY;
            savedPageOffset = scrollTop;
            moveDir = 1;
            moveFlag = 1;
            // At the left edge of a run, the cursor moves to the end of the same run on the
            // previous page, wrapping to the last page. With 15-cell pages and 2 pages, left at
            // cursorY 0 on page 0 gives page 1, cursorY 19.
            if(scrollTop > 0) {
               --scrollTop;
               cursorY = (byte)(cursorY - pageSize);
               cursorY = (byte)(cursorY + (gridColumns - 1));
            } else {
               scrollTop = (byte)(pageCount - 1);
               cursorY = (byte)(cursorY + pageSize * (pageCount - 1));
               cursorY = (byte)(cursorY + (gridColumns - 1));
            }
         }

         System.out.println(scrollTop);
         System.out.println(cursorX);
         System.out.println(cursorY);
      } else if(keyState == GameScreen.KEY_RIGHT) {
         if((cursorY + 1) % gridColumns != 0) {
            ++cursorY;
         } else {
            if(scrollTop < pageCount - 1) {
               ++scrollTop;
               cursorY = (byte)(cursorY + pageSize);
               cursorY = (byte)(cursorY - (gridColumns - 1));
            } else {
               scrollTop = 0;
               cursorY = (byte)(cursorY - pageSize * (pageCount - 1));
               cursorY = (byte)(cursorY - (gridColumns - 1));
            }

            moveFlag = 1;
            moveDir = -1;
         }

         System.out.println(scrollTop);
         System.out.println(cursorX);
         System.out.println(cursorY);
      }

   }

   /**
    * Decodes bytes after a 2-byte header as little-endian UTF-16 and splits at newlines, keeping
    * every character before each newline. Returns null on any exception.
    */
   public static String[] splitLines(byte[] bytes) {
      String[] result;
      try {
         int index = 0;
         StringBuffer buffer = new StringBuffer("");
         int pos = 2;

         // two bytes per character, low byte first, after a two-byte header
         while(pos < bytes.length) {
            int low = bytes[pos++];
            if(low < 0) {
               low += 256;
            }

            int high = bytes[pos++];
            if(high < 0) {
               high += 256;
            }

            buffer.append((char)((high << 8) + low));
         }

         String text = buffer.toString();
         Vector lines = new Vector();
         int start = 0;
         int end = 0;

         for(int charPos = 0; charPos < text.length(); ++charPos) {
            if(text.charAt(charPos) == '\n' || charPos == text.length()) {
               lines.addElement(text.substring(start, end));
               start = end + 1;
            }

            ++end;
         }

         result = new String[lines.size()];

         for(; index < lines.size(); ++index) {
            result[index] = (String)lines.elementAt(index);
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         result = null;
      }

      return result;
   }

   /**
    * thresholds is cumulative and ascending: {50, 80, 100} gives 0 for rolls 0-49, 1 for 50-79 and
    * 2 for 80-99. A roll at or above every threshold gives 0.
    */
   public static int pickWeighted(byte[] thresholds) {
      int roll = randomBelow(100);

      for(int index = 0; index < thresholds.length; ++index) {
         if(roll < thresholds[index]) {
            return index;
         }
      }

      return 0;
   }

   /**
    * Pulls current to within step of target and leaves it alone if already that close. With target
    * 100 and step 20, current 130 gives 120, and 110 stays 110.
    */
   public static int clampStep(int target, int current, int step) {
      if(current > target) {
         if(current - target >= step) {
            current = target + step;
         }
      } else if(current < target && target - current >= step) {
         current = target - step;
      }

      return current;
   }

   /**
    * In mode 3, each call counts down, sends Integer.MIN_VALUE to keyListener and fills the screen
    * in the current colour.
    */
   public static void drawCountdown() {
      if(stepCounter >= 0 && mode == 3) {
         --stepCounter;
         keyListener.handleKey(Integer.MIN_VALUE);
         graphics.fillRect(0, 0, 640, 360);
      }

   }

   /**
    * Loads an NPC sheet from its own folder under npcPath, once per id. Negative bytes of
    * trackTable go through bytesToShortsSigned, and the last two tables are read as byte arrays
    * widened with sign.
    */
   public static void loadAnimation(int id) {
      if(GameData.imageCache[id] == null) {
         byte[] data = ByteDataReader.getInstance().loadResource(GameData.npcPath + id + "/" + id + ".a", -1);
         ByteDataReader.offset = 0;
         GameData.frameByteCache[id] = ByteDataReader.getInstance().readBytes(data, 2);
         GameData.trackTable[id] = bytesToShortsSigned(ByteDataReader.getInstance().readBytes(data, 2));
         GameData.animTable[id] = toShortTable(ByteDataReader.getInstance().readByteArrays(data, 2));
         GameData.sequences[id] = toShortTable(ByteDataReader.getInstance().readByteArrays(data, 2));
         GameData.imageCache[id] = new Image[GameData.frameByteCache[id].length];

         for(int frame = 0; frame < GameData.frameByteCache[id].length; ++frame) {
            // frame 127 is shared across all folders
            if(GameData.frameByteCache[id][frame] == 127) {
               GameData.imageCache[id][frame] = loadImage(GameData.npcPath + GameData.frameByteCache[id][frame] + ".png");
            } else {
               GameData.imageCache[id][frame] = loadImage(GameData.npcPath + id + "/" + GameData.frameByteCache[id][frame] + ".png");
            }
         }
      }

   }

   /**
    * In mode 1, each call shifts the origin by alternating (0, 1) and (0, -1), so the picture
    * shakes by 1 px. When the count passes 0, scrollGraphicsBack puts the origin back.
    */
   public static void stepAnim() {
      if(stepCounter >= 0 && mode == 1) {
         byte[][] shakes = new byte[][]{{0, 1}, {0, -1}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};
         graphics.translate(shakes[stepCounter % 6][0], shakes[stepCounter % 6][1]);
         --stepCounter;
         if(stepCounter < 0) {
            scrollGraphicsBack();
         }
      }

   }

   /**
    * Same pairing as loadSheetSlot, counted from slot = id - 80, with file names at battlePath +
    * (baseId - 80). A paired id shares every table and the image array of its base, with no row
    * copy.
    */
   public static void ensureSheetC(int id) {
      if(GameData.imageCache[id] == null) {
         int slot = id - 80;
         int baseId;
         if(slot % 9 != 0) {
            if(slot / 9 % 2 == 0) {
               if(slot % 2 == 0) {
                  baseId = id - 1;
               } else {
                  baseId = id;
               }
            } else if(slot % 2 == 1) {
               baseId = id - 1;
            } else {
               baseId = id;
            }
         } else {
            baseId = id;
         }

         if(GameData.imageCache[baseId] == null) {
            byte[] data = ByteDataReader.getInstance().loadResource(GameData.battlePath + (baseId - 80) + ".a", -1);
            readPos = 0;
            ByteDataReader.offset = 0;
            GameData.frameByteCache[baseId] = ByteDataReader.getInstance().readBytes(data, 2);
            GameData.trackTable[baseId] = ByteDataReader.getInstance().readShortArray(data, 2);
            GameData.animTable[baseId] = ByteDataReader.getInstance().readShortArrays(data, 2);
            GameData.sequences[baseId] = ByteDataReader.getInstance().readShortArrays(data, 2);
            GameData.imageCache[baseId] = new Image[GameData.frameByteCache[baseId].length];

            for(int frame = 0; frame < GameData.frameByteCache[baseId].length; ++frame) {
               GameData.imageCache[baseId][frame] = loadImage(GameData.battlePath + GameData.frameByteCache[baseId][frame] + ".png");
            }

            GameData.frameByteCache[id] = GameData.frameByteCache[baseId];
            GameData.trackTable[id] = GameData.trackTable[baseId];
            GameData.animTable[id] = GameData.animTable[baseId];
            GameData.sequences[id] = GameData.sequences[baseId];
            GameData.imageCache[id] = GameData.imageCache[baseId];
         } else {
            GameData.frameByteCache[id] = GameData.frameByteCache[baseId];
            GameData.trackTable[id] = GameData.trackTable[baseId];
            GameData.animTable[id] = GameData.animTable[baseId];
            GameData.sequences[id] = GameData.sequences[baseId];
            GameData.imageCache[id] = GameData.imageCache[baseId];
         }
      }

   }

   /**
    * Little-endian. For 1 and 2 bytes the casts sign-extend, so {255, 255} gives -1; 4 bytes give
    * a signed int value and 8 bytes a full long. Any other length gives 0.
    */
   public static long toLong(byte[] bytes) {
      long value = 0;
      int length = bytes.length;

      for(int index = 0; index < length; ++index) {
         switch(length) {
         case 1:
            value += (byte)((bytes[index] & 255) << index * 8);
            break;
         case 2:
            value += (short)((bytes[index] & 255) << index * 8);
            break;
         case 4:
            value += (bytes[index] & 255) << index * 8;
            break;
         case 8:
            value += (bytes[index] & 255L) << index * 8;
            break;
         default:
            break;
         }
      }

      return value;
   }

   /**
    * In mode 2, calls with an even count, including 0, fill the screen with a fixed colour, and
    * every call sleeps 80 ms on the calling thread.
    */
   public static void delayFrame() {
      if(stepCounter >= 0 && mode == 2) {
         if(stepCounter % 2 <= 0) {
            graphics.setColor(15658734);
            graphics.fillRect(0, 0, 640, 360);
         }

         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         --stepCounter;
      }

   }

   /**
    * Copies each byte; negative bytes are replaced by ByteDataReader.toUnsignedByte of the byte.
    */
   private static short[] bytesToShortsSigned(byte[] bytes) {
      short[] values = new short[bytes.length];

      for(int index = 0; index < bytes.length; ++index) {
         values[index] = bytes[index];
         if(bytes[index] < 0) {
            values[index] = (short)ByteDataReader.getInstance().toUnsignedByte(bytes[index]);
         }
      }

      return values;
   }

   static {
      glyphSteps = new byte[]{6, 9, 41, 18, 34, 12, 63, 0};
      // The index order is the markup code used by setInfoText. palette holds the 8 colours that
      // codes 0-7 select.
      symbols = new char[]{'0', '1', '2', '3', '4', '5', '白', '黑', '空', '回', '中'};
      palette = new int[]{10105141, 16126520, 16277797, 41320, 38640, 16711932, 16777215, 0};
      // With MIDP Sprite transform values, flipModes maps 0-3 to rotations by 0, 90, 180 and 270
      // degrees and 4-7 to the mirrored forms, so row 1 swaps plain and mirrored.
      frameSteps = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {4, 5, 6, 7, 0, 1, 2, 3}};
      frameDirs = new byte[]{1, -1};
      frameSpacing = new int[]{20, 24};
      // drawRegion indexes this by transform, so transform must be 0-7.
      flipModes = new int[]{0, 5, 3, 6, 2, 7, 1, 4};
      animTimings = new byte[][]{{1, 1, 20}, {0, 0, 20}, {0, 0, 20}, {0, 0, 20}, {0, 0, 20}, {0, 0, 20}};
      savedClip = new int[4];
      // 20 slots, one per animState slot.
      animFrames = new int[20][];
      animRanges = new int[20][2];
      animState = new int[20][8];
      digitWidths = new byte[]{7, 7, 7, 7, 7, 7, 7};
      digitHeights = new byte[]{23, 7, 7, 7, 7, 7, 7};
      random = new Random();
      charWidths = new int[]{9, 5, 5, 9, 9, 8, 8, 6, 6, 4, 5, 5, 8, 7, 7, 7, 8, 8, 7, 7, 7, 5, 5, 8, 8, 9, 9, 11, 8, 8, 5, 5, 8, 8, 9, 9, 7, 4, 4, 9, 9, 8, 8, 7, 7, 6, 6, 5, 6, 13, 11, 3};
      offsets = new short[][]{{-17, 60}, {5, 70}, {1, 57}, new short[2], new short[2], new short[2], new short[2], new short[2], new short[2], {-4, 80}, {-16, 53}, {-11, 53}, new short[2], new short[2], new short[2], new short[2], new short[2], new short[2], {-7, 78}, {0, 60}, {13, 48}, new short[2], new short[2], new short[2], new short[2], new short[2], new short[2], {7, 57}, {-4, 64}, {6, 59}, new short[2], new short[2], new short[2], new short[2], new short[2], new short[2], {3, 54}, {0, 83}, {8, 80}, new short[2], new short[2], new short[2], new short[2], new short[2], new short[2]};
      // Measured once from '国' with the font from Font.getDefaultFont(). computeLayout and setInfoText size text in
      // these cells.
      charWidth = (byte)(font = Font.getDefaultFont()).charWidth('国');
   }
}
