// Stand-in for tinydnssd's com.youview.tinydnssd.MDNSDiscover: only its Result, one resolved
// service (SRV, TXT and A records), as DiscoverResolver hands it on.
package com.youview.tinydnssd;

import java.util.HashMap;
import java.util.Map;

public class MDNSDiscover {

    public static class Result {
        public final SRV srv = new SRV();
        public final TXT txt = new TXT();
        public final A a = new A();
    }

    public static class SRV {
        public String fqdn;
        public int port;
    }

    public static class TXT {
        public final Map<String, String> dict = new HashMap<>();
    }

    public static class A {
        public String ipaddr;
    }
}
