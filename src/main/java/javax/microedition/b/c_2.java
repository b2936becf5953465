package javax.microedition.b;

/**
 * Checked exception with no message or fields of its own.
 */
public final class c_2 extends Exception {
}
