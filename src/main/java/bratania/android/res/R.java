package bratania.android.res;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int res_f869b0ab__display_name = 2130968876;

    public static final int res_f869b0ab__dx = 2130968877;

    public static final int res_f869b0ab__dy = 2130968878;

    public static final int res_f869b0ab__font = 2130968879;

    public static final int res_f869b0ab__font__style = 2130968880;

    public static final int res_f869b0ab__fonts = 2130968881;

    public static final int res_f869b0ab__padding_bottom = 2130968882;

    public static final int res_f869b0ab__padding_left = 2130968883;

    public static final int res_f869b0ab__padding_right = 2130968884;

    public static final int res_f869b0ab__padding_top = 2130968885;

    public static final int res_f869b0ab__uri = 2130968886;
  }

  public static final class bool {
    private bool() {}

    public static final int res_f869b0ab__apis__10_plus = 2131034118;

    public static final int res_f869b0ab__apis__11_plus = 2131034119;

    public static final int res_f869b0ab__apis__12_plus = 2131034120;

    public static final int res_f869b0ab__apis__13_plus = 2131034121;

    public static final int res_f869b0ab__apis__14_plus = 2131034122;

    public static final int res_f869b0ab__apis__15_plus = 2131034123;

    public static final int res_f869b0ab__apis__16_plus = 2131034124;

    public static final int res_f869b0ab__apis__17_plus = 2131034125;

    public static final int res_f869b0ab__apis__18_plus = 2131034126;

    public static final int res_f869b0ab__apis__19_plus = 2131034127;

    public static final int res_f869b0ab__apis__20_plus = 2131034128;

    public static final int res_f869b0ab__apis__21_plus = 2131034129;

    public static final int res_f869b0ab__apis__22_plus = 2131034130;

    public static final int res_f869b0ab__apis__23_plus = 2131034131;

    public static final int res_f869b0ab__apis__24_plus = 2131034132;

    public static final int res_f869b0ab__apis__25_plus = 2131034133;

    public static final int res_f869b0ab__apis__26_plus = 2131034134;

    public static final int res_f869b0ab__apis__27_plus = 2131034135;

    public static final int res_f869b0ab__apis__28_plus = 2131034136;

    public static final int res_f869b0ab__apis__29_plus = 2131034137;

    public static final int res_f869b0ab__apis__30_plus = 2131034138;

    public static final int res_f869b0ab__apis__4_plus = 2131034139;

    public static final int res_f869b0ab__apis__5_plus = 2131034140;

    public static final int res_f869b0ab__apis__6_plus = 2131034141;

    public static final int res_f869b0ab__apis__7_plus = 2131034142;

    public static final int res_f869b0ab__apis__8_plus = 2131034143;

    public static final int res_f869b0ab__apis__9_plus = 2131034144;

    public static final int res_f869b0ab__apis__less_than_10 = 2131034145;

    public static final int res_f869b0ab__apis__less_than_11 = 2131034146;

    public static final int res_f869b0ab__apis__less_than_12 = 2131034147;

    public static final int res_f869b0ab__apis__less_than_13 = 2131034148;

    public static final int res_f869b0ab__apis__less_than_14 = 2131034149;

    public static final int res_f869b0ab__apis__less_than_15 = 2131034150;

    public static final int res_f869b0ab__apis__less_than_16 = 2131034151;

    public static final int res_f869b0ab__apis__less_than_17 = 2131034152;

    public static final int res_f869b0ab__apis__less_than_18 = 2131034153;

    public static final int res_f869b0ab__apis__less_than_19 = 2131034154;

    public static final int res_f869b0ab__apis__less_than_20 = 2131034155;

    public static final int res_f869b0ab__apis__less_than_21 = 2131034156;

    public static final int res_f869b0ab__apis__less_than_22 = 2131034157;

    public static final int res_f869b0ab__apis__less_than_23 = 2131034158;

    public static final int res_f869b0ab__apis__less_than_24 = 2131034159;

    public static final int res_f869b0ab__apis__less_than_25 = 2131034160;

    public static final int res_f869b0ab__apis__less_than_26 = 2131034161;

    public static final int res_f869b0ab__apis__less_than_27 = 2131034162;

    public static final int res_f869b0ab__apis__less_than_28 = 2131034163;

    public static final int res_f869b0ab__apis__less_than_29 = 2131034164;

    public static final int res_f869b0ab__apis__less_than_30 = 2131034165;

    public static final int res_f869b0ab__apis__less_than_4 = 2131034166;

    public static final int res_f869b0ab__apis__less_than_5 = 2131034167;

    public static final int res_f869b0ab__apis__less_than_6 = 2131034168;

    public static final int res_f869b0ab__apis__less_than_7 = 2131034169;

    public static final int res_f869b0ab__apis__less_than_8 = 2131034170;

    public static final int res_f869b0ab__apis__less_than_9 = 2131034171;
  }

  public static final class dimen {
    private dimen() {}

    public static final int res_f869b0ab__app_widget__margin = 2131165400;

    public static final int res_f869b0ab__app_widget__min_width_1_cell = 2131165401;

    public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 2131165402;

    public static final int res_f869b0ab__app_widget__min_width_2_cells = 2131165403;

    public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 2131165404;

    public static final int res_f869b0ab__app_widget__min_width_3_cells = 2131165405;

    public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 2131165406;

    public static final int res_f869b0ab__app_widget__min_width_4_cells = 2131165407;

    public static final int res_f869b0ab__app_widget__min_width_5_cells = 2131165408;

    public static final int res_f869b0ab__app_widget__min_width_6_cells = 2131165409;
  }

  public static final class id {
    private id() {}

    public static final int bold = 2131296316;

    public static final int italic = 2131296461;

    public static final int normal = 2131296487;
  }

  public static final class styleable {
    private styleable() {}

    public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;

    public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;

    public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;

    public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;

    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;

    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;

    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;

    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;

    public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;

    public static final int[] Res_f869b0ab_Font = {
      2130968876, 2130968877, 2130968878, 2130968880, 2130968882, 2130968883, 2130968884,
      2130968885, 2130968886 };
  }
}
