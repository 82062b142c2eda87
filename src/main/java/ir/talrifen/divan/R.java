package ir.talrifen.divan;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0002;
        public static int home     = 0x7f0a0010;
        public static int about    = 0x7f0a0000;
        public static int search   = 0x7f0a0050;
        public static int fal      = 0x7f0a000f;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f020004;
        public static int splash         = 0x7f020007;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher    = 0x7f040006;
        public static int ic_launcher_fg = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class font {
        public static int iransansx_regular = 0x7f050001;
        public static int iransansx_bold    = 0x7f050000;

        private font() {}
    }

    public static final class style {
        public static int Theme_TalrifenDivan = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules          = 0x7f0d0000;
        public static int locales_config        = 0x7f0d0003;
        public static int file_paths            = 0x7f0d0002;
        public static int network_security_config = 0x7f0d0004;

        private xml() {}
    }
}
