package com.garnoria.android.sdk.positioning;

public final class R {
    public static final class string {
        public static int app_name = 2131820578;
        public static int data_path = 2131820641;
        public static int error_message_license_check_failed = 2131820645;
        public static int tmp_path = 2131820807;
    }
}
