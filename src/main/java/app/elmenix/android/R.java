package app.elmenix.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_brand = 2130968577;
    public static int brand = 2130968578;
    public static int feedback_send = 2130968598;
    public static int guide_book = 2130968601;
    public static int guide_sparkles = 2130968602;
    public static int guide_ticket = 2130968603;
    public static int launcher_art = 2130968610;
    public static int launcher_foreground = 2130968611;
    public static int lesson_languages = 2130968612;
    public static int lesson_stop = 2130968613;
    public static int lesson_volume = 2130968614;
    public static int module0 = 2130968615;
    public static int module1 = 2130968616;
    public static int module2 = 2130968617;
    public static int module3 = 2130968618;
    public static int module4 = 2130968619;
    public static int module5 = 2130968620;
    public static int navigation_back = 2130968621;
    public static int practice_correct = 2130968635;
    public static int practice_incorrect = 2130968636;
    public static int practice_thinking = 2130968637;
    public static int profile_level = 2130968638;
    public static int profile_person = 2130968639;
    public static int profile_preferences = 2130968640;
    public static int profile_security = 2130968641;
    public static int profile_sign_out = 2130968642;
    public static int startup_empty = 2130968643;
    public static int webnavcourses = 2130968644;
    public static int webnavcoursesselected = 2130968645;
    public static int webnavextension = 2130968646;
    public static int webnavextensionselected = 2130968647;
    public static int webnavhome = 2130968648;
    public static int webnavhomeselected = 2130968649;
    public static int webnavsettings = 2130968650;
    public static int webnavsettingsselected = 2130968651;
    public static int word_issue = 2130968652;
    public static int chevron_up = 2130968653;
    public static int chevron_down = 2130968654;

    private drawable() {}
  }

  public static final class font {
    public static int sayyadmsans_400 = 2131034112;
    public static int sayyadmsans_500 = 2131034113;
    public static int sayyadmsans_600 = 2131034114;
    public static int sayyadmsans_700 = 2131034115;
    public static int sayyadmsans_800 = 2131034116;
    public static int sayyadmsans_900 = 2131034117;
    public static int sayyanunito_400 = 2131034118;
    public static int sayyanunito_500 = 2131034119;
    public static int sayyanunito_600 = 2131034120;
    public static int sayyanunito_700 = 2131034121;
    public static int sayyanunito_800 = 2131034122;
    public static int sayyanunito_900 = 2131034123;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    private mipmap() {}
  }

  public static final class raw {
    public static int awesome = 2131361792;
    public static int excellent = 2131361793;
    public static int great = 2131361795;
    public static int login_bird = 2131361796;
    public static int mixing = 2131361797;
    public static int nice_job = 2131361798;
    public static int reveal = 2131361799;
    public static int try_again = 2131361800;

    private raw() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 2131427360;
    public static int google_api_key = 2131427361;
    public static int google_app_id = 2131427362;
    public static int google_crash_reporting_api_key = 2131427363;
    public static int google_storage_bucket = 2131427364;
    public static int project_id = 2131427426;

    private string() {}
  }

  public static final class style {
    public static int Theme_ElmeNix = 2131492874;
    public static int Theme_ElmeNix_Base = 2131492875;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131623936;

    private xml() {}
  }
}
