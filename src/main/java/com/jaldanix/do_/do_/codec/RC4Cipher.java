/*
 * Applies the RC4 stream cipher with a built-in key string. createState runs the key schedule over
 * 256 entries, and applyKeystream XORs each data byte with the generated keystream. A fresh state
 * is built on every call, so encrypting and decrypting are the same operation. The input array is
 * changed in place and also returned, and null input returns null.
 */
package com.jaldanix.do_.do_.codec;

public class RC4Cipher
{
  public static byte[] crypt(byte[] data)
  {
    if (data == null)
      return null;
    String str = "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK";
    RC4State state = createState(str);
    if (state == null)
      return null;
    return applyKeystream(data, state);
  }

  private static RC4State createState(String key)
  {
    RC4State state;
    if (key == null)
    {
      state = null;
    }
    else
    {
      state = new RC4State();
      for (int i = 0; i < 256; i++)
        state.stateTable[i] = i;
      state.keyIndex = 0;
      state.stateIndex = 0;
      int j = 0;
      int k = 0;
      while (true)
      {
        if (j >= 256)
          break;
        try
        {
          // Key characters repeat cyclically through j % key.length(). Each char code is added
          // before the mod 256, and any exception turns the whole state into null.
          k = (k + (key.charAt(j % key.length()) + state.stateTable[j])) % 256;
          int m = state.stateTable[j];
          state.stateTable[j] = state.stateTable[k];
          state.stateTable[k] = m;
          j++;
        }
        catch (Exception e)
        {
          state = null;
          break;
        }
      }
    }
    return state;
  }

  private static byte[] applyKeystream(byte[] data, RC4State state)
  {
    byte[] result = null;
    if ((data == null) || (state == null))
      return result;
    int i = state.keyIndex;
    int j = state.stateIndex;
    int k = 0;
    while (k < data.length)
    {
      // i advances by one and j by S[i], the two entries swap, and S[(S[i] + S[j]) % 256] is XORed
      // into the byte.
      int m = (i + 1) % 256;
      int n = (j + state.stateTable[m]) % 256;
      int swap = state.stateTable[m];
      state.stateTable[m] = state.stateTable[n];
      state.stateTable[n] = swap;
      int t = (state.stateTable[m] + state.stateTable[n]) % 256;
      byte b = data[k];
      data[k] = (byte)(b ^ state.stateTable[t]);
      i = m;
      j = n;
      k++;
    }
    state.keyIndex = i;
    state.stateIndex = j;
    return data;
  }

  private static class RC4State
  {
    /**
     * stateTable holds a permutation of 0..255, and keyIndex and stateIndex are the running i and
     * j counters of the keystream.
     */
    public int[] stateTable = new int[256];
    public int keyIndex;
    public int stateIndex;
  }
}
