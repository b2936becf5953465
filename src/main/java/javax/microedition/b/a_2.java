package javax.microedition.b;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.CwaActivity;

public abstract class a_2 {
   /**
    * Protected, so only subclasses instantiate it; b_2.b() loads one by class name.
    */
   protected a_2() {
   }

   /**
    * Hands the URL to the system's browser; false, as the MIDlet need not exit first.
    */
   public final boolean platformRequest(String url) throws ConnectionNotFoundException {
      try {
         CwaActivity.a().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (RuntimeException ex) {
         throw new ConnectionNotFoundException(url);
      }
      return false;
   }
}
