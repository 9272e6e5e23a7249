package com.example;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0010;
        public static int action_save = 0x7f0a000a;
        public static int action_save_push = 0x7f0a000b;
        public static int action_new_file = 0x7f0a0007;
        public static int action_new_folder = 0x7f0a0008;
        public static int action_export_file = 0x7f0a0003;
        public static int action_open_device = 0x7f0a0009;
        public static int action_ftp_console = 0x7f0a0005;
        public static int action_connect_ftp = 0x7f0a0001;
        public static int tab_local = 0x7f0a0065;
        public static int tab_remote = 0x7f0a0066;
        public static int empty_workspace_title = 0x7f0a001e;
        public static int empty_workspace_subtitle = 0x7f0a001d;
        public static int action_themes = 0x7f0a000d;
        public static int action_settings = 0x7f0a000c;
        public static int action_command_palette = 0x7f0a0000;
        public static int action_goto_line = 0x7f0a0006;
        public static int action_find_replace = 0x7f0a0004;
        public static int action_explorer = 0x7f0a0002;
        public static int action_toggle_comment = 0x7f0a000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int img_workspace_hero = 0x7f040009;
        public static int img_workspace_hero_dark_cozy = 0x7f04000b;
        public static int img_workspace_hero_cozy = 0x7f04000a;
        public static int img_workspace_hero_light = 0x7f04000c;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_bramblecode_fg = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }

    public static final class font {
        private font() {}
        public static int inter = 0x7f050000;
        public static int jetbrains_mono = 0x7f050001;
        public static int space_grotesk = 0x7f050002;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f0b000a;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f020002;
        public static int white = 0x7f02000e;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
    }
}
