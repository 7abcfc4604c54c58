package com.bratevo.writing.plugin;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_target = 0x7f010000;

        private drawable() {}
    }

    public static final class string {
        public static int plugin_app_name = 0x7f020000;
        public static int plugin_description = 0x7f020001;

        private string() {}
    }

    public static final class xml {
        public static int adapter_capabilities = 0x7f030000;

        private xml() {}
    }
}
