package com.velvivio.core;

public final class R {
    public static final class drawable {
        public static int ic_nc_notify = 2130968583;

        private drawable() {
        }
    }

    private R() {
    }
}
