/*
 * Checked base exception of the package's record store errors, with an optional message.
 */
package javax.microedition.rms;

/**
 * Base exception for InvalidRecordIDException, d_2, e and f in this package.
 */
public class RecordStoreException extends Exception {
   public RecordStoreException() {
   }

   public RecordStoreException(String message) {
      super(message);
   }
}
