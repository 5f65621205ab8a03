/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns uppercase hex, and decrypts
 * such hex back into a string. The key comes from getKey, which passes a fixed 16-byte array
 * through RC4Cipher.crypt, and the IV is one block of zero bytes. Both public methods swallow
 * every exception and return null on failure. Text goes to bytes and back with the platform
 * default charset.
 */
package com.jaldanix.do_.do_.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
  public static String encrypt(String text)
  {
    String str = null;
    byte[] encrypted = null;
    try
    {
      // A null text throws here, and the catch leaves encrypted null, so the method returns null.
      encrypted = encryptBytes(getKey(), text.getBytes());
    }
    catch (Exception e)
    {
    }
    if (encrypted != null)
      str = bytesToHex(encrypted);
    return str;
  }

  public static String decrypt(String hex)
  {
    String str = null;
    try
    {
      // Malformed hex, a wrong length or bad padding throws, and the method returns null.
      byte[] decrypted = decryptBytes(getKey(), hexToBytes(hex));
      str = new String(decrypted);
    }
    catch (Exception e)
    {
    }
    return str;
  }

  private static byte[] getKey()
    throws Exception
  {
    // Encoded AES key (placeholder), decoded with RC4
    return RC4Cipher.crypt(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
  }

  private static byte[] encryptBytes(byte[] key, byte[] data)
    throws Exception
  {
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // Mode 1 is Cipher.ENCRYPT_MODE; decryptBytes uses 2, which is DECRYPT_MODE, with the same key
    // and IV.
    cipher.init(1, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
    return cipher.doFinal(data);
  }

  private static byte[] decryptBytes(byte[] key, byte[] data)
    throws Exception
  {
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(2, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
    return cipher.doFinal(data);
  }

  private static byte[] hexToBytes(String hex)
  {
    // Two hex characters make each byte, and a trailing odd character is ignored. For example,
    // "ABC" gives one byte, 0xAB (-85). Non-hex characters throw NumberFormatException.
    int i = hex.length() / 2;
    byte[] bytes = new byte[i];
    for (int j = 0; ; j++)
    {
      if (j >= i)
        return bytes;
      bytes[j] = Integer.valueOf(hex.substring(j * 2, 2 + j * 2), 16).byteValue();
    }
  }

  private static String bytesToHex(byte[] bytes)
  {
    String str;
    if (bytes == null)
    {
      str = "";
    }
    else
    {
      StringBuffer buffer = new StringBuffer(2 * bytes.length);
      for (int i = 0; i < bytes.length; i++)
        appendHexByte(buffer, bytes[i]);
      str = buffer.toString();
    }
    return str;
  }

  private static void appendHexByte(StringBuffer buffer, byte value)
  {
    // Writes the high nibble, then the low nibble. The shift sign-extends, and the mask keeps four
    // bits, so byte -85 is written as "AB".
    buffer.append("0123456789ABCDEF".charAt(0xF & value >> 4)).append("0123456789ABCDEF".charAt(value & 0xF));
  }
}
