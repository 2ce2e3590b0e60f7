package com.dalmevo.pomodoro;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int white=0x7f050264;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification=0x7f070083;
    public static int ic_small_icon=0x7f070084;
    public static int ic_start=0x7f070085;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon=0x7f0700a3;
    public static int node_modules_reactnavigation_elements_src_assets_backicon=0x7f0700a4;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f0700a5;
    public static int src_assets_images_allownotification=0x7f0700b3;
    public static int src_assets_images_batteryoptimization=0x7f0700b4;
    public static int src_assets_images_shadow=0x7f0700b5;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f090034;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int bird=0x7f0e0000;
    public static int cuckoo=0x7f0e0003;
    public static int knock=0x7f0e0006;
    public static int notification_sound=0x7f0e0007;
    public static int pomodoro=0x7f0e0008;
    public static int rooster=0x7f0e0009;
    public static int start=0x7f0e000a;
    public static int whistle=0x7f0e000b;
  }

  public static final class string {
    private string() {}

    public static int BASE_URL=0x7f0f0000;
    public static int ENV=0x7f0f0001;
    public static int GOOGLE_SIGNIN_IOS_CLIENT_ID=0x7f0f0002;
    public static int GOOGLE_SIGNIN_WEB_CLIENT_ID=0x7f0f0003;
    public static int REALM_APP_ID=0x7f0f0004;
    public static int app_name=0x7f0f0022;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0f0045;
    public static int default_web_client_id=0x7f0f0059;
    public static int firebase_database_url=0x7f0f005e;
    public static int gcm_defaultSenderId=0x7f0f005f;
    public static int google_api_key=0x7f0f0060;
    public static int google_app_id=0x7f0f0061;
    public static int google_crash_reporting_api_key=0x7f0f0062;
    public static int google_storage_bucket=0x7f0f0063;
    public static int project_id=0x7f0f00bc;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f10000a;
  }
}
