package javax.microedition.c;

/**
 * Subclass of c_2 with only the implicit no-message constructor.
 */
public final class e extends c_2 {
}
