package net.fenmeno.mizzle;

public final class R {
    private R() {}

    public static final class id {
        public static int w_root = 2131099742, w_place = 2131099741, w_temp = 2131099743, w_glyph = 2131099740, w_text = 2131099744;
        public static int w_days = 2131099739, d0 = 2131099689, d1 = 2131099690, d2 = 2131099691, w_alert = 2131099738;
        public static int hi1 = 2131099695, hi2 = 2131099696, hi3 = 2131099697, hi4 = 2131099698;
        public static int ht1 = 2131099704, ht2 = 2131099705, ht3 = 2131099706, ht4 = 2131099707;
        public static int hl1 = 2131099700, hl2 = 2131099701, hl3 = 2131099702, hl4 = 2131099703;

        private id() {}
    }
    public static final class drawable {
        public static int ic_bg = 2131034113, widget_bg = 2131034134;
        public static int ic_fg = 2131034120;
        public static int ic_alert = 2131034112;

        private drawable() {}
    }
    public static final class xml {
        public static int widget_small = 2131558402, widget_medium = 2131558401, widget_large = 2131558400;

        private xml() {}
    }
    public static final class color {
        public static int sky = 2130903046, w_soft = 2130903047, w_text = 2130903048;

        private color() {}
    }
    public static final class layout {
        public static int widget_row = 2131230731;
        public static int widget_small = 2131230732, widget_medium = 2131230730, widget_tall = 2131230733, widget_large = 2131230729;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }
    public static final class string {
        public static int widget_small = 2131361803, widget_medium = 2131361802, widget_large = 2131361801;

        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }
}
