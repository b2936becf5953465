package javax.microedition.rms;

/**
 * Subclass of RecordStoreException with only the implicit no-message constructor.
 */
public final class d_2 extends RecordStoreException {
}
