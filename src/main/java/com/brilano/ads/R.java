package com.brilano.ads;

public final class R {
    private R() {}
    public static final class xml {
        public static int network_security_config=0x7f150006;
        private xml() {}
    }
}
