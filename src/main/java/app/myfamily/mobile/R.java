package app.myfamily.mobile;

/**
 * Resources generated at build time by aapt2 from this module's res/ directory.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class drawable {
    public static int brand_gradient = 2131230841;
    public static int ic_launcher_foreground = 2131230890;
    public static int ic_stat_family = 2131230902;
    public static int splash = 2131230978;
    public static int splash_icon = 2131230979;

    private drawable() {}
  }

  public static final class color {
    public static int brandDeep = 2131099682;
    public static int canvas = 2131099697;
    public static int colorAccent = 2131099702;
    public static int colorPrimary = 2131099703;
    public static int colorPrimaryDark = 2131099704;
    public static int surface = 2131100434;

    private color() {}
  }

  public static final class bool {
    public static int lightNavigationBar = 2131034117;

    private bool() {}
  }

  public static final class string {
    public static int app_name = 2131755038;
    public static int package_name = 2131755206;
    public static int custom_url_scheme = 2131755082;
    public static int title_activity_main = 2131755219;
    /** Notification channel names. */
    public static int channel_calendar = 2131755053;
    public static int channel_chores = 2131755054;
    public static int channel_gifts = 2131755057;
    public static int channel_family = 2131755056;
    public static int channel_documents = 2131755055;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBar = 2131820556;
    public static int AppTheme_NoActionBarLaunch = 2131820557;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131951617;
    public static int file_paths = 2131951619;
    public static int data_extraction_rules = 2131951618;
    public static int backup_rules = 2131951616;

    private xml() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;

    private layout() {}
  }
}
