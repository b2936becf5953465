/*
 * Declares a final checked exception that adds no members to Exception.
 */
package javax.microedition.midlet;

public final class MIDletStateChangeException extends Exception {
}
