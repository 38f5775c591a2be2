/*
 * Checks the adapter end to end under Robolectric against a local HTTP server. Before each test a
 * new server on a free port starts; it serves a small zip for paths ending in .zip and plain notes
 * for every other path, and a new ReactHost is built. Tests drive makeModuleOffline through
 * download, which waits for the final notification and the unzips. They then inspect files under
 * the app's files directory, the logged progress, the notification title and what each promise
 * settled to. Success callbacks collect into succeeded, so tests see whether success was reported
 * and with which message.
 */
package com.calderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeAdapterTest {
    private static final byte[] PAGE = "<h1>Lesson</h1>".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NOTES = "Plain notes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    private byte[] zip;
    private ReactHost host;
    /**
     * Arguments passed to the success callback, in call order; the error callback records nothing.
     */
    private final List<Object> succeeded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The archive holds a directory entry before its file, so extraction is exercised on
            // both kinds of entry.
            out.putNextEntry(new ZipEntry("pages/"));
            out.putNextEntry(new ZipEntry("pages/index.html"));
            out.write(PAGE);
        }
        // Read only after the ZipOutputStream has closed, because the zip's central directory is
        // written on close.
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port; the real port is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Files/Maths/", exchange -> {
            // getPath excludes the query, so "notes.txt?v=2" is still served NOTES, while any path
            // ending in .zip gets the archive.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? zip : NOTES;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/Files/Maths/";
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        // Stops at once so the port is released before the next test's server starts.
        server.stop(0);
    }

    /**
     * Builds one item's JSON with a single URL, e.g. items(url, 0) gives {"urls": ["url"],
     * "cumulativeFileSize": 0}; tests pass 0 where the size is left unknown.
     */
    private String items(String url, int size) {
        return "{\"urls\": [\"" + url + "\"], \"cumulativeFileSize\": " + size + "}";
    }

    /** Calls makeModuleOffline as the bridge does and waits for the download and its unzips. */
    private Notification download(String... items) throws Exception {
        // Items are joined into one JSON array. The error callback ignores its argument, so
        // failure is judged only from the notification title and an empty succeeded.
        host.module.makeModuleOffline("Maths is offline", "[" + String.join(",", items) + "]", "Maths", 0, true,
                args -> succeeded.add(args[0]), args -> { });
        host.waitForDownload(() -> { });
        // Returns the first posted notification, the one whose title the tests check.
        return host.notifications().get(0);
    }

    private File file(String path) {
        // Resolves paths inside the app's internal files directory, where the tests expect the
        // Maths folder.
        return new File(host.context.getFilesDir(), path);
    }

    @Test
    public void makeModuleOfflineDownloadsUnzipsAndCallsBack() throws Exception {
        // Mixes a zip of known size with a text file of size 0 whose URL carries a query. The
        // assertions expect the zip extracted into Maths/pages, the archive deleted afterwards,
        // and notes.txt saved without the query in its name.
        download(items(base + "lesson.zip", zip.length), items(base + "notes.txt?v=2", 0));

        assertEquals(List.of("Maths is offline"), succeeded);
        assertArrayEquals(PAGE, Files.readAllBytes(file("Maths/pages/index.html").toPath()));
        assertArrayEquals(NOTES, Files.readAllBytes(file("Maths/notes.txt").toPath()));
        assertFalse(file("Maths/lesson.zip").exists());
    }

    private int lastProgressLogged() {
        // Keeps the number after the last space of the final progress line under this tag, e.g.
        // "onProgress called with progress value: 100" gives 100.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OffLineFileDownloader");
        String last = "";
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.startsWith("onProgress called with progress value: ")) {
                last = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        // If no progress line was logged, last stays empty and parseInt fails the test with
        // NumberFormatException.
        return Integer.parseInt(last);
    }

    @Test
    public void knownSizeDownloadEndsAt100AndCompleted() throws Exception {
        // Declared sizes equal the served body lengths, so progress summed from them is expected
        // to end at exactly 100.
        Notification done = download(items(base + "notes.txt", NOTES.length), items(base + "lesson.zip", zip.length));

        assertEquals(100, lastProgressLogged());
        assertEquals("Download completed", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void unknownSizeDownloadEndsAt100AndCompleted() throws Exception {
        // Both declared sizes are 0, so the expected final 100 cannot be reached by dividing by
        // the declared total.
        Notification done = download(items(base + "notes.txt", 0), items(base + "lesson.zip", 0));

        assertEquals(100, lastProgressLogged());
        assertEquals("Download completed", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void failedDownloadNotifiesFailureAndSkipsSuccess() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the download's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Notification done = download(items("http://127.0.0.1:" + closedPort + "/Files/Maths/notes.txt", 0));

        assertEquals("Download failed", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(succeeded.isEmpty());
    }

    @Test
    public void getFileBlobFromUrlResolvesDownloadedFileAsBase64() throws Exception {
        download(items(base + "notes.txt", 0));
        ReactHost.Result blob = new ReactHost.Result();

        // The file was saved as notes.txt; the lookup adds ?v=2 and must still find it, so the
        // query is expected to be ignored.
        host.module.getFileBlobFromUrl(base + "notes.txt?v=2", blob);

        // The resolved value is the Base64 text of the stored bytes, so decoding must give NOTES
        // back.
        assertArrayEquals(NOTES, Base64.decode((String) blob.value, Base64.DEFAULT));
    }

    @Test
    public void getFileBlobFromUrlRejectsMissingFile() {
        ReactHost.Result blob = new ReactHost.Result();

        host.module.getFileBlobFromUrl(base + "missing.txt", blob);

        // The test expects rejection code "-1" for a file that was never downloaded.
        assertEquals("-1", blob.code);
    }

    @Test
    public void removeFilesResolvesTrueThenFalseOnceFolderIsGone() throws Exception {
        download(items(base + "lesson.zip", zip.length));
        ReactHost.Result first = new ReactHost.Result();
        ReactHost.Result second = new ReactHost.Result();

        host.module.removeFiles("[" + items(base + "lesson.zip", 0) + "]", first);
        // The second call runs after the folder is gone and is expected to resolve false rather
        // than reject.
        host.module.removeFiles("[" + items(base + "lesson.zip", 0) + "]", second);

        assertEquals(true, first.value);
        assertFalse(file("Maths").exists());
        assertEquals(false, second.value);
    }

    @Test
    public void initInteractiveActivityUrlMapsBothForms() throws Exception {
        String files = "file://" + host.context.getFilesDir().getAbsolutePath() + "/";
        ReactHost.Result player = new ReactHost.Result();
        ReactHost.Result plain = new ReactHost.Result();

        // The cp query value is itself a remote URL; both the page and the cp target are expected
        // to map to local paths under Maths.
        host.module.initInteractiveActivityUrl(base + "player.html?cp=" + base + "content/data.json", player);
        host.module.initInteractiveActivityUrl(base + "pages/index.html", plain);

        assertEquals(files + "Maths/player.html?cp=" + files + "Maths/content/data.json", player.value);
        assertEquals(files + "Maths/pages/index.html", plain.value);
    }

    @Test
    public void initVideoResolvesLocalPathWithoutQuery() throws Exception {
        ReactHost.Result video = new ReactHost.Result();

        // Nothing is downloaded first, so the local path is expected to come from the URL alone,
        // with the token query dropped.
        host.module.initVideo(base + "intro.mp4?token=1", video);

        assertEquals("file://" + file("Maths/intro.mp4").getAbsolutePath(), video.value);
    }

    @Test
    public void storagePathIsFirstExternalFilesDir() {
        // The test expects the type "internal" while the path is index 0 of
        // getExternalFilesDirs(null).
        assertEquals("internal", host.module.getStorageType());
        assertEquals(host.context.getExternalFilesDirs(null)[0].getAbsolutePath(), host.module.getStoragePath());
    }
}
