package ru.sydetro.student;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060033;
    public static int iconBackground = 0x7f06006f;
    public static int notification_icon_color = 0x7f0603ab;
    public static int splashscreen_background = 0x7f0603ba;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800ac;
    public static int notification_icon = 0x7f0800fc;
    public static int rn_edit_text_material = 0x7f08010b;
    public static int splashscreen_logo = 0x7f08010d;
    public static int web_assets_assets_brand_wavea = 0x7f080111;
    public static int web_assets_assets_brand_wavesquare = 0x7f080112;
    public static int web_assets_assets_brand_wavetall = 0x7f080113;
    public static int web_assets_assets_brand_wavewide = 0x7f080114;
    public static int web_assets_node_modules_exporouter_assets_arrow_down = 0x7f080115;
    public static int web_assets_node_modules_exporouter_assets_arrow_right = 0x7f080116;
    public static int web_assets_node_modules_exporouter_assets_checkmark = 0x7f080117;
    public static int web_assets_node_modules_exporouter_assets_error = 0x7f080118;
    public static int web_assets_node_modules_exporouter_assets_file = 0x7f080119;
    public static int web_assets_node_modules_exporouter_assets_forward = 0x7f08011a;
    public static int web_assets_node_modules_exporouter_assets_pkg = 0x7f08011b;
    public static int web_assets_node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08011c;
    public static int web_assets_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f08011d;
    public static int web_assets_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f08011e;
    public static int web_assets_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f08011f;
    public static int web_assets_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080120;
    public static int web_assets_node_modules_exporouter_assets_sitemap = 0x7f080121;
    public static int web_assets_node_modules_exporouter_assets_unmatched = 0x7f080122;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
    public static int ic_launcher_round = 0x7f0e0004;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100001;
    public static int web_assets_assets_brand_wordmark = 0x7f100002;
    public static int web_assets_node_modules_expogooglefonts_inter_400regular_inter_400regular = 0x7f100003;
    public static int web_assets_node_modules_expogooglefonts_inter_500medium_inter_500medium = 0x7f100004;
    public static int web_assets_node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 0x7f100005;
    public static int web_assets_node_modules_expogooglefonts_inter_700bold_inter_700bold = 0x7f100006;
    public static int web_assets_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f100007;
    public static int web_assets_node_modules_expogooglefonts_unbounded_600semibold_unbounded_600semibold = 0x7f100008;
    public static int web_assets_node_modules_expogooglefonts_unbounded_700bold_unbounded_700bold = 0x7f100009;
    public static int web_assets_node_modules_expogooglefonts_unbounded_800extrabold_unbounded_800extrabold = 0x7f10000a;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001f;
    public static int expo_runtime_version = 0x7f110075;
    public static int expo_splash_screen_resize_mode = 0x7f110076;
    public static int expo_system_ui_user_interface_style = 0x7f110077;
    public static int gcm_defaultSenderId = 0x7f110088;
    public static int google_api_key = 0x7f11008c;
    public static int google_app_id = 0x7f11008d;
    public static int google_crash_reporting_api_key = 0x7f11008e;
    public static int google_storage_bucket = 0x7f11008f;
    public static int project_id = 0x7f110156;
    public static int react_native_dev_server_ip = 0x7f11015a;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120265;
  }
}
