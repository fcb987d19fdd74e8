package bratania.android.temp_file_provider;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
        public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
        public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
        public static final int[] Res_f869b0ab_Font = new int[] {
                0x7f04012c,
                0x7f04012d,
                0x7f04012e,
                0x7f040130,
                0x7f040132,
                0x7f040133,
                0x7f040134,
                0x7f040135,
                0x7f040136
        };
    }

    public static final class id {
        private id() {
        }

        public static final int bold = 0x7f09003c;
        public static final int italic = 0x7f0900cd;
        public static final int normal = 0x7f0900e7;
    }

    public static final class dimen {
        private dimen() {
        }

        // BEGIN: For Widgets.
        public static final int res_f869b0ab__app_widget__margin = 0x7f0700d8;
        public static final int res_f869b0ab__app_widget__min_width_1_cell = 0x7f0700d9;
        public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f0700da;
        public static final int res_f869b0ab__app_widget__min_width_2_cells = 0x7f0700db;
        public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f0700dc;
        public static final int res_f869b0ab__app_widget__min_width_3_cells = 0x7f0700dd;
        public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f0700de;
        public static final int res_f869b0ab__app_widget__min_width_4_cells = 0x7f0700df;
        public static final int res_f869b0ab__app_widget__min_width_5_cells = 0x7f0700e0;
        public static final int res_f869b0ab__app_widget__min_width_6_cells = 0x7f0700e1;
        // END: For Widgets.
    }

    public static final class bool {
        private bool() {
        }

        public static final int res_f869b0ab__apis__10_plus = 0x7f050006;
        public static final int res_f869b0ab__apis__11_plus = 0x7f050007;
        public static final int res_f869b0ab__apis__12_plus = 0x7f050008;
        public static final int res_f869b0ab__apis__13_plus = 0x7f050009;
        public static final int res_f869b0ab__apis__14_plus = 0x7f05000a;
        public static final int res_f869b0ab__apis__15_plus = 0x7f05000b;
        public static final int res_f869b0ab__apis__16_plus = 0x7f05000c;
        public static final int res_f869b0ab__apis__17_plus = 0x7f05000d;
        public static final int res_f869b0ab__apis__18_plus = 0x7f05000e;
        public static final int res_f869b0ab__apis__19_plus = 0x7f05000f;
        public static final int res_f869b0ab__apis__20_plus = 0x7f050010;
        public static final int res_f869b0ab__apis__21_plus = 0x7f050011;
        public static final int res_f869b0ab__apis__22_plus = 0x7f050012;
        public static final int res_f869b0ab__apis__23_plus = 0x7f050013;
        public static final int res_f869b0ab__apis__24_plus = 0x7f050014;
        public static final int res_f869b0ab__apis__25_plus = 0x7f050015;
        public static final int res_f869b0ab__apis__26_plus = 0x7f050016;
        public static final int res_f869b0ab__apis__27_plus = 0x7f050017;
        public static final int res_f869b0ab__apis__28_plus = 0x7f050018;
        public static final int res_f869b0ab__apis__29_plus = 0x7f050019;
        public static final int res_f869b0ab__apis__30_plus = 0x7f05001a;
        public static final int res_f869b0ab__apis__4_plus = 0x7f05001b;
        public static final int res_f869b0ab__apis__5_plus = 0x7f05001c;
        public static final int res_f869b0ab__apis__6_plus = 0x7f05001d;
        public static final int res_f869b0ab__apis__7_plus = 0x7f05001e;
        public static final int res_f869b0ab__apis__8_plus = 0x7f05001f;
        public static final int res_f869b0ab__apis__9_plus = 0x7f050020;
        public static final int res_f869b0ab__apis__less_than_10 = 0x7f050021;
        public static final int res_f869b0ab__apis__less_than_11 = 0x7f050022;
        public static final int res_f869b0ab__apis__less_than_12 = 0x7f050023;
        public static final int res_f869b0ab__apis__less_than_13 = 0x7f050024;
        public static final int res_f869b0ab__apis__less_than_14 = 0x7f050025;
        public static final int res_f869b0ab__apis__less_than_15 = 0x7f050026;
        public static final int res_f869b0ab__apis__less_than_16 = 0x7f050027;
        public static final int res_f869b0ab__apis__less_than_17 = 0x7f050028;
        public static final int res_f869b0ab__apis__less_than_18 = 0x7f050029;
        public static final int res_f869b0ab__apis__less_than_19 = 0x7f05002a;
        public static final int res_f869b0ab__apis__less_than_20 = 0x7f05002b;
        public static final int res_f869b0ab__apis__less_than_21 = 0x7f05002c;
        public static final int res_f869b0ab__apis__less_than_22 = 0x7f05002d;
        public static final int res_f869b0ab__apis__less_than_23 = 0x7f05002e;
        public static final int res_f869b0ab__apis__less_than_24 = 0x7f05002f;
        public static final int res_f869b0ab__apis__less_than_25 = 0x7f050030;
        public static final int res_f869b0ab__apis__less_than_26 = 0x7f050031;
        public static final int res_f869b0ab__apis__less_than_27 = 0x7f050032;
        public static final int res_f869b0ab__apis__less_than_28 = 0x7f050033;
        public static final int res_f869b0ab__apis__less_than_29 = 0x7f050034;
        public static final int res_f869b0ab__apis__less_than_30 = 0x7f050035;
        public static final int res_f869b0ab__apis__less_than_4 = 0x7f050036;
        public static final int res_f869b0ab__apis__less_than_5 = 0x7f050037;
        public static final int res_f869b0ab__apis__less_than_6 = 0x7f050038;
        public static final int res_f869b0ab__apis__less_than_7 = 0x7f050039;
        public static final int res_f869b0ab__apis__less_than_8 = 0x7f05003a;
        public static final int res_f869b0ab__apis__less_than_9 = 0x7f05003b;
    }

    public static final class attr {
        private attr() {
        }

        public static final int res_f869b0ab__display_name = 0x7f04012c;
        public static final int res_f869b0ab__dx = 0x7f04012d;
        public static final int res_f869b0ab__dy = 0x7f04012e;
        public static final int res_f869b0ab__font = 0x7f04012f;
        public static final int res_f869b0ab__font__style = 0x7f040130;
        public static final int res_f869b0ab__fonts = 0x7f040131;
        public static final int res_f869b0ab__padding_bottom = 0x7f040132;
        public static final int res_f869b0ab__padding_left = 0x7f040133;
        public static final int res_f869b0ab__padding_right = 0x7f040134;
        public static final int res_f869b0ab__padding_top = 0x7f040135;
        public static final int res_f869b0ab__uri = 0x7f040136;
    }
}
