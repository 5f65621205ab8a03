/*
 * Gives an emptiness check that treats null as empty, and a string hash computed as hash = hash *
 * 31 + char over every character, with int overflow wrapping.
 */
package com.jaldanix.do_.do_.codec;

import java.util.regex.Pattern;

public class StringUtils
{
  private static final Pattern newlinePattern = Pattern.compile("([\t\r\n])+");

  public static boolean isEmpty(String text)
  {
    return (text == null) || (text.length() <= 0);
  }

  public static int hashCode(String text)
  {
    int index = 0;
    int hash;
    // A null text throws NullPointerException here, and an empty string hashes to 0.
    if (text.length() > 0)
    {
      char[] chars = text.toCharArray();
      hash = 0;
      while (index < chars.length)
      {
        hash = hash * 31 + chars[index];
        index++;
      }
    }
    else
    {
      hash = 0;
    }
    return hash;
  }
}
