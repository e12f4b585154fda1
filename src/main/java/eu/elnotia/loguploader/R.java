package eu.elnotia.loguploader;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int enfasis = 0x7f05005a;
    public static int gris_claro = 0x7f05005f;
    public static int gris_oscuro = 0x7f050060;
    public static int md_theme_dark_background = 0x7f0502b7;
    public static int md_theme_dark_error = 0x7f0502b8;
    public static int md_theme_dark_errorContainer = 0x7f0502b9;
    public static int md_theme_dark_onBackground = 0x7f0502ba;
    public static int md_theme_dark_onError = 0x7f0502bb;
    public static int md_theme_dark_onErrorContainer = 0x7f0502bc;
    public static int md_theme_dark_onPrimary = 0x7f0502bd;
    public static int md_theme_dark_onPrimaryContainer = 0x7f0502be;
    public static int md_theme_dark_onSecondary = 0x7f0502bf;
    public static int md_theme_dark_onSecondaryContainer = 0x7f0502c0;
    public static int md_theme_dark_onSurface = 0x7f0502c1;
    public static int md_theme_dark_onSurfaceVariant = 0x7f0502c2;
    public static int md_theme_dark_onTertiary = 0x7f0502c3;
    public static int md_theme_dark_onTertiaryContainer = 0x7f0502c4;
    public static int md_theme_dark_outline = 0x7f0502c5;
    public static int md_theme_dark_primary = 0x7f0502c6;
    public static int md_theme_dark_primaryContainer = 0x7f0502c7;
    public static int md_theme_dark_secondary = 0x7f0502c8;
    public static int md_theme_dark_secondaryContainer = 0x7f0502c9;
    public static int md_theme_dark_surface = 0x7f0502ca;
    public static int md_theme_dark_surfaceVariant = 0x7f0502cb;
    public static int md_theme_dark_tertiary = 0x7f0502cc;
    public static int md_theme_dark_tertiaryContainer = 0x7f0502cd;
    public static int md_theme_light_background = 0x7f0502ce;
    public static int md_theme_light_error = 0x7f0502cf;
    public static int md_theme_light_errorContainer = 0x7f0502d0;
    public static int md_theme_light_onBackground = 0x7f0502d1;
    public static int md_theme_light_onError = 0x7f0502d2;
    public static int md_theme_light_onErrorContainer = 0x7f0502d3;
    public static int md_theme_light_onPrimary = 0x7f0502d4;
    public static int md_theme_light_onPrimaryContainer = 0x7f0502d5;
    public static int md_theme_light_onSecondary = 0x7f0502d6;
    public static int md_theme_light_onSecondaryContainer = 0x7f0502d7;
    public static int md_theme_light_onSurface = 0x7f0502d8;
    public static int md_theme_light_onSurfaceVariant = 0x7f0502d9;
    public static int md_theme_light_onTertiary = 0x7f0502da;
    public static int md_theme_light_onTertiaryContainer = 0x7f0502db;
    public static int md_theme_light_outline = 0x7f0502dc;
    public static int md_theme_light_primary = 0x7f0502dd;
    public static int md_theme_light_primaryContainer = 0x7f0502de;
    public static int md_theme_light_secondary = 0x7f0502df;
    public static int md_theme_light_secondaryContainer = 0x7f0502e0;
    public static int md_theme_light_surface = 0x7f0502e1;
    public static int md_theme_light_surfaceVariant = 0x7f0502e2;
    public static int md_theme_light_tertiary = 0x7f0502e3;
    public static int md_theme_light_tertiaryContainer = 0x7f0502e4;
    public static int negro = 0x7f05031c;
    public static int principal = 0x7f050327;
    public static int secundario = 0x7f05032e;
    public static int texto = 0x7f050335;
    public static int verde_oscuro = 0x7f05033a;
    public static int white = 0x7f05033b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification_small = 0x7f070099;
    public static int logo = 0x7f07009c;
    public static int logo_splash = 0x7f07009d;
    public static int scaled_logo = 0x7f0700e6;
    public static int splash_screen = 0x7f0700e7;
  }

  public static final class id {
    private id() {}

    public static int logoImageView = 0x7f0800db;
  }

  public static final class layout {
    private layout() {}

    public static int activity_splash = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_blanco = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
    public static int ic_launcher_round_blanco = 0x7f0d0003;
    public static int icon = 0x7f0d0004;
    public static int logo_notificaciones = 0x7f0d0005;
  }

  public static final class string {
    private string() {}

    public static int active_server_url = 0x7f0f001b;
    public static int actual_path = 0x7f0f001c;
    public static int advanced_config = 0x7f0f001d;
    public static int alias = 0x7f0f001e;
    public static int app_name = 0x7f0f0020;
    public static int app_ready = 0x7f0f0021;
    public static int back = 0x7f0f0023;
    public static int battery_opt_message = 0x7f0f0024;
    public static int battery_opt_negative = 0x7f0f0025;
    public static int battery_opt_positive = 0x7f0f0026;
    public static int battery_opt_title = 0x7f0f0027;
    public static int cancel = 0x7f0f0035;
    public static int cancel_button = 0x7f0f0036;
    public static int ch_alerts_desc = 0x7f0f0037;
    public static int ch_alerts_name = 0x7f0f0038;
    public static int ch_sync_desc = 0x7f0f0039;
    public static int ch_sync_name = 0x7f0f003a;
    public static int change_credentials = 0x7f0f003b;
    public static int change_folder = 0x7f0f003c;
    public static int choose_folder = 0x7f0f0040;
    public static int choose_server_option = 0x7f0f0041;
    public static int continue_label = 0x7f0f0045;
    public static int copy_icon_description = 0x7f0f0046;
    public static int custom_server_option = 0x7f0f0047;
    public static int custom_server_title = 0x7f0f0048;
    public static int default_server_option = 0x7f0f004b;
    public static int error_network = 0x7f0f004f;
    public static int error_timeout = 0x7f0f0050;
    public static int error_unauthorized = 0x7f0f0051;
    public static int error_unknown = 0x7f0f0052;
    public static int file_list = 0x7f0f0056;
    public static int folder_detected_message = 0x7f0f0057;
    public static int folder_detected_title = 0x7f0f0058;
    public static int invalid_alias_message = 0x7f0f005d;
    public static int login_failed_with_code = 0x7f0f005f;
    public static int login_title = 0x7f0f0060;
    public static int logout = 0x7f0f0061;
    public static int no_files_found = 0x7f0f00c7;
    public static int ntf_logs_started_text = 0x7f0f00c9;
    public static int ntf_logs_started_title = 0x7f0f00ca;
    public static int ntf_logs_state_off_text = 0x7f0f00cb;
    public static int ntf_logs_state_off_title = 0x7f0f00cc;
    public static int ntf_logs_state_on_text = 0x7f0f00cd;
    public static int ntf_logs_state_on_title = 0x7f0f00ce;
    public static int ntf_logs_stopped_text = 0x7f0f00cf;
    public static int ntf_logs_stopped_title = 0x7f0f00d0;
    public static int ntf_upload_summary_text = 0x7f0f00d1;
    public static int ntf_upload_summary_title = 0x7f0f00d2;
    public static int ntf_upload_title_done = 0x7f0f00d3;
    public static int ntf_upload_title_error = 0x7f0f00d4;
    public static int ntf_upload_title_progress = 0x7f0f00d5;
    public static int password = 0x7f0f00d8;
    public static int reason_auth = 0x7f0f00e0;
    public static int reason_idle = 0x7f0f00e1;
    public static int reason_manual = 0x7f0f00e2;
    public static int reason_network = 0x7f0f00e3;
    public static int reason_permission_lost = 0x7f0f00e4;
    public static int reason_swipe = 0x7f0f00e5;
    public static int reason_unknown = 0x7f0f00e6;
    public static int rtmp_port = 0x7f0f00e7;
    public static int rtmp_url = 0x7f0f00e8;
    public static int save = 0x7f0f00e9;
    public static int select_button = 0x7f0f00ee;
    public static int select_folder = 0x7f0f00ef;
    public static int server_base_url_live = 0x7f0f00f1;
    public static int server_base_url_rtmp = 0x7f0f00f2;
    public static int server_selection_label = 0x7f0f00f3;
    public static int server_url = 0x7f0f00f4;
    public static int tenant = 0x7f0f00fb;
    public static int uploaded = 0x7f0f00fc;
    public static int username = 0x7f0f00fd;
  }

  public static final class style {
    private style() {}

    public static int Theme_LogUploader = 0x7f100231;
    public static int Theme_LogUploader_Splash = 0x7f100232;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f120000;
  }
}
