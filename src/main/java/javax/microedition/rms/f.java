package javax.microedition.rms;

/**
 * Subclass of RecordStoreException offering both no-argument and message constructors.
 */
public final class f extends RecordStoreException {
   public f() {
   }

   public f(String message) {
      super(message);
   }
}
