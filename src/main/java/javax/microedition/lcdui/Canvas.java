/*
 * Painting is deferred: repaint sets a pending flag under the canvas' lock and posts one task, so
 * requests made before it runs collapse into a single paint. serviceRepaints brings that paint
 * forward, running it inline on the UI thread or blocking the caller until the UI thread has run
 * it. Each paint draws into the image and then invalidates the view, whose onDraw stretches the
 * image over its bounds.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.CountDownLatch;

/**
 * The MIDP canvas: paint(Graphics) draws into one 640×360 image through one persistent Graphics, whose clip and
 * translation are reset before each paint, and a view shows that image scaled to its size. Paints
 * run on the UI thread, where CwaActivity also delivers keys and touches.
 */
public abstract class Canvas {
   private final Image screen = Image.createImage(640, 360);
   private final Handler ui = new Handler(Looper.getMainLooper());
   /**
    * Set by repaint and cleared by paintPending; while it is true, further repaints post nothing.
    */
   private boolean pending;
   private View view;

   /** CwaActivity is always full screen. */
   public void setFullScreenMode(boolean on) {
   }

   protected abstract void paint(Graphics g);

   protected void keyPressed(int keyCode) {
   }

   protected void keyReleased(int keyCode) {
   }

   protected void pointerPressed(int x, int y) {
   }

   protected void pointerDragged(int x, int y) {
   }

   protected void pointerReleased(int x, int y) {
   }

   public void hideNotify() {
   }

   /** The MIDlet manager's pause (Display.getCurrent().pause()). */
   public final void pause() {
      this.hideNotify();
   }

   public final void repaint() {
      synchronized(this) {
         if(this.pending) {
            return;
         }

         this.pending = true;
      }

      this.ui.post(this::paintPending);
   }

   /** Runs a pending paint and returns once it has run; another thread waits for the UI thread. */
   public final void serviceRepaints() {
      // On the UI thread, waiting on the latch would block the very thread that must run the
      // posted task, so the paint runs inline.
      if(Looper.myLooper() == Looper.getMainLooper()) {
         this.paintPending();
         return;
      }

      CountDownLatch done = new CountDownLatch(1);
      this.ui.post(() -> {
         try {
            this.paintPending();
         } finally {
            // Counted down in finally, so the waiting thread is released even if paint throws.
            done.countDown();
         }
      });

      try {
         done.await();
      } catch (InterruptedException ex) {
         // The interrupt flag is restored and the method returns, possibly before the paint has
         // run.
         Thread.currentThread().interrupt();
      }
   }

   private void paintPending() {
      synchronized(this) {
         if(!this.pending) {
            return;
         }

         // Cleared before painting, so a repaint requested from inside paint schedules another
         // pass.
         this.pending = false;
      }

      Graphics g = this.screen.getGraphics();
      g.reset();
      this.paint(g);
      if(this.view != null) {
         this.view.invalidate();
      }
   }

   /**
    * Built once and reused by later calls, whatever context they pass.
    */
   View view(Context context) {
      if(this.view == null) {
         this.view = new View(context) {
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
               canvas.drawBitmap(Canvas.this.screen.bitmap, null, new Rect(0, 0, this.getWidth(), this.getHeight()), null);
            }
         };
      }

      return this.view;
   }
}
