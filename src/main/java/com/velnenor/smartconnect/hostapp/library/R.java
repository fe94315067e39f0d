package com.velnenor.smartconnect.hostapp.library;

public final class R {

    public static final class style {
        public static final int AppBaseTheme=0x7f0e0000;
        public static final int AppTheme=0x7f0e0001;
    }

    public static final class string {

        public static final int action_settings= 0x7f0d0008;
        public static final int app_name= 0x7f0d000b;
        public static final int hello_world= 0x7f0d0073;
        public static final int permission_display_label= 0x7f0d00d7;
    }

    public static final class menu {
        public static final int host_app_launch= 0x7f0f0005;
    }

    public static final class layout {
        public static final int activity_host_app_launch= 0x7f030008;
    }

    public static final class id {
        public static final int action_settings= 0x7f0a009d;
    }

    public static final class drawable {
        public static final int ic_launcher= 0x7f02003a;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin= 0x7f090000;
        public static final int activity_vertical_margin= 0x7f090001;
    }

}
