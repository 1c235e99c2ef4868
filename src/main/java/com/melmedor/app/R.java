package com.melmedor.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_notify = 2131230844;
    public static int ic_dtb = 2131230843;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2131820544;
  }
  public static final class string {
    private string() {}
    public static int gcm_defaultSenderId = 2131624006;
    public static int google_api_key = 2131624010;
    public static int google_app_id = 2131624011;
    public static int project_id = 2131624012;
    public static int default_web_client_id = 2131623994;
  }
}
