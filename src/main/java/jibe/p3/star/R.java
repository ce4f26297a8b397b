package jibe.p3.star;

public final class R {
    public static final class attr {
    }

    public static final class drawable {

        public static final int media_start_button = 0x7f020000;
        public static final int media_stop_button = 0x7f020001;
        public static final int p1_512_512 = 0x7f020002;
        public static final int p2_klassiskt_512_512 = 0x7f020003;
        public static final int p3_512_512 = 0x7f020004;
        public static final int p3_metropol_512_512 = 0x7f020005;
        public static final int p3_star_512_512 = 0x7f020006;
        public static final int p4_gbg_512_512 = 0x7f020007;
        public static final int p4_gotland_512_512 = 0x7f020008;
        public static final int p4_malmo_512_512 = 0x7f020009;
        public static final int p4_melodifest_512_512 = 0x7f02000a;
        public static final int p4_radioapan_512_512 = 0x7f02000b;
        public static final int p4_sporten_512_512 = 0x7f02000c;
        public static final int p4_sthlm_512_512 = 0x7f02000d;
        public static final int sr_dingata_512_512 = 0x7f02000e;
    }

     public static final class id {

        public static final int bottomLayout = 0x7f050017;
        public static final int bottomLayout_imageView = 0x7f050000;
        public static final int bottomLayout_progressBar = 0x7f050003;
        public static final int bottomLayout_startButton = 0x7f050002;
        public static final int bottomLayout_stopButton = 0x7f050001;
        public static final int bottomLayout_textView = 0x7f050004;
        public static final int centerLayout = 0x7f050018;
        public static final int centerLayout_channelInfoTextView = 0x7f050006;
        public static final int centerLayout_imageView = 0x7f050005;
        public static final int centerLayout_mediaQualityTextView = 0x7f050007;
        public static final int channelImageView = 0x7f05000c;
        public static final int channelInfoTextView = 0x7f05000d;
        public static final int currentDateTextView = 0x7f050009;
        public static final int currentTimeTextView = 0x7f05000b;
        public static final int debugConnectivitySpeedTextView = 0x7f050012;
        public static final int debugMediaPlayerInfoTextView = 0x7f050013;
        public static final int debugStreamingServiceInfoTextView = 0x7f050014;
        public static final int dummyTextView = 0x7f05000a;
        public static final int main2 = 0x7f050015;
        public static final int mediaPauseButton = 0x7f050011;
        public static final int mediaPlayButton = 0x7f050010;
        public static final int programImageView = 0x7f05000e;
        public static final int progressbar = 0x7f05000f;
        public static final int rootLayout = 0x7f050008;
        public static final int topLayout = 0x7f050016;
    }

    public static final class layout {

        public static final int bottom_layout = 0x7f030000;
        public static final int center_layout = 0x7f030001;
        public static final int main = 0x7f030002;
        public static final int main2 = 0x7f030003;
    }

    public static final class string {
        public static final int default_program_info = 0x7f040000;
        public static final int loading = 0x7f040001;
        public static final int logo = 0x7f040002;
        public static final int program_info_less_than_a_minute = 0x7f040008;
        public static final int program_info_minute = 0x7f040007;
        public static final int program_info_minutes = 0x7f040006;
        public static final int program_info_next = 0x7f040004;
        public static final int program_info_on_air = 0x7f040003;
        public static final int program_info_starts_in = 0x7f040005;
        public static final int program_info_over_an_hour = 0x7f040009;
        public static final int app_name = 0x7f040011;
        public static final int mediaButtonPlay = 0x7f04000c;
        public static final int channelImage = 0x7f04000a;
        public static final int mediaButtonPause = 0x7f04000b;
        public static final int buffering = 0x7f04000f;
        public static final int oneMoreTimeToExit = 0x7f04000d;
        public static final int preparing = 0x7f040010;
        public static final int programImage = 0x7f04000e;
    }
}
