package javax.microedition.c;

/**
 * Base exception for a_2, d_2, e and f in this package.
 */
public class c_2 extends Exception {
   public c_2() {
   }

   public c_2(String message) {
      super(message);
   }
}
