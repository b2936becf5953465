package javax.microedition.c;

/**
 * Subclass of c_2 offering both no-argument and message constructors.
 */
public final class f extends c_2 {
   public f() {
   }

   public f(String message) {
      super(message);
   }
}
