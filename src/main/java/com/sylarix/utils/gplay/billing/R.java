package com.sylarix.utils.gplay.billing;

public final class R {
    public static final class string {
        public static int app_name = 2131099675;
    }
}
