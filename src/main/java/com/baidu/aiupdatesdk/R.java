package com.baidu.aiupdatesdk;

public final class R
{
  public static final class xml
  {
    public static final int bdp_update_filepaths = 2131165184;
  }

  public static final class string
  {
    public static final int bdp_update_appsearch_involke_fail = 2131296457;
    public static final int bdp_update_as_download_complete = 2131296458;
    public static final int bdp_update_as_notify_tip = 2131296459;
    public static final int bdp_update_as_notify_title = 2131296460;
    public static final int bdp_update_download_complete = 2131296461;
    public static final int bdp_update_install_file_not_exist = 2131296462;
    public static final int bdp_update_not_net_error = 2131296463;
    public static final int bdp_update_request_net_error = 2131296464;
    public static final int bdp_update_tip_waiting = 2131296465;
  }

  public static final class drawable
  {
    public static final int bdp_update_logo = 2130837591;
  }
}
