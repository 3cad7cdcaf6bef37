package com.brametro.waterworld;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name                  = 0x7f0c001e;
        public static int accessibility_service_label = 0x7f0c001c;
        public static int accessibility_service_desc  = 0x7f0c001b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_app_logo = 0x7f070057;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0f0000;
        public static int file_paths                   = 0x7f0f0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_BrameTro = 0x7f0d010a;
    }
}
