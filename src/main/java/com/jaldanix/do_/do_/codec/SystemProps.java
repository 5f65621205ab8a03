package com.jaldanix.do_.do_.codec;

public class SystemProps
{
  public static String get(String key, String defaultValue)
  {
    String str = "";
    try
    {
      Class propsClass = Class.forName("android.os.SystemProperties");
      str = (String)propsClass.getMethod("get", new Class[] { String.class, String.class }).invoke(propsClass.newInstance(), new Object[] { key, defaultValue });
    }
    catch (Exception e)
    {
    }
    return str;
  }
}
