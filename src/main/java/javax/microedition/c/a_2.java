package javax.microedition.c;

/**
 * Subclass of c_2; callers can catch it alone or as c_2.
 */
public final class a_2 extends c_2 {
   public a_2() {
   }

   public a_2(String message) {
      super(message);
   }
}
