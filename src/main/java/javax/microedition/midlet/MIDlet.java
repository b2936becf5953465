/*
 * Base class of the application. The only service it has is platformRequest, which launches an
 * ACTION_VIEW intent for the URL from the shared CwaActivity and reports a runtime failure as
 * ConnectionNotFoundException.
 */
package javax.microedition.midlet;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.CwaActivity;

public abstract class MIDlet {
   /**
    * Protected, so only subclasses instantiate it; MIDletManager.start() loads one by class name.
    */
   protected MIDlet() {
   }

   /**
    * Hands the URL to the system's browser; false, as the MIDlet need not exit first.
    */
   public final boolean platformRequest(String url) throws ConnectionNotFoundException {
      try {
         CwaActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (RuntimeException ex) {
         throw new ConnectionNotFoundException(url);
      }
      return false;
   }
}
