package javax.microedition.a;

/**
 * A control of a player; d_2.c(String) hands them out.
 */
public interface a_2 {
}
