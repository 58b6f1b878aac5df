package io.guard.luna.browsingProtection;

public final class R {
    private R() {}

    public static final class string {
        public static int accessibility_service_description = 0x7f12001b;
        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f150000;
        private xml() {}
    }
}
