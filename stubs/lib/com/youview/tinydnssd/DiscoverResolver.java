// Stand-in for tinydnssd's com.youview.tinydnssd.DiscoverResolver: browses one mDNS service type
// through JmDNS, bound to the loopback interface only, and reports the resolved services on the main
// thread at most once per debounce period.
package com.youview.tinydnssd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DiscoverResolver {

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final String serviceType;
    private final Listener listener;
    private final int debounceMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, MDNSDiscover.Result> services = new HashMap<>();
    private JmDNS jmdns;
    private boolean stopped;

    private final Runnable dispatch = new Runnable() {
        @Override
        public void run() {
            Map<String, MDNSDiscover.Result> copy;
            synchronized (DiscoverResolver.this) {
                if (stopped) {
                    return;
                }
                copy = new HashMap<>(services);
            }
            listener.onServicesChanged(copy);
        }
    };

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            changed(event.getInfo().getQualifiedName(), null);
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            MDNSDiscover.Result result = new MDNSDiscover.Result();
            result.srv.fqdn = info.getQualifiedName();
            result.srv.port = info.getPort();
            for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                result.txt.dict.put(name, info.getPropertyString(name));
            }
            if (info.getInet4Addresses().length > 0) {
                result.a.ipaddr = info.getInet4Addresses()[0].getHostAddress();
            }
            changed(info.getQualifiedName(), result);
        }
    };

    /** serviceType without the domain, e.g. "_http._tcp". */
    public DiscoverResolver(Context context, String serviceType, Listener listener, int debounceMillis) {
        // The context is ignored here; tinydnssd uses it to get Android's NsdManager for
        // discovery, where this stub browses through JmDNS instead.
        this.serviceType = serviceType + ".local.";
        this.listener = listener;
        this.debounceMillis = debounceMillis;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DiscoverResolver.this) {
                    if (stopped) {
                        return;
                    }
                    try {
                        jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
                        jmdns.addServiceListener(serviceType, serviceListener);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "DiscoverResolver").start();
    }

    public synchronized void stop() {
        stopped = true;
        handler.removeCallbacks(dispatch);
        final JmDNS closing = jmdns;
        jmdns = null;
        if (closing != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        closing.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "DiscoverResolver-stop").start();
        }
    }

    private synchronized void changed(String name, MDNSDiscover.Result result) {
        MDNSDiscover.Result known = services.get(name);
        if (result != null && result.txt.dict.isEmpty() && known != null && !known.txt.dict.isEmpty()) {
            // JmDNS also reports partial copies of a service without its TXT record
            return;
        } else if (result != null) {
            services.put(name, result);
        } else if (services.remove(name) == null) {
            return;
        }
        handler.removeCallbacks(dispatch);
        handler.postDelayed(dispatch, debounceMillis);
    }
}
