/*
 * Runs the networking SDK's init, proxy and power-change handling, DNS lookup and release. Its
 * native side is observed through log lines tagged salmon. Init needs a context attached first and
 * takes effect only once, and broadcasts are acted on only until release.
 */
package com.solrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SalmonsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("salmon")) calls.add(item.msg);
        // Clearing the log means each call returns only the native calls since the previous one.
        ShadowLog.clear();
        return calls;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String call(String method, String domain) throws Exception {
        Method m = Salmons.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        // Both methods are private and static, hence the null receiver.
        return (String) m.invoke(null, domain);
    }

    @Test
    public void initProxyDozeDnsRelease() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("127.0.0.1", 8080));
        Salmons.Config config = new Salmons.Config();
        config.timeout = 3000;
        config.userDnsLookup = domain -> domain.equals("game.example") ? "127.0.0.1" : "";
        Salmons.attachContext(null);
        assertThrows(IllegalStateException.class, () -> Salmons.initSDK(app, config));
        // Drops whatever the failed init logged.
        nativeCalls();

        Salmons.attachContext(app);
        assertTrue(Salmons.initSDK(app, config));
        // A second init is refused and its config goes unused: the init line below still shows
        // timeout 3000.
        assertFalse(Salmons.initSDK(app, new Salmons.Config()));
        List<String> init = nativeCalls();
        String ca = app.getFilesDir() + "/salmons/ca.pem";
        // The CA path is under the app's files directory and the proxy is the one set on the
        // network above; a DNS line follows.
        assertEquals(List.of("init pool=4 timeout=3000 ca=" + ca, "proxy 127.0.0.1:8080", "network type=0"), init.subList(0, 3));
        assertTrue(init.get(3).startsWith("dns "));

        shadowOf(cm).setProxyForNetwork(null, null);
        broadcast(Proxy.PROXY_CHANGE_ACTION);
        // the power manager announces the change itself
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        // With the proxy cleared, the native side gets an empty host and port 0.
        assertEquals(List.of("proxy :0", "doze"), nativeCalls());

        assertEquals("127.0.0.1", call("onJniDnsIpLookup", "game.example"));
        // An IP literal comes back as it is, and an empty name gives an empty result.
        assertEquals("127.0.0.1", call("dnsLookup", "127.0.0.1"));
        assertEquals("", call("dnsLookup", ""));

        Salmons.releaseSDK(app);
        broadcast(Proxy.PROXY_CHANGE_ACTION);
        // After release the proxy broadcast reaches nothing, and the user lookup is no longer
        // consulted.
        assertEquals(List.of("release"), nativeCalls());
        assertEquals("", call("onJniDnsIpLookup", "game.example"));
    }
}
