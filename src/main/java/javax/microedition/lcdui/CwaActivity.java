/*
 * Android key and touch events go to whichever canvas Display currently holds, with key codes
 * mapped by j2me and touch coordinates scaled to the 640×360 screen. Keys the mapping does not
 * know, and events arriving while no canvas is set, get the default Activity handling. The static
 * instance lets other classes reach the assets and the UI thread.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.midlet.MIDletManager;

/**
 * The activity that hosts the MIDlet: it starts the MIDlet manager, forwards the life cycle to it,
 * and gives the current Canvas J2ME key codes and touches on the 640×360 screen.
 */
public class CwaActivity extends Activity {
   /**
    * Set in onCreate and not cleared in onDestroy; null before the first onCreate.
    */
   private static CwaActivity instance;

   public static CwaActivity getInstance() {
      return instance;
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Set before the MIDlet starts: its constructors use getInstance().
      instance = this;
      // The MIDlet shows its canvas through Display.setCurrent(Canvas).
      MIDletManager.getInstance().start();
   }

   @Override
   protected void onPause() {
      super.onPause();
      MIDletManager.getInstance().pause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      MIDletManager.getInstance().resume();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      MIDletManager.getInstance().destroy();
   }

   /** J2ME key codes: -1 to -4 up, down, left, right, -5 fire, -6 and -7 soft keys (BACK is -7). */
   private static int j2me(int keyCode) {
      switch(keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
         return -1;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         return -2;
      case KeyEvent.KEYCODE_DPAD_LEFT:
         return -3;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         return -4;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
         return -5;
      case KeyEvent.KEYCODE_MENU:
         return -6;
      case KeyEvent.KEYCODE_BACK:
         return -7;
      case KeyEvent.KEYCODE_STAR:
         return 42;
      case KeyEvent.KEYCODE_POUND:
         return 35;
      default:
         // Digits map to their ASCII codes: KEYCODE_5 gives 5 + 48 = 53, the code of '5'. Every
         // other key gives 0, which the callers treat as unmapped.
         return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? keyCode - KeyEvent.KEYCODE_0 + 48 : 0;
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      int code = j2me(keyCode);
      Canvas current = Display.getCurrent();
      // Unmapped keys keep the system behaviour; mapped ones, BACK included, are consumed once a
      // canvas is shown.
      if(code == 0 || current == null) {
         return super.onKeyDown(keyCode, event);
      }

      // MIDP sends a held key once to keyPressed.
      if(event.getRepeatCount() == 0) {
         current.keyPressed(code);
      }

      return true;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      int code = j2me(keyCode);
      Canvas current = Display.getCurrent();
      if(code == 0 || current == null) {
         return super.onKeyUp(keyCode, event);
      }

      // Releases are passed on without the repeat filter used for presses.
      current.keyReleased(code);
      return true;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      Canvas current = Display.getCurrent();
      if(current == null) {
         return super.onTouchEvent(event);
      }

      // Scaling uses the decor view's size, so a touch at x = 960 in a 1920-wide window maps to
      // 960 * 640 / 1920 = 320.
      View screen = this.getWindow().getDecorView();
      int x = (int)(event.getX() * 640 / screen.getWidth());
      int y = (int)(event.getY() * 360 / screen.getHeight());
      switch(event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
         current.pointerPressed(x, y);
         break;
      case MotionEvent.ACTION_MOVE:
         current.pointerDragged(x, y);
         break;
      case MotionEvent.ACTION_UP:
         current.pointerReleased(x, y);
         break;
      // Other actions, such as CANCEL or extra pointers, are consumed without reaching the canvas.
      default:
         break;
      }

      return true;
   }
}
