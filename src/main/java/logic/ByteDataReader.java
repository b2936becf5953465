package logic;

import com.resource.io.ResourceLoader;
import java.io.DataInputStream;
import java.util.Random;

public final class ByteDataReader
{
  private static Random random = new Random();
  public static javax.microedition.lcdui.Font display = javax.microedition.lcdui.Font.getDefaultFont();
  private static ByteDataReader instance;
  /**
   * Shared read cursor; each read continues where the previous one stopped, so calls must follow
   * the data layout in order.
   */
  public static int offset;
  public static byte[] tempBuffer = new byte[2];
  private final byte[] permutation;

  public ByteDataReader()
  {
    byte[] order = new byte[8];
    order[1] = 6;
    order[2] = 3;
    order[3] = 5;
    order[4] = 2;
    order[5] = 7;
    order[6] = 1;
    order[7] = 4;
    permutation = order;
    // Each construction replaces the instance getInstance returns.
    instance = this;
  }

  public static int toUnsignedByte(byte value)
  {
    int result = value;
    // Maps -1 to 255 and -128 to 128.
    return result < 0 ? result + 256 : result;
  }

  private static int toUnsignedShort(short value)
  {
    int result = value;
    return result < 0 ? result + 65536 : result;
  }

  public static ByteDataReader getInstance()
  {
    if (instance == null)
      instance = new ByteDataReader();
    return instance;
  }

  public static byte[] loadResource(String paramString, int paramInt)
  {
    byte[] arrayOfByte = null;
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(ResourceLoader.openStream(paramString));
      // A non-negative index skips one leading byte, then that many entries each prefixed by a
      // big-endian 16-bit length; a negative index reads the first length-prefixed block.
      if (paramInt >= 0)
      {
        localDataInputStream.readByte();
        // skip the length-prefixed entries that come before the requested one
        for (int i = 0; i < paramInt; i++)
        {
          int j = toUnsignedShort(localDataInputStream.readShort());
          localDataInputStream.skip(j + 0L);
        }
      }
      arrayOfByte = new byte[toUnsignedShort(localDataInputStream.readShort())];
      localDataInputStream.read(arrayOfByte);
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
      // Any failure returns null instead of throwing.
      localException.printStackTrace();
    }
    return arrayOfByte;
  }

  public static short[] readShorts(byte[] paramArrayOfByte)
  {
    // Restarts the cursor at zero; an odd trailing byte is ignored, e.g. 5 bytes give 2 shorts.
    offset = 0;
    int i = paramArrayOfByte.length >> 1;
    short[] arrayOfShort = new short[i];
    for (int j = 0; j < i; j++)
      arrayOfShort[j] = readShortValue(paramArrayOfByte, 2);
    return arrayOfShort;
  }

  public static short[] readShortArray(byte[] paramArrayOfByte, int paramInt)
  {
    // The count uses the caller's mode, but elements are always two bytes: big-endian for mode 2,
    // little-endian otherwise.
    short[] arrayOfShort = new short[readShortValue(paramArrayOfByte, paramInt)];
    for (int i = 0; i < arrayOfShort.length; i++)
      arrayOfShort[i] = readShortValue(paramArrayOfByte, paramInt == 2 ? 2  : -1);
    return arrayOfShort;
  }

  public static short[][] readShortArrays(byte[] paramArrayOfByte, int paramInt)
  {
    short[][] arrayOfShort = new short[readShortValue(paramArrayOfByte, paramInt)][];
    for (int i = 0; i < arrayOfShort.length; i++)
      arrayOfShort[i] = readShortArray(paramArrayOfByte, paramInt);
    return arrayOfShort;
  }

  public static short[][][] readNestedShorts(byte[] paramArrayOfByte)
  {
    short[][][] arrayOfShort = new short[readShortValue(paramArrayOfByte, 0)][][];
    for (int i = 0; i < arrayOfShort.length; i++)
      arrayOfShort[i] = readShortArrays(paramArrayOfByte, 0);
    return arrayOfShort;
  }

  public static byte[] readBytes(byte[] paramArrayOfByte, int paramInt)
  {
    byte[] arrayOfByte = new byte[readShortValue(paramArrayOfByte, paramInt)];
    for (int i = 0; i < arrayOfByte.length; i++)
      arrayOfByte[i] = paramArrayOfByte[(offset++)];
    return arrayOfByte;
  }

  public static byte[][][] readNestedBytes(byte[] paramArrayOfByte)
  {
    byte[][][] arrayOfByte = new byte[readShortValue(paramArrayOfByte, 0)][][];
    for (int i = 0; i < arrayOfByte.length; i++)
      arrayOfByte[i] = readByteArrays(paramArrayOfByte, 0);
    return arrayOfByte;
  }

  public static String[] readStrings(byte[] paramArrayOfByte)
  {
    String[] arrayOfString = new String[toUnsignedByte(paramArrayOfByte[(offset++)])];
    for (int i = 0; i < arrayOfString.length; i++)
    {
      int j = paramArrayOfByte[offset];
      if (j < 0)
        j += 256;
      int k = (short)j;
      int m = offset + 1;
      StringBuffer localStringBuffer = new StringBuffer();
      // each character is stored as two big-endian bytes
      for (int n = 0; n < k; n++)
        localStringBuffer.append((char)(paramArrayOfByte[(n << 1)+m] << 8 | paramArrayOfByte[((n << 1) + m + 1)] & 0xFF));
      arrayOfString[i] = localStringBuffer.toString();
      // Skips the length byte plus two bytes per character, e.g. 3 characters advance 7 bytes.
      offset += k * 2 + 1;
    }
    return arrayOfString;
  }

  public static byte[][] readByteArrays(byte[] paramArrayOfByte, int paramInt)
  {
    byte[][] arrayOfByte = new byte[readShortValue(paramArrayOfByte, paramInt)][];
    for (int i = 0; i < arrayOfByte.length; i++)
      arrayOfByte[i] = readBytes(paramArrayOfByte, paramInt);
    return arrayOfByte;
  }

  // mode 0: unsigned byte, 1: byte + 100, 2: big-endian short, otherwise little-endian short
  private static short readShortValue(byte[] paramArrayOfByte, int paramInt)
  {
    // Every mode advances offset: one byte for modes 0 and 1, two otherwise. Mode 1 gives -28 to
    // 227, e.g. byte -1 reads as 99.
    return paramInt == 0 ? (short)toUnsignedByte(paramArrayOfByte[(offset++)]) :
    (paramInt == 1 ?(short)(paramArrayOfByte[(offset++)] + 100) :
    (paramInt == 2 ? (short)((paramArrayOfByte[(offset++)] & 0xFF) << 8 | paramArrayOfByte[(offset++)] & 0xFF) : (short)(paramArrayOfByte[(offset++)] & 0xFF | (paramArrayOfByte[(offset++)] & 0xFF) << 8)));
  }

  public static String[][] readStringArrays(byte[] paramArrayOfByte)
  {
    String[][] arrayOfString = new String[toUnsignedByte(paramArrayOfByte[(offset++)])][];
    for (int i = 0; i < arrayOfString.length; i++)
      arrayOfString[i] = readStrings(paramArrayOfByte);
    return arrayOfString;
  }
}
