package com.dorrorio;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int app_banner = 0x7f010000;
        public static int app_icon = 0x7f010001;
        public static int ic_clock = 0x7f010002;

        private drawable() {
        }
    }

    public static final class string {
        public static int a11y_action = 0x7f020000;
        public static int a11y_adjust = 0x7f020001;
        public static int about_body = 0x7f020002;
        public static int about_section = 0x7f020003;
        public static int about_title = 0x7f020004;
        public static int app_name = 0x7f020005;
        public static int app_version = 0x7f020006;
        public static int appearance_section = 0x7f020007;
        public static int back = 0x7f020008;
        public static int background = 0x7f020009;
        public static int background_opacity = 0x7f02000A;
        public static int black = 0x7f02000B;
        public static int blue = 0x7f02000C;
        public static int bottom_left = 0x7f02000D;
        public static int bottom_right = 0x7f02000E;
        public static int cancel = 0x7f02000F;
        public static int clock_position = 0x7f020010;
        public static int clock_section = 0x7f020011;
        public static int close = 0x7f020012;
        public static int dark = 0x7f020013;
        public static int date = 0x7f020014;
        public static int error_background = 0x7f020015;
        public static int error_boot = 0x7f020016;
        public static int error_foreground = 0x7f020017;
        public static int error_legacy = 0x7f020018;
        public static int error_overlay = 0x7f020019;
        public static int error_permission = 0x7f02001A;
        public static int error_permission_removed = 0x7f02001B;
        public static int error_reconcile = 0x7f02001C;
        public static int error_restore = 0x7f02001D;
        public static int error_save = 0x7f02001E;
        public static int error_service_read = 0x7f02001F;
        public static int error_service_update = 0x7f020020;
        public static int extra_large = 0x7f020021;
        public static int floating_clock = 0x7f020022;
        public static int font_color = 0x7f020023;
        public static int font_size = 0x7f020024;
        public static int grant = 0x7f020025;
        public static int granted = 0x7f020026;
        public static int green = 0x7f020027;
        public static int horizontal_offset = 0x7f020028;
        public static int hour24 = 0x7f020029;
        public static int how_to_enable = 0x7f02002A;
        public static int language = 0x7f02002B;
        public static int large = 0x7f02002C;
        public static int live_preview = 0x7f02002D;
        public static int loading = 0x7f02002E;
        public static int medium = 0x7f02002F;
        public static int navigation_hint = 0x7f020030;
        public static int none = 0x7f020031;
        public static int notification_channel = 0x7f020032;
        public static int notification_text = 0x7f020033;
        public static int notification_title = 0x7f020034;
        public static int off = 0x7f020035;
        public static int oled_hint = 0x7f020036;
        public static int oled_shift = 0x7f020037;
        public static int on = 0x7f020038;
        public static int open_system_settings = 0x7f020039;
        public static int open_tv_settings = 0x7f02003A;
        public static int overlay_opacity_notice = 0x7f02003B;
        public static int overlay_permission = 0x7f02003C;
        public static int permission_explanation = 0x7f02003D;
        public static int permission_oem_note = 0x7f02003E;
        public static int permission_other_path = 0x7f02003F;
        public static int permission_path = 0x7f020040;
        public static int permission_required = 0x7f020041;
        public static int permission_still_missing = 0x7f020042;
        public static int permission_xiaomi_path = 0x7f020043;
        public static int position_section = 0x7f020044;
        public static int red = 0x7f020045;
        public static int scroll_help = 0x7f020046;
        public static int seconds = 0x7f020047;
        public static int settings_subtitle = 0x7f020048;
        public static int settings_unavailable = 0x7f020049;
        public static int small = 0x7f02004A;
        public static int start_on_boot = 0x7f02004B;
        public static int status_disabled = 0x7f02004C;
        public static int status_enabled = 0x7f02004D;
        public static int status_permission = 0x7f02004E;
        public static int stop_clock = 0x7f02004F;
        public static int system_section = 0x7f020050;
        public static int text_opacity = 0x7f020051;
        public static int text_shadow = 0x7f020052;
        public static int top_left = 0x7f020053;
        public static int top_right = 0x7f020054;
        public static int vertical_offset = 0x7f020055;
        public static int weekday = 0x7f020056;
        public static int white = 0x7f020057;
        public static int yellow = 0x7f020058;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f040000;
        public static int data_extraction_rules = 0x7f040001;

        private xml() {
        }
    }
}
