package io.guard.luna.callScreening;

public final class R {
    private R() {}

    public static final class string {
        public static int cs_overlay_channel_name      = 0x7f120065;
        public static int cs_overlay_notification_text = 0x7f120066;
        public static int cs_overlay_notification_title = 0x7f120067;
        public static int cs_identify_call_by          = 0x7f120064;
        private string() {}
    }

    public static final class layout {
        public static int cs_overlay_popup = 0x7f0d0021;
        private layout() {}
    }

    public static final class id {
        public static int cs_content_row     = 0x7f0a00a9;
        public static int cs_close           = 0x7f0a00a8;
        public static int cs_logo            = 0x7f0a00ae;
        public static int cs_divider         = 0x7f0a00aa;
        public static int cs_name            = 0x7f0a00af;
        public static int cs_location        = 0x7f0a00ad;
        public static int cs_label           = 0x7f0a00ac;
        public static int cs_status_icon     = 0x7f0a00b0;
        public static int cs_footer_label    = 0x7f0a00ab;
        private id() {}
    }

    public static final class drawable {
        public static int cs_ic_phone  = 0x7f0800d3;
        public static int cs_ic_close  = 0x7f0800d2;
        private drawable() {}
    }

    public static final class font {
        public static int inter_medium  = 0x7f090000;
        public static int inter_regular = 0x7f090001;
        private font() {}
    }

    public static final class style {
        public static int Theme_GuardioCallScreening           = 0x7f130281;
        public static int Theme_GuardioCallScreening_Lockscreen = 0x7f130282;
        private style() {}
    }
}
