/*
 * Signals an id with no row in a store; RecordStore's getRecord and setRecord throw it.
 */
package javax.microedition.rms;

/**
 * Subclass of RecordStoreException; callers can catch it alone or as RecordStoreException.
 */
public final class InvalidRecordIDException extends RecordStoreException {
   public InvalidRecordIDException() {
   }

   public InvalidRecordIDException(String message) {
      super(message);
   }
}
