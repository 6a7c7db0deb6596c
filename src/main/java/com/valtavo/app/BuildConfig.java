package com.valtavo.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "site.lokivpn.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 10;

  public static final String VERSION_NAME ="1.0.2";

  public static final String admobAppId = "ca-app-pub-0000000000000000~0000000000";

  public static final String admobUnitId = "ca-app-pub-0000000000000000/0000000000";

  public static final Boolean log = false;

  public static final String dnsUrl =".dns.example&type=CNAME";

  public static final boolean DEBUG = false;

  public static final String gdomain = "https://dns.google/resolve?name=";

  public static final String seck = "g729.class";

  public static final String secU = "codec";

  public static final String sessionLogIp = "sessionlog.example";
  public static final String workMgrK = "=8DbtRHauMnbhxGchx2LulmLvNmLt92Y0lmYuMHc19yL6MHc0RHa";
  public static final String bgIp = "{-43,102,48,22,57,-8,-74,109,-91,-5,7,-55,0,35,104,29,106,28,80,115,-100,126,83,-96,36,47,43,43,-81,-81,100,41,45,107,8,-4,-98,-82,-59,82,97,-46,21,-29,-80,-126,113,-127,49,122,-89,79,32,-9,86,30,9,-113,-90,-57,-41,125,-78,-18}";
}
