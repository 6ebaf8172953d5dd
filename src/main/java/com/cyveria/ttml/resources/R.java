package com.cyveria.ttml.resources;

public final class R {


    private R() {
    }

    public static final class id {

        private id() {
        }

        public static final int tp_ad_choices_container = 2131165325;
        public static final int tp_ll_nativebanner = 2131165326;
        public static final int tp_native_ad_choice = 2131165327;
        public static final int tp_native_cta_btn = 2131165328;
        public static final int tp_native_icon_image = 2131165329;
        public static final int tp_native_star = 2131165330;
        public static final int tp_native_text = 2131165331;
        public static final int tp_native_title = 2131165332;
        public static final int tp_star_container = 2131165333;
        public static final int tp_star_score = 2131165334;
    }


    public static final class layout {

        private layout() {
        }

        public static final int native_banner_ad_unit = 2131296285;

    }


    public static final class xml {

        private xml() {
        }

        public static final int network_config = 2131623937;

    }

}
