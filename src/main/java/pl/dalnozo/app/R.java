package pl.dalnozo.app;

/// Resource identifiers used by the application.
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int firmotakt_icon = 0x7f040013;
        public static int ic_clock = 0x7f040016;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
    }
}
