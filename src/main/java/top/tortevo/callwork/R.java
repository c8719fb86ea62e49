package top.tortevo.callwork;

/**
 * 资源 ID 汇总类。
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 2131165272;
        public static int dialog_background = 2131165271;
        private drawable() {}
    }

    public static final class id {
        public static int root = 2131230840;
        public static int scroll = 2131230842;
        public static int content = 2131230791;
        public static int header = 2131230807;
        public static int navigation = 2131230824;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class style {
        public static int BaseAppTheme = 2131558563;
        public static int AppDialogTheme = 2131558405;
        public static int AppTheme = 2131558406;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        private xml() {}
    }
}
