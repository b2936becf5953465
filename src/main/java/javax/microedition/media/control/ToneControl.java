/*
 * Holds tone-sequence byte constants on a Control type. Nothing here reads them, and because they
 * are not final any caller can reassign them.
 */
package javax.microedition.media.control;

/**
 * Only public static byte fields, all mutable and none read in this class.
 */
public final class ToneControl implements javax.microedition.media.Control {
   public static byte BLOCK_END = -6;
   public static byte BLOCK_START = -5;
   public static byte C4 = 60;
   public static byte PLAY_BLOCK = -7;
   public static byte REPEAT = -9;
   public static byte RESOLUTION = -4;
   public static byte SET_VOLUME = -8;
   public static byte SILENCE = -1;
   public static byte TEMPO = -3;
   public static byte VERSION = -2;
}
