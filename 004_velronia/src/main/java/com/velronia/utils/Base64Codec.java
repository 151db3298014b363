package com.velronia.utils;

/**
 * Encodes bytes to Base64 characters and decodes them back.
 */

public final class Base64Codec{
  /**
   * Index 64 is the '=' padding character, which encode uses for 6-bit groups that have no input
   * byte behind them.
   */
  private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
  private static byte[] DECODE_TABLE = new byte[256];

  static{
    // Every character not set below stays -1, and decode skips it. This covers line breaks, '='
    // padding and anything else.
    for (int i = 0; i < 256; i++)
      DECODE_TABLE[i] = -1;
    for (int i = 'A'; i <= 'Z'; i++)
      DECODE_TABLE[i] = (byte)(i - 'A');
    for (int i = 'a'; i <= 'z'; i++)
      DECODE_TABLE[i] = (byte)(i - 'a' + 26);
    for (int i = '0'; i <= '9'; i++)
      DECODE_TABLE[i] = (byte)(i - '0' + 52);
    DECODE_TABLE['+'] = 62;
    DECODE_TABLE['/'] = 63;
  }

  public static byte[] decode(char[] data){
    // Figure out how many characters are in the data.
    // Ignore line breaks, etc.
    int len = data.length;
    for (int i = 0; i < data.length; i++){
      // Characters above 255 are tested first because they would fall outside the table. They are
      // counted as skipped.
      if (data[i] > 255 || DECODE_TABLE[data[i]] < 0)
        len--;
    }

    // Calculate required length:
    // -- 3 bytes for every 4 valid base64 chars
    // -- plus 2 bytes if there are 3 extra base64 chars,
    // or plus 1 byte if there are 2 extra
    int outdata_len = (len / 4) * 3;
    // For example, 6 valid characters give (6/4)*3 = 3 bytes, plus 1 for the remainder of 2, so 4
    // bytes. A remainder of 1 adds nothing because 6 bits never complete a byte.
    if (len % 4 == 3)
      outdata_len += 2;
    if (len % 4 == 2)
      outdata_len++;
    byte[] outdata = new byte[outdata_len];

    // Start decoding characters, including padding
    int bitsSoFar = 0, bitsNeeded = 8;
    int j = 0, value = 0;
    for (int i = 0; i < data.length; i++){
      // Skip characters that aren't in the table!
      int c = data[i] > 255 ? -1 : DECODE_TABLE[data[i]];
      if (c < 0)
        continue;

      // Decode this piece. The next piece of data goes
      // past the bits we already know.
      value <<= 6;
      // value keeps older bits above the current ones. The (byte) cast below keeps only the low 8
      // bits, so those older bits do no harm.
      bitsSoFar += 6;
      value |= c;

      // Now we got some extra bits.
      if (bitsSoFar >= bitsNeeded){
        // What bits should we save for the next time?
        bitsSoFar -= bitsNeeded;

        // Get just the bits we need
        int theseBits = value >> bitsSoFar;

        // Add them as the next byte.
        outdata[j++] = (byte) theseBits;
      }
    }

    // The first pass counts characters and this pass writes bytes. Both skip exactly the same
    // characters, so their lengths must agree.
    if (j != outdata.length)
      throw new Error("Miscalculated data length (wrote " + j + " instead of " + outdata.length + ")");
    return outdata;
  }

  public static char[] encode(byte[] data){
    // Every started group of 3 bytes takes 4 characters. For example, 4 bytes give ((4+2)/3)*4 = 8
    // characters.
    char[] out = new char[((data.length + 2) / 3) * 4];

    for (int i = 0, index = 0; i < data.length; i += 3, index += 4){
      boolean quad = false;
      boolean trip = false;

      int val = (0xFF & (int) data[i]);
      val <<= 8;
      if ((i + 1) < data.length){
        val |= (0xFF & (int) data[i + 1]);
        trip = true;
      }
      val <<= 8;
      if ((i + 2) < data.length){
        val |= (0xFF & (int) data[i + 2]);
        quad = true;
      }
      // When only one or two bytes remain, the unused trailing groups become '=' instead of 'A'.
      out[index + 3] = ALPHABET[(quad ? (val & 0x3F) : 64)];
      val >>= 6;
      out[index + 2] = ALPHABET[(trip ? (val & 0x3F) : 64)];
      val >>= 6;
      out[index + 1] = ALPHABET[val & 0x3F];
      val >>= 6;
      out[index + 0] = ALPHABET[val & 0x3F];
    }
    return out;
  }
}
