package javax.microedition.c;

/**
 * Subclass of c_2 with only the implicit no-message constructor.
 */
public final class d_2 extends c_2 {
}
