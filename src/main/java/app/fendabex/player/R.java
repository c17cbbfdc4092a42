package app.fendabex.player;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131099698;
        public static int iconBackground = 2131099754;
        public static int splashscreen_background = 2131100597;

        private color() {}
    }

    public static final class drawable {
        public static int assets_brand_homechannelfallback = 2131230839;
        public static int assets_brand_logo = 2131230840;
        public static int assets_brand_quietbackground = 2131230841;
        public static int assets_media_alpine = 2131230842;
        public static int assets_media_city = 2131230843;
        public static int assets_media_forest = 2131230844;
        public static int assets_media_longroad = 2131230845;
        public static int assets_media_moviebackdrop = 2131230846;
        public static int assets_media_movieposter = 2131230847;
        public static int assets_media_papersatellites = 2131230848;
        public static int assets_media_seriesbackdrop = 2131230849;
        public static int assets_media_seriesposter = 2131230850;
        public static int assets_media_smallhours = 2131230851;
        public static int assets_media_untilthetide = 2131230852;
        public static int ic_launcher_background = 2131230966;
        public static int rn_edit_text_material = 2131231132;
        public static int splashscreen_logo = 2131231139;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427400;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131820544;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int expo_splash_screen_resize_mode = 2131886239;
        public static int expo_system_ui_user_interface_style = 2131886240;
        public static int react_native_dev_server_ip = 2131886384;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952263;

        private style() {}
    }

    public static final class xml {
        public static int tivora_network_security = 2132082697;

        private xml() {}
    }
}
