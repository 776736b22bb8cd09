package com.zenmeria.syvolor.corefoundation;

public final class R {
    private R() {}

    public static final class raw {
        public static int syvolor_configuration = 0x7f100001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f110022;

        private string() {}
    }
}
