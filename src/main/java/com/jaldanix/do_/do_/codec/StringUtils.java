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
    int j = 0;
    int k;
    if (text.length() > 0)
    {
      char[] chars = text.toCharArray();
      k = 0;
      while (j < chars.length)
      {
        k = k * 31 + chars[j];
        j++;
      }
    }
    else
    {
      k = 0;
    }
    return k;
  }
}
