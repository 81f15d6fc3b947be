package com.privavio.gaterusher.resources;

public final class R {

    private R() {}

    public static final class string {
        public static final int ll_app_key = 2131492977;
        public static final int ll_default_places_channel_description = 2131492978;
        public static final int ll_default_places_channel_id = 2131492979;
        public static final int ll_default_places_channel_name = 2131492980;
        public static final int ll_default_push_channel_description = 2131492981;
        public static final int ll_default_push_channel_id = 2131492982;
        public static final int ll_default_push_channel_name = 2131492983;
        public static final int ll_gcm_sender_id = 2131492984;

        private string() {}
    }

    public static final class integer {
        public static final int ll_session_timeout_seconds = 2131230725;

        private integer() {}
    }

    public static final class drawable {
        public static final int icon = 2131099831;

        private drawable() {}
    }

    public static final class bool {
        public static final int ll_fcm_push_services_enabled = 2130903043;
        public static final int ll_places_background_service_enabled = 2130903044;
        public static final int ll_places_enabled = 2130903045;
        public static final int ll_push_tracking_activity_enabled = 2130903046;
        public static final int ll_referral_receiver_enabled = 2130903047;

        private bool() {}
    }
}
