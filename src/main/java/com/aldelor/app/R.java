package com.aldelor.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_brand = 0x7f040000;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f090000;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0b0000;

    private xml() {}
  }
}
