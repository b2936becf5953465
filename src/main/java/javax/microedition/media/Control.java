package javax.microedition.media;

/**
 * A control of a player; Player.getControl(String) hands them out.
 */
public interface Control {
}
