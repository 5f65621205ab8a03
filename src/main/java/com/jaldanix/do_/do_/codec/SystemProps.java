/*
 * Reads an Android system property by reflection on android.os.SystemProperties.get and returns
 * defaultValue whenever the lookup or the call fails.
 */
package com.jaldanix.do_.do_.codec;

public class SystemProps
{
  public static String get(String key, String defaultValue)
  {
    String str = defaultValue;
    try
    {
      Class propsClass = Class.forName("android.os.SystemProperties");
      str = (String)propsClass.getMethod("get", new Class[] { String.class, String.class }).invoke(null, new Object[] { key, defaultValue });
    }
    catch (Exception e)
    {
    }
    return str;
  }
}
