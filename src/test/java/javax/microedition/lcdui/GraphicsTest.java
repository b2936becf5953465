/*
 * Draws on small mutable Images and reads their bitmap pixels back to check the MIDP drawing rules
 * this port keeps. Covered are anchors, the eight drawRegion transforms, alpha in drawRGB and in
 * Nokia's DirectGraphics, clipping under a translation, and two extra drawing calls
 * (drawMirroredAtRight and shift). A new image starts white, so WHITE marks pixels that nothing
 * was drawn on.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
   private static final int WHITE = 0xFFFFFFFF;

   /**
    * Reads the Android bitmap behind the Image directly, with no Graphics calls in between.
    */
   private static int px(Image img, int x, int y) {
      return img.bitmap.getPixel(x, y);
   }

   private static Image solid(int w, int height, int rgb) {
      Image img = Image.createImage(w, height);
      img.getGraphics().setColor(rgb);
      img.getGraphics().fillRect(0, 0, w, height);
      return img;
   }

   @Test
   public void anchorsPlaceTheImageBoxAndZeroIsTopLeft() {
      Image dot = solid(4, 2, 0xFF0000);
      // Each row is {anchor, expected left, expected top} for a 4x2 image at (10,10). For example,
      // anchor 3 (HCENTER|VCENTER) gives 10-2=8 and 10-1=9, and 40 (RIGHT|BOTTOM) gives 10-4=6 and
      // 10-2=8.
      int[][] cases = {{0, 10, 10}, {3, 8, 9}, {40, 6, 8}, {17, 8, 10}};
      for(int[] c : cases) {
         Image target = Image.createImage(20, 20);
         target.getGraphics().drawImage(dot, 10, 10, c[0]);
         assertEquals("anchor " + c[0], 0xFFFF0000, px(target, c[1], c[2]));
         // The opposite corner is inside the image, and the pixels just left of it and just past
         // the bottom-right corner stay white.
         assertEquals("anchor " + c[0], 0xFFFF0000, px(target, c[1] + 3, c[2] + 1));
         assertEquals("anchor " + c[0], WHITE, px(target, c[1] - 1, c[2]));
         assertEquals("anchor " + c[0], WHITE, px(target, c[1] + 4, c[2] + 2));
      }
   }

   @Test
   public void drawRegionAppliesTheEightSpriteTransforms() {
      // A 3x3 source whose region (1,0,2,3) holds six different colours.
      Image src = Image.createImage(3, 3);
      int[] colours = new int[9];
      for(int n = 0; n < 9; n++) {
         // Red rises by 28 and blue falls by 28 at each step, so all nine colours differ.
         colours[n] = 0xFF000000 | (n * 28) << 16 | (255 - n * 28);
      }

      src.bitmap.setPixels(colours, 0, 3, 0, 0, 3, 3);
      for(int t = 0; t < 8; t++) {
         Image target = Image.createImage(4, 4);
         // Anchor 24 is RIGHT|TOP, so the region's right edge always lies at x 4 and its top at y
         // 0, whatever the transform.
         target.getGraphics().drawRegion(src, 1, 0, 2, 3, t, 4, 0, 24);
         // Transforms 4 to 7 turn the region by a quarter turn, so the 2x3 region comes out 3
         // wide.
         int outW = t < 4 ? 2 : 3;
         for(int x = 0; x < 2; x++) {
            for(int y = 0; y < 3; y++) {
               // MIDP: MIRROR flips x, then the rotation turns clockwise.
               int[] to = new int[][]{{x, y}, {x, 2 - y}, {1 - x, y}, {1 - x, 2 - y},
                     {y, x}, {2 - y, x}, {y, 1 - x}, {2 - y, 1 - x}}[t];
               // Source pixel (1+x, y) must appear at its transformed place, which starts at the
               // left edge 4-outW.
               assertEquals("transform " + t, colours[y * 3 + 1 + x], px(target, 4 - outW + to[0], to[1]));
            }
         }
      }
   }

   @Test
   public void drawRGBKeepsAlphaAndDirectGraphicsFillsTranslucently() {
      Image target = Image.createImage(3, 2);
      Graphics g = target.getGraphics();
      g.drawRGB(new int[]{0x80000000, 0x00FF0000, 0xFF0000FF}, 3, 0, 0, 3, 1);
      // Black at alpha 0x80 over white leaves a channel of about 255·(1−128/255)=127, checked on
      // green within 1.
      assertEquals(0x7F, px(target, 0, 0) >> 8 & 0xFF, 1);
      // Alpha 0 draws nothing, so the white shows through.
      assertEquals(WHITE, px(target, 1, 0));
      assertEquals(0xFF0000FF, px(target, 2, 0));
      com.nokia.mid.ui.DirectUtils.getDirectGraphics(g).setARGBColor(0x80000000);
      g.fillRect(0, 1, 3, 1);
      assertEquals(0x7F, px(target, 0, 1) >> 8 & 0xFF, 1);
      g.setColor(0);
      // Going back to setColor replaces the ARGB colour, and getColor reports the plain 0.
      assertEquals(0, g.getColor());
   }

   @Test
   public void clipIsSavedAndRestoredThroughTheTranslation() {
      Image target = Image.createImage(10, 10);
      Graphics g = target.getGraphics();
      g.translate(1, 1);
      g.setClip(1, 1, 6, 6);
      int[] saved = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
      // The clip is read back in translated coordinates, so what setClip stored comes back
      // unchanged.
      assertArrayEquals(new int[]{1, 1, 6, 6}, saved);
      g.clipRect(4, 4, 10, 10);
      // clipRect intersects x 1..7 with 4..14, which gives 4..7: width 3. On the bitmap that is x
      // 5..8 after the 1-pixel translation.
      assertArrayEquals(new int[]{4, 4, 3, 3}, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      g.setColor(0);
      g.fillRect(0, 0, 20, 20);
      // Bitmap (4,4) lies just outside the clip, which starts at 5 on the bitmap, so it stays
      // white.
      assertEquals(WHITE, px(target, 4, 4));
      assertEquals(0xFF000000, px(target, 5, 5));
      g.setClip(saved[0], saved[1], saved[2], saved[3]);
      g.fillRect(0, 0, 20, 20);
      // Restoring the saved clip brings back bitmap x and y 2..7. (1,1) and (8,8) lie just outside
      // it.
      assertEquals(0xFF000000, px(target, 2, 2));
      assertEquals(WHITE, px(target, 1, 1));
      assertEquals(WHITE, px(target, 8, 8));
   }

   @Test
   public void mirroredDrawEndsAtTheRightEdge() {
      Image img = Image.createImage(2, 1);
      img.bitmap.setPixel(0, 0, 0xFFFF0000);
      Image target = Image.createImage(640, 4);
      com.nokia.mid.ui.DirectUtils.getDirectGraphics(target.getGraphics()).drawMirroredAtRight(img, 4, 40);
      // Mirrored, the image's red left pixel ends in the last column, 639, on the bottom row 3,
      // and the pixels beside and above it stay white.
      assertEquals(0xFFFF0000, px(target, 639, 3));
      assertEquals(WHITE, px(target, 638, 3));
      assertEquals(WHITE, px(target, 639, 2));
   }

   @Test
   public void contentShiftMovesThePixels() {
      Image target = Image.createImage(6, 1);
      target.bitmap.setPixel(1, 0, 0xFF00FF00);
      // The pixel at x 1 moves two columns right, to x 3.
      target.getGraphics().shift(2, 0);
      assertEquals(0xFF00FF00, px(target, 3, 0));
   }
}
