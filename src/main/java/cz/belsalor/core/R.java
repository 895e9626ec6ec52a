package cz.belsalor.core;

public final class R {
    public static final class color {
        public static final int mj_grayscale_8 = 2130968577;
        public static final int notification_bg_color = 2130968576;
    }
    public static final class drawable {
        public static final int icn_notification_bar = 2130837504;
        public static final int icon = 2130837505;
        public static final int notif_back_gray_light = 2130837506;
        public static final int notif_back_light = 2130837507;
        public static final int notif_icon_outline_144 = 2130837508;
        public static final int notif_icon_outline_24 = 2130837509;
        public static final int notif_next_gray_light = 2130837510;
        public static final int notif_next_light = 2130837511;
        public static final int notif_offline = 2130837512;
        public static final int notif_pause_light = 2130837513;
        public static final int notif_play = 2130837514;
        public static final int notif_play_light = 2130837515;
        public static final int notif_play_silhouette = 2130837516;
    }
    public static final class id {
        public static final int close = 2131165186;
        public static final int controls = 2131165185;
        public static final int coverart = 2131165184;
        public static final int firstLine = 2131165187;
        public static final int nextBtn = 2131165193;
        public static final int nextBtnDisabled = 2131165194;
        public static final int pauseBtn = 2131165192;
        public static final int playBtn = 2131165191;
        public static final int previousBtn = 2131165189;
        public static final int previousBtnDisabled = 2131165190;
        public static final int secondLine = 2131165188;
    }
    public static final class layout {
        public static final int notification_bar = 2130903040;
    }
    public static final class string {
        public static final int app_id = 2131034112;
        public static final int app_name = 2131034113;
    }
    public static final class style {
        public static final int MjNotificationButton = 2131099648;
    }
}
