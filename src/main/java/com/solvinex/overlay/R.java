package com.solvinex.overlay;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int lg_stroke = 2131034208;
        public static int lg_text = 2131034209;
        public static int white = 2131034889;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class id {
        private id() {}

        public static int btnApplyCustom = 2131230819;
        public static int btnApplyLrc = 2131230820;
        public static int btnApplyStyle = 2131230821;
        public static int btnListenPerm = 2131230822;
        public static int btnOverlayPerm = 2131230823;
        public static int btnSaveSettings = 2131230824;
        public static int btnTest = 2131230825;
        public static int btnToggle = 2131230826;
        public static int chkFading = 2131230842;
        public static int chkGlow = 2131230843;
        public static int chkTrans = 2131230844;
        public static int editLrc = 2131230903;
        public static int lblFont = 2131230967;
        public static int lblSpacing = 2131230968;
        public static int seekFont = 2131231130;
        public static int seekSpacing = 2131231131;
        public static int spinnerPreset = 2131231155;
        public static int statusText = 2131231172;
        public static int titleText = 2131231212;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int channel_desc = 2131689515;
        public static int channel_name = 2131689516;
        public static int grant_listen_permission = 2131689528;
        public static int grant_overlay_permission = 2131689529;
        public static int start_overlay = 2131689646;
        public static int status_idle = 2131689648;
        public static int status_listening = 2131689649;
        public static int stop_overlay = 2131689650;
    }

    public static final class style {
        private style() {}

        public static int Theme_LyricOverlay = 2131755591;
    }
}
