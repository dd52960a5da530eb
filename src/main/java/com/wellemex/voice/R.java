package com.wellemex.voice;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int join = 2131755069;
        public static int leave = 2131755071;
        public static int mic_on = 2131755111;
        public static int mic_off = 2131755110;
        public static int hint_server = 2131755064;
        public static int hint_room = 2131755063;
        public static int hint_name = 2131755062;
        public static int connecting = 2131755055;
        public static int joined = 2131755070;
        public static int reconnecting = 2131755181;
        public static int idle = 2131755066;
        public static int notif_title = 2131755175;
        public static int notif_text = 2131755174;
    }

    public static final class style {
        private style() {}
        public static int Theme_TankVoice = 2131821176;
        public static int Field = 2131820836;
        public static int Label = 2131820837;
        public static int BigButton = 2131820831;
        public static int Chip = 2131820835;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131034147;
        public static int card = 2131034158;
        public static int field = 2131034207;
        public static int line = 2131034213;
        public static int text = 2131034892;
        public static int muted = 2131034868;
        public static int accent = 2131034137;
        public static int green = 2131034210;
        public static int amber = 2131034140;
        public static int red = 2131034879;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 2131165308;
        public static int bg_field = 2131165310;
        public static int bg_pill_green = 2131165314;
        public static int bg_pill_amber = 2131165313;
        public static int bg_person = 2131165311;
        public static int bg_person_speaking = 2131165312;
        public static int bg_btn_primary = 2131165306;
        public static int bg_btn_secondary = 2131165307;
        public static int bg_btn_danger = 2131165305;
        public static int bg_chip = 2131165309;
    }

    public static final class id {
        private id() {}
        public static int setupGroup = 2131231122;
        public static int serverIn = 2131231121;
        public static int roomIn = 2131231094;
        public static int nameIn = 2131231028;
        public static int joinBtn = 2131230953;
        public static int chip1 = 2131230834;
        public static int chip2 = 2131230835;
        public static int chip3 = 2131230836;
        public static int callGroup = 2131230820;
        public static int roomLabel = 2131231095;
        public static int statusText = 2131231156;
        public static int peopleCol = 2131231077;
        public static int micBtn = 2131230994;
        public static int leaveBtn = 2131230958;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class raw {
        private raw() {}
        public static int ca = 2131689472;
    }
}
