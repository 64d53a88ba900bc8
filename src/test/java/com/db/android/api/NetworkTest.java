/*
 * Failure paths against servers that answer badly: AdNetwork.request on an error status and on a
 * body that is not JSON, HttpClient.download on a body cut off midway, and ImageLoader.display on
 * a server that never answers. Each callback records its outcome in answers, failures as code and
 * message, and waitFor polls the list's size.
 */
package com.db.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;

import com.db.android.api.callback.ImageLoadCallback;
import com.db.android.api.http.HttpClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Requests, media downloads and picture loads that a server answers badly end as failures and leave no file behind. */
public class NetworkTest extends SdkTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    /** A server that reads each request and answers it with the given text, then closes the connection. */
    private static ServerSocket answering(String answer) throws IOException {
        // Port 0 takes a free port, and binding to loopback keeps the server local.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        for (int ends = 0; ends < 4; ) { // up to the blank line after the headers
                            int c = in.read();
                            // Counts consecutive CR and LF bytes, so the closing \r\n\r\n reaches
                            // 4; any other byte resets the count to 0, and end of stream jumps
                            // straight to 4.
                            ends = c == '\r' || c == '\n' ? ends + 1 : c < 0 ? 4 : 0;
                        }
                        socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // the test has closed the server
            }
        });
        // A daemon thread, so a server left accepting cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void requestAnsweredWithAnErrorStatusOrWithoutTheServersJsonFails() throws Exception {
        AdNetwork network = AdNetwork.getInstance(app);
        network.request(SERVER.baseUrl() + "nowhere", new HashMap<>(), answersInto(answers));
        waitFor(() -> answers.size() == 1);
        // "ok" fails JSON parsing inside request, so the text after msg: is the parser's message.
        network.request(SERVER.baseUrl() + "track/view", new HashMap<>(), answersInto(answers)); // a plain "ok"
        waitFor(() -> answers.size() == 2);
        assertEquals("10001 msg:response code not 200", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).startsWith("10001 msg:"));
    }

    @Test
    public void downloadCutOffPartwayFailsAndLeavesNoFile() throws Exception {
        // The chunk header announces 0x400 bytes, but only 14 arrive before the connection closes,
        // so the body ends early.
        try (ServerSocket server = answering("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nonly the start")) {
            File file = new File(app.getCacheDir(), "video/cut.mp4");
            new HttpClient().download("http://127.0.0.1:" + server.getLocalPort() + "/cut.mp4", file.getPath(), answersInto(answers));
            waitFor(() -> answers.size() == 1);
            assertTrue(answers.get(0), answers.get(0).startsWith("10001 msg:"));
            // The partly written file must be gone after the failure.
            assertFalse(file.exists());
        }
    }

    @Test
    public void pictureFromAServerThatNeverAnswersFails() throws Exception {
        // Nothing calls accept, yet the connection still completes in the backlog, so the loader
        // waits for a reply that never comes.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { // connects, says nothing
            ImageLoader.getInstance(app).display(new ImageView(app), "http://127.0.0.1:" + server.getLocalPort() + "/ad.png",
                    new ImageLoadCallback() {
                        @Override
                        public void onFail(int code, String failReason) {
                            answers.add(failReason);
                        }
                    });
            Thread.sleep(8000); // the loader gives up after 8 s without an answer
            // Exactly one failure is expected; display's success path would call onImageSuccess
            // instead.
            waitFor(() -> answers.size() == 1);
        }
    }
}
