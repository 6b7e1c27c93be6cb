package com.jalnorix.tech.eos;

public final class R {
    private R() {
    }

    public static final class string {
        public static int eos_login_protocol_scheme = 0x7f100042;
        private string() {
        }
    }
}
