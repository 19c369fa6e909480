/*
 * Collects the device's DNS servers as host text plus a type, 0 for IPv4 and 1 for IPv6. get tries
 * its sources in a fixed order: system properties, then ConnectivityManager when a context is
 * given, then the output of the getprop command. The first non-empty result wins. If every source
 * fails, it returns a one-element placeholder, so callers never get null or an empty array. Info
 * equality on host and type lets the getprop parse drop repeated servers.
 */
package com.solrenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

class SystemDNS {
    private static final String TAG = "DNS";

    private static final String METHOD_EXEC_PROP_DELIM = "]: [";

    /**
     * The same array instance is returned on every fallback, so a caller that changes it changes
     * later results.
     */
    private static final Info[] EMPTY_DNS = {
            new Info("", 0)
    };

    public SystemDNS() {}

    public Info[] get(Context ctx) {
        // The system-properties source returns null, so the chain effectively starts with
        // ConnectivityManager.
        Info[] dns = getServersMethodSystemProperties();
        if (dns != null && dns.length > 0) return dns;

        if (ctx != null) {
            dns = getServersMethodConnectivityManager(ctx);
            if (dns != null && dns.length > 0) return dns;
        }

        dns = getServersMethodExec();
        if (dns != null && dns.length > 0) return dns;

        return EMPTY_DNS;
    }

    // ConnectivityManager method detects both IPv4 and IPv6 address servers
    private Info[] getServersMethodConnectivityManager(Context ctx){
        try {
            // Prefer DNS servers of connected networks that have a default route,
            // fall back to the servers of the other connected networks
            List<Info> nonPrivate = new ArrayList<>();
            List<Info> privateServers = new ArrayList<>();
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    // Only connected networks count. Any exception here, including from a null
                    // NetworkInfo or LinkProperties, ends in the catch and makes this source
                    // return null.
                    if (connectivityManager.getNetworkInfo(network).isConnected()) {
                        LinkProperties prop = connectivityManager.getLinkProperties(network);
                        List<InetAddress> dns = prop.getDnsServers();
                        if (linkPropertiesHasDefaultRoute(prop)) {
                            for (InetAddress ia : dns) {
                                Info dnsInfo = new Info();
                                dnsInfo.host = ia.getHostAddress();
                                // Anything that is not Inet4Address, in practice Inet6Address, is
                                // typed 1.
                                dnsInfo.type = ia instanceof Inet4Address ? 0 : 1;
                                nonPrivate.add(dnsInfo);
                            }
                        } else {
                            for (InetAddress ia : dns) {
                                Info dnsInfo = new Info();
                                dnsInfo.host = ia.getHostAddress();
                                dnsInfo.type = ia instanceof Inet4Address ? 0 : 1;
                                privateServers.add(dnsInfo);
                            }
                        }
                    }
                }
            }
            if (nonPrivate.isEmpty()) {
                nonPrivate.addAll(privateServers);
            }
            // Returns null rather than an empty array, so get falls through to the next source.
            if (nonPrivate.size() > 0) {
                return nonPrivate.toArray(new Info[0]);
            }
        } catch (Exception ex) {
            TLog.d(TAG, "Exception detecting DNS servers using ConnectivityManager method" + ex);
        }

        return null;
    }

    private Info[] getServersMethodSystemProperties()  {
        return null;
    }

    // Runs getprop and reads the DNS servers from its output
    private Info[] getServersMethodExec() {
        Process process = null;
        try {
            // The command's output is read as one property per line, and any IO or parse exception
            // makes this source return null.
            process = Runtime.getRuntime().exec("getprop");
            InputStream stream = process.getInputStream();
            LineNumberReader rd = new LineNumberReader(new InputStreamReader(stream));

            // A set, so repeated servers across several properties appear once, in no fixed order.
            Set<Info> hosts = methodExecParseProps(rd);
            if (hosts.size() > 0) {
                return hosts.toArray(new Info[0]);
            }
        } catch (Exception ex) {
            TLog.d(TAG, "Exception in getServersMethodExec" + ex);
        } finally {
            // Also closes the process's streams.
            if (process != null) process.destroy();
        }

        return null;
    }

    private Set<Info> methodExecParseProps(BufferedReader rd) throws Exception {
        Set<Info> dnsServers = new HashSet<>(10);
        String line;
        while ((line = rd.readLine()) != null) {
            int split = line.indexOf(METHOD_EXEC_PROP_DELIM);
            if (split == -1) continue;
            String property = line.substring(1, split);

            int valueStart = split + METHOD_EXEC_PROP_DELIM.length();
            int valueEnd = line.length() - 1;
            // Catches lines too short to hold a closing bracket after the delimiter, for which
            // substring would throw.
            if (valueEnd < valueStart) {
                TLog.d(TAG, "Malformed property detected: \"" + line + '"');
                continue;
            }

            String value = line.substring(valueStart, valueEnd);

            if (value.isEmpty()) continue;

            // Only names ending in .dns or .dns1 to .dns4 are taken, so a .dns5 property is
            // ignored.
            if (property.endsWith(".dns")  || property.endsWith(".dns1") || property.endsWith(".dns2") ||
                property.endsWith(".dns3") || property.endsWith(".dns4")) {

                // normalize the address
                InetAddress ip = InetAddress.getByName(value);
                if (ip == null)
                    continue;

                value = ip.getHostAddress();
                if (value == null || value.length() == 0)
                    continue;

                Info server = new Info();
                server.host = value;
                if (ip instanceof Inet4Address) {
                    server.type = 0;
                } else {
                    server.type = 1;
                }
                dnsServers.add(server);
            }
        }
        return dnsServers;
    }

    private boolean linkPropertiesHasDefaultRoute(LinkProperties linkProperties) {
        // A network counts as routed when any of its routes is a default route.
        for (RouteInfo route : linkProperties.getRoutes()) {
            if (route.isDefaultRoute()) return true;
        }
        return false;
    }

    public static final class Info {
        public String host = "";
        public int type = 0; // 0:ipv4 1:ipv6

        public Info() {}

        public Info(String host, int type) {
            this.host = host;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            // Matches on both host and type, consistent with hashCode, so HashSet deduplication
            // works.
            return o instanceof Info && ((Info) o).type == type && Objects.equals(((Info) o).host, host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, type);
        }

        @Override
        public String toString() {
            return "Info{" +
                    "host='" + host + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
}
