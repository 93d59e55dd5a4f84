package ru.dalvirex.android;

/**
 * R class with resource ids.
 */
public final class R {

  private R() {
    // Private empty constructor.
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {
      // Private empty constructor
    }
  }

  public static final class string {

    public static int google_app_id = 2131755080;
    public static int google_api_key = 2131755079;
    public static int google_crash_reporting_api_key = 2131755081;
    public static int google_storage_bucket = 2131755082;
    public static int project_id = 2131755191;
    public static int gcm_defaultSenderId = 2131755078;

    private string() {
      // Private empty constructor.
    }
  }

  public static final class drawable {

    public static int gar_chat_hero = 2131165337;

    private drawable() {
      // Private empty constructor.
    }

  }

  public static final class color {

    public static int icon_background = 2131034218;

    private color() {
      // Private empty constructor.
    }

  }

  public static final class style {

    public static int Theme_DalviRex = 2131821095;

    private style() {
      // Private empty constructor.
    }

  }

}
