package com.cyvilio.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165298;
  }

  public static final class style {
    private style() {}

    public static int Theme_CyviLio = 2131624206;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131755009;

    public static int file_paths = 2131755010;
  }
}
