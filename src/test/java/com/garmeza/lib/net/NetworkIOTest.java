/*
 * Robolectric tests of NetworkIO and DownloadSpeedTest against servers on the loopback address,
 * plus NetworkIO.isConnected against Robolectric's connectivity state. setUp starts a JDK
 * HttpServer before each test that chooses the status and body by request path. The download-speed
 * test runs its own socket server because it needs the exact spelling of the reply's headers.
 * tearDown stops the HttpServer and destroys the SDK, which
 * isConnectedNeedsAConnectedWifiOrMobileNetwork starts.
 */
package com.garmeza.lib.net;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkIOTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /index.json has a body. /missing answers 404, /denied 401, /broken 500, and
            // every other path answers 200 with no body.
            byte[] body = path.equals("/index.json") ? "{\"3.0\":\"https://x\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            int status = path.equals("/missing") ? 404 : path.equals("/denied") ? 401 : path.equals("/broken") ? 500 : 200;
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0 && !exchange.getRequestMethod().equals("HEAD")) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Garmeza.onDestroy();
    }

    @Test
    public void getReturnsTheBodyOrAnErrorMarkerByStatus() throws Exception {
        // An empty 200 reply becomes "error_empty_json", 404 and 401 share the same marker, and
        // 500 gets a marker of its own, so callers can tell the cases apart from the returned
        // string alone.
        assertEquals("{\"3.0\":\"https://x\"}", NetworkIO.get(base + "/index.json"));
        assertEquals("error_empty_json", NetworkIO.get(base + "/empty"));
        assertEquals("error_404_401_error", NetworkIO.get(base + "/missing"));
        assertEquals("error_404_401_error", NetworkIO.get(base + "/denied"));
        assertEquals("error_someproblem", NetworkIO.get(base + "/broken"));
    }

    @Test
    public void downloadSpeedIsMeasuredOrMinusOneOnFailure() throws Exception {
        // Android's header map ignores case and the JVM's does not: this server names the length
        // header as the code reads it.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The loop serves one connection at a time until the socket is closed; try-with-resources
        // closes each client, which ends a reply sent with "Connection: close".
        Thread serving = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String request = in.readLine();
                    // Reading up to the first empty line consumes the request headers, so the
                    // reply is written only after the whole request has arrived.
                    while (!in.readLine().isEmpty()) {
                        // skip the request's headers
                    }
                    OutputStream out = client.getOutputStream();
                    // a reply without the length header, as a chunked one, is sized by what is read
                    String length = request.contains("/nolength") ? "" : "content-Length: 20000\r\n";
                    out.write(("HTTP/1.1 200 OK\r\n" + length + "Connection: close\r\n\r\n").getBytes());
                    // A HEAD request gets only the status line and headers, with no 20000-byte
                    // body.
                    if (!request.startsWith("HEAD")) {
                        out.write(new byte[20000]);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        serving.start();
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/index.html";
        // A measured download must give a positive speed both when the length header is sent and
        // when the size has to be taken from the bytes read.
        assertTrue(DownloadSpeedTest.testDownloadSpeed(url) > 0);
        assertTrue(DownloadSpeedTest.testDownloadSpeed(url.replace("index", "nolength")) > 0);
        // Closing the socket makes accept throw and ends the loop; join waits for it, so the next
        // call finds nothing listening and must return -1, as a 404 from the HttpServer must too.
        socket.close();
        serving.join();

        assertEquals(-1f, DownloadSpeedTest.testDownloadSpeed(url), 0);
        assertEquals(-1f, DownloadSpeedTest.testDownloadSpeed(base + "/missing"), 0);
    }

    @Test
    public void isConnectedNeedsAConnectedWifiOrMobileNetwork() {
        // The SDK is started before isConnected is asked.
        SdkRun.start();
        assertTrue(NetworkIO.isConnected());

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // With every network disconnected the answer is false; reconnecting only the network named
        // MOBILE makes it true again, so a mobile connection alone is enough.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertFalse(NetworkIO.isConnected());

        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            if (info.getTypeName().equals("MOBILE")) {
                shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
            }
        }
        assertTrue(NetworkIO.isConnected());
    }
}
