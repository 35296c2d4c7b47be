package app.jne.sentry;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_jne_sentry = 2130771968;
        public static int jne_official = 2130771969;

        private drawable() {
        }
    }

    public static final class string {
        public static int vehicle_bootstrap_description = 2130903049;

        private string() {
        }
    }

    public static final class style {
        public static int SentryTheme = 2130968576;

        private style() {
        }
    }

    public static final class xml {
        public static int vehicle_bootstrap_accessibility = 2131034112;

        private xml() {
        }
    }
}
