package javax.microedition.a.a;

/**
 * Only public static byte fields, all mutable and none read in this class.
 */
public final class a_2 implements javax.microedition.a.a_2 {
   public static byte a = -6;
   public static byte b = -5;
   public static byte c = 60;
   public static byte d = -7;
   public static byte e = -9;
   public static byte f = -4;
   public static byte g = -8;
   public static byte h = -1;
   public static byte i = -3;
   public static byte j = -2;
}
