/*
 * Splits an int into four bytes, most significant first; for example, 258 gives {0, 0, 1, 2}.
 */
package com.jaldanix.do_.do_.codec;

public class IntToBytes
{
  public static byte[] toBytes(int value)
  {
    byte[] bytes = new byte[4];
    bytes[3] = (byte)(value % 256);
    int j = value >> 8;
    bytes[2] = (byte)(j % 256);
    int k = j >> 8;
    bytes[1] = (byte)(k % 256);
    bytes[0] = (byte)((k >> 8) % 256);
    return bytes;
  }
}
