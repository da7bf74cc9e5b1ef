package cl.dalbelor.till;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_till = 2130968576;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131230720;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131296256;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131427328;

    public static int device_filter = 2131427329;

    public static int network_local = 2131427330;

    public static int network_production = 2131427331;

    public static int network_test = 2131427332;
  }
}
