/*
 * Converts between bytes, hex text and little-endian ints. toHexString writes two uppercase digits
 * per byte, hexToBytes reads pairs of digits back into bytes, and toInt packs up to four bytes
 * into an int.
 */
package app.cache.notify;

import java.util.Arrays;

public final class ByteUtils {
  public static final int toUnsignedInt(byte b) {
    return b & 255;
  }

  public static final String toHexString(byte... bytes) {
    StringBuilder stringBuilder = new StringBuilder();
    int length = bytes.length;
    for (int i = 0; i < length; i++) {
      // %02X prints a Byte as unsigned, so -1 gives FF and 10 gives 0A.
      String format = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(bytes[i])}, 1));
      stringBuilder.append(format);
    }
    String result = stringBuilder.toString();
    return result;
  }

  // Little-endian: the first byte is the least significant one.
  public static final int toInt(byte... bytes) {
    boolean fits = true;
    if (bytes.length > 4) {
      fits = false;
    }
    if (fits) {
      int i = 0;
      int length = bytes.length;
      int result = 0;
      while (i < length) {
        // Masking to 0..255 keeps sign bits out of the higher bytes; e.g. {0x01, 0xFF} gives 0x01
        // | 0xFF << 8 = 0xFF01.
        result |= toUnsignedInt(bytes[i]) << (i * 8);
        i++;
      }
      return result;
    }
    throw new IllegalArgumentException("Max 4 bytes can be converted to int.".toString());
  }

  /**
   * Each character pair becomes one byte, e.g. "0aFF" gives {10, -1}; an odd length or a pair that
   * is not hex throws IllegalArgumentException.
   */
  public static final byte[] hexToBytes(String hexString) {
    int length = hexString.length();
    if (length % 2 == 0) {
      byte[] bytes = new byte[length / 2];
      int i = 0;
      while (i < length) {
        try {
          String substring = hexString.substring(i, i + 2);
          bytes[i / 2] = (byte) Integer.parseInt(substring, 16);
          i += 2;
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Hex string could not be parsed", e);
        }
      }
      return bytes;
    }
    throw new IllegalArgumentException("Hex string must have an even number of characters.".toString());
  }
}
