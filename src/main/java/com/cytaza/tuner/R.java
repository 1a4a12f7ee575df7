package com.cytaza.tuner;

public final class R {
  private R() {}

  public static final class array {
    public static int fire_modes_array = 0x7f030000;

    public static int ramp_modes_array = 0x7f030001;

    private array() {}
  }

  public static final class color {
    public static int black = 0x7f060021;

    public static int dropdown_popup_surface = 0x7f06005a;

    public static int dropdown_stroke = 0x7f06005b;

    public static int dropdown_surface = 0x7f06005c;

    public static int ic_launcher_background = 0x7f060063;

    public static int white = 0x7f060307;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080091;

    public static int ic_launcher_foreground = 0x7f080092;

    public static int spinner_mode_background = 0x7f0800e3;

    private drawable() {}
  }

  public static final class id {
    public static int apply_button = 0x7f090050;

    public static int bleList = 0x7f09005d;

    public static int bleTitle = 0x7f09005e;

    public static int checkBox = 0x7f090072;

    public static int constraintLayout2 = 0x7f090080;

    public static int decrement = 0x7f090092;

    public static int entry = 0x7f0900b9;

    public static int enum_value = 0x7f0900ba;

    public static int increment = 0x7f0900e6;

    public static int label = 0x7f0900ef;

    public static int main = 0x7f0900fb;

    public static int message = 0x7f090115;

    public static int settingsList = 0x7f090190;

    public static int spinner = 0x7f0901a2;

    public static int title = 0x7f0901d7;

    public static int tvAddress = 0x7f0901e6;

    public static int tvDevice = 0x7f0901e7;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    public static int ble_item = 0x7f0c001d;

    public static int setting_apply_button = 0x7f0c006c;

    public static int setting_checkbox = 0x7f0c006d;

    public static int setting_dropdown = 0x7f0c006e;

    public static int setting_enum_text_entry = 0x7f0c006f;

    public static int setting_header = 0x7f0c0070;

    public static int setting_help_sheet = 0x7f0c0071;

    public static int setting_number_entry = 0x7f0c0072;

    public static int setting_password_entry = 0x7f0c0073;

    public static int setting_read_onlye_text = 0x7f0c0074;

    public static int setting_text_entry = 0x7f0c0075;

    public static int settings_main = 0x7f0c0076;

    public static int spinner_large_centered_dropdown_item = 0x7f0c0077;

    public static int spinner_large_centered_item = 0x7f0c0078;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_Tuner = 0x7f110078;

    public static int Theme_Tuner = 0x7f110272;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    private xml() {}
  }
}
