/*
 * Decodes game data from byte arrays. loadResource pulls one length-prefixed entry out of a
 * resource stream. The read methods then walk that array through the shared static offset cursor,
 * with the nested readers delegating to flatter ones and finally to readShortValue, whose mode
 * selects how counts and values are encoded. Only readShorts resets offset to zero, so callers
 * must set offset before using the other readers.
 */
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
   * Shared read position for every reader, so reads of two arrays must not be interleaved or each
   * loses its place.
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
    // The constructor also records itself as the singleton, so getInstance returns the most
    // recently constructed reader.
    instance = this;
  }

  public static int toUnsignedByte(byte value)
  {
    int result = value;
    // Byte -1 becomes 255, giving the range 0 to 255.
    return result < 0 ? result + 256 : result;
  }

  private static int toUnsignedShort(short value)
  {
    int result = value;
    // Maps short -1 to 65535, so entry lengths up to 65535 are read correctly.
    return result < 0 ? result + 65536 : result;
  }

  public static ByteDataReader getInstance()
  {
    if (instance == null)
      instance = new ByteDataReader();
    return instance;
  }

  public static byte[] loadResource(String path, int index)
  {
    byte[] data = null;
    try
    {
      DataInputStream in = new DataInputStream(ResourceLoader.openStream(path));
      if (index >= 0)
      {
        // With a non-negative index, one leading byte comes before the entry table. A negative
        // index reads the stream as a single entry with no leading byte.
        in.readByte();
        // skip the length-prefixed entries that come before the requested one
        for (int i = 0; i < index; i++)
        {
          int length = toUnsignedShort(in.readShort());
          in.skip(length);
        }
      }
      // Each entry is an unsigned big-endian 16-bit length followed by that many bytes.
      data = new byte[toUnsignedShort(in.readShort())];
      in.read(data);
      in.close();
    }
    catch (Exception e)
    {
      // Failures are only printed, and the caller gets null if the failure happened before the
      // array was allocated.
      e.printStackTrace();
    }
    return data;
  }

  public static short[] readShorts(byte[] data)
  {
    // Decodes the whole array as big-endian pairs, and an odd trailing byte is ignored.
    offset = 0;
    int count = data.length >> 1;
    short[] shorts = new short[count];
    for (int j = 0; j < count; j++)
      shorts[j] = readShortValue(data, 2);
    return shorts;
  }

  public static short[] readShortArray(byte[] data, int mode)
  {
    short[] shorts = new short[readShortValue(data, mode)];
    for (int i = 0; i < shorts.length; i++)
      shorts[i] = readShortValue(data, mode == 2 ? 2  : -1);
    return shorts;
  }

  public static short[][] readShortArrays(byte[] data, int mode)
  {
    short[][] arrays = new short[readShortValue(data, mode)][];
    for (int i = 0; i < arrays.length; i++)
      arrays[i] = readShortArray(data, mode);
    return arrays;
  }

  public static short[][][] readNestedShorts(byte[] data)
  {
    // Counts at every level are single unsigned bytes, while the innermost values are
    // little-endian shorts.
    short[][][] tables = new short[readShortValue(data, 0)][][];
    for (int i = 0; i < tables.length; i++)
      tables[i] = readShortArrays(data, 0);
    return tables;
  }

  public static byte[] readBytes(byte[] data, int mode)
  {
    byte[] bytes = new byte[readShortValue(data, mode)];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = data[(offset++)];
    return bytes;
  }

  public static byte[][][] readNestedBytes(byte[] data)
  {
    byte[][][] tables = new byte[readShortValue(data, 0)][][];
    for (int i = 0; i < tables.length; i++)
      tables[i] = readByteArrays(data, 0);
    return tables;
  }

  public static String[] readStrings(byte[] data)
  {
    // The string count and each string length are single unsigned bytes, so neither can exceed
    // 255.
    String[] strings = new String[toUnsignedByte(data[(offset++)])];
    for (int i = 0; i < strings.length; i++)
    {
      int lengthByte = data[offset];
      if (lengthByte < 0)
        lengthByte += 256;
      int length = lengthByte;
      int start = offset + 1;
      StringBuffer buffer = new StringBuffer();
      // each character is stored as two big-endian bytes
      for (int n = 0; n < length; n++)
        buffer.append((char)(data[(n << 1)+start] << 8 | data[((n << 1) + start + 1)] & 0xFF));
      strings[i] = buffer.toString();
      // Skips the length byte plus two bytes per character, so a 3-character string advances
      // offset by 7.
      offset += length * 2 + 1;
    }
    return strings;
  }

  public static byte[][] readByteArrays(byte[] data, int mode)
  {
    byte[][] arrays = new byte[readShortValue(data, mode)][];
    for (int i = 0; i < arrays.length; i++)
      arrays[i] = readBytes(data, mode);
    return arrays;
  }

  // mode 0: unsigned byte, 1: byte + 100, 2: big-endian short, otherwise little-endian short
  private static short readShortValue(byte[] data, int mode)
  {
    // With bytes 0x01 0x02, mode 2 gives 258 and modes above 2 give 513. Mode 1 turns byte -5 into
    // 95, and modes 0 and 1 consume one byte.
    return mode == 0 ? (short)toUnsignedByte(data[(offset++)]) :
    (mode == 1 ?(short)(data[(offset++)] + 100) :
    (mode == 2 ? (short)((data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF) : (short)(data[(offset++)] & 0xFF | (data[(offset++)] & 0xFF) << 8)));
  }

  public static String[][] readStringArrays(byte[] data)
  {
    // Reads a byte count of tables, then each table in readStrings format.
    String[][] tables = new String[toUnsignedByte(data[(offset++)])][];
    for (int i = 0; i < tables.length; i++)
      tables[i] = readStrings(data);
    return tables;
  }
}
