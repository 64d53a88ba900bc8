/*
 * Checks how the app starts the ad SDK, and the SDK's HttpClient. The Robolectric application is
 * MyApplication, whose start is expected to initialise AdSystem and register the device with the
 * server held in SERVER. The tests wait for AdSystem.isInit before reading what that server saw.
 * One test instead runs its own HTTPS server with a freshly made certificate, to check that a slow
 * answer is waited for and that a non-200 status becomes an error.
 */
package com.zalneren.lolxxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.db.android.api.AdConfig;
import com.db.android.api.AdSystem;
import com.db.android.api.SdkTestCase;
import com.db.android.api.http.HttpClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The app starts the ad SDK, which registers the device with the ad server. */
public class AppStartTest extends SdkTestCase {

    @Test
    public void startRegistersDeviceAndInitialisesSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, so this checks that
        // MyApplication is the one registered.
        assertTrue(app instanceof MyApplication);
        waitFor(() -> AdSystem.isInit);
        if (SERVER == null) {
            return; // run by hand against a stand-in started by hand: it logs the registration
        }
        Map<String, String> registration = last(SERVER.seen("dbGold/deviceRegister.do"));
        assertEquals("YOUR_APP_KEY", registration.get("appkey"));
        assertEquals("com.zalneren.lolxxl", registration.get("packagename"));
        assertEquals(32, registration.get("deviceid").length());
        assertTrue(AdConfig.imageCachePath.startsWith(app.getCacheDir().getPath()));
    }

    /**
     * The de-rDE qualifier switches the locale to German, which formats numbers with a decimal
     * comma; registration must still reach the server with the right appkey.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void startRegistersUnderALocaleWithDecimalComma() throws Exception {
        waitFor(() -> AdSystem.isInit);
        assertEquals("YOUR_APP_KEY", last(SERVER.seen("dbGold/deviceRegister.do")).get("appkey"));
    }

    @Test
    public void requestOverHttpsWaitsForAServerThatTakesHalfASecond() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File keystore = new File(app.getCacheDir(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // A nonzero exit means no keystore was written, and loading it below would fail.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The context gets the server's keys, with default trust managers and default randomness.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back from getAddress() when the url is
        // built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                // Every answer is held back 500 ms, which the client has to wait through.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            // Every path answers {"code":0}, but /missing sends it with status 404, which the
            // client must turn into its error text.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath()); // the device trusts this server
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        List<String> answers = new ArrayList<>();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/dbGold/deviceRegister.do";
            HttpClient client = new HttpClient(); // a client reads the trust store when created
            client.get(url, answersInto(answers));
            waitFor(() -> !answers.isEmpty());
            client.get(url.replace("/dbGold/deviceRegister.do", "/missing"), answersInto(answers));
            waitFor(() -> answers.size() == 2);
            // The 200 answer arrives as its body and the 404 as "10001 response code not 200", in
            // the order the calls were made.
            assertEquals(List.of("{\"code\":0}", "10001 response code not 200"), answers);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.stop(0);
        }
    }

    @Test
    public void unknownAppKeyDoesNotInitialise() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> AdSystem.isInit);
        // isInit is reset so that only the init with the unknown key could set it again.
        AdSystem.isInit = false;
        int before = SERVER.seen("dbGold/deviceRegister.do").size();
        AdSystem.getInstance(app).init("UNKNOWN_KEY", "UNKNOWN_SECRET");
        // One more registration than before shows that the new init reached the server.
        waitFor(() -> SERVER.seen("dbGold/deviceRegister.do").size() > before);
        // Twenty rounds of idle() and a 10 ms sleep give the reply time to come back and be
        // handled, so a wrongly set isInit would show up.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("UNKNOWN_KEY", last(SERVER.seen("dbGold/deviceRegister.do")).get("appkey"));
        assertFalse(AdSystem.isInit);
    }
}
