/*
 * Robolectric tests of VaultManager's RAM vault and OTA path. They run against a loopback
 * HttpServer that serves whatever publish put in the served map, plus /moved, which redirects to
 * /bundle. Each test resets the singleton, starts MainActivity (which opens the vault and queues a
 * check of its default manifest), and drains that first check. Statuses are read from the script
 * the manager evaluates in the activity's WebView. Reflection reaches the singleton and its
 * otaExecutor, so tests can simulate a new process and wait for background checks.
 */
package com.teltelix.mohannad_alayash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VaultManagerTest {
    /**
     * Maps a path to its body. It is concurrent because the server's handler thread reads it while
     * the test thread writes.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void startAppAndServer() throws Exception {
        resetVault();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            // /moved is handled before the body lookup, so it always answers with a 302 to /bundle
            // on the same server.
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", base + "/bundle");
                // A length of -1 tells HttpServer there is no response body.
                exchange.sendResponseHeaders(302, -1);
            } else if (body != null) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // base uses the port the system chose when 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dispatchedStatuses(); // the start's own check of the default manifest
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** J2: a newer bundle is downloaded through a redirect, applied, reported, reloaded and kept for the next start. */
    @Test
    public void newerManifestDownloadsAppliesAndReloads() throws Exception {
        byte[] bundle = pack("<h1>v2</h1>");
        // The manifest points at /moved, so the download must follow the 302 to reach /bundle,
        // whose bytes match the advertised hash.
        publish(2, "/moved", sha256(bundle), bundle);

        VaultManager.getInstance().checkForOtaUpdates(activity, activity.webView, base + "/version.json");
        assertEquals(List.of("updating", "completed"), dispatchedStatuses());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("versionCode: 2"));
        // The reload happens later on the main thread, and advancing 1200 ms of looper time lets
        // it run exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertEquals("<h1>v2</h1>", servedIndex());
        assertTrue(otaFile().exists());

        // A fresh singleton stands for a new process, so the stored file and version must be found
        // again from disk and preferences.
        resetVault();
        assertTrue(VaultManager.getInstance().initVault(activity));
        assertEquals(2, VaultManager.getInstance().getActiveVersionCode());
        assertEquals("<h1>v2</h1>", servedIndex());
    }

    @Test
    public void updatesThatMustNotApplyLeaveTheBundledPage() throws Exception {
        String bundled = servedIndex();
        byte[] bundle = pack("<h1>v2</h1>");
        // These bytes were not produced by pack, so they fail decryption.
        byte[] undecryptable = new byte[64];
        // Each row is {manifest version, advertised hash, served bytes, sole expected status}.
        // Version 1 equals the installed bundle. A wrong hash and an undecryptable body both
        // report updating, then nothing is applied and no later status follows.
        Object[][] cases = {
                {1, sha256(bundle), bundle, "up-to-date"},
                {2, sha256(new byte[1]), bundle, "updating"},
                {2, sha256(undecryptable), undecryptable, "updating"},
        };
        for (Object[] c : cases) {
            publish((int) c[0], "/bundle", (String) c[1], (byte[]) c[2]);
            VaultManager.getInstance().checkForOtaUpdates(activity, activity.webView, base + "/version.json");
            assertEquals(List.of(c[3]), dispatchedStatuses());
            assertFalse(otaFile().exists());
            assertEquals(bundled, servedIndex());
        }

        // With the server stopped the manifest cannot be fetched, so the only status is error.
        server.stop(0);
        VaultManager.getInstance().checkForOtaUpdates(activity, activity.webView, base + "/version.json");
        assertEquals(List.of("error"), dispatchedStatuses());
    }

    @Test
    public void initVaultDeletesOutdatedOrCorruptStoredBundle() throws Exception {
        String bundled = servedIndex();
        // {stored bundle, its stored version}: one older than version.json, one that fails decryption
        Object[][] cases = {{pack("<h1>v0</h1>"), 0}, {new byte[64], 2}};
        for (Object[] c : cases) {
            // Writes the bundle file and its version straight to the places the vault reads them
            // from on start.
            Files.write(otaFile().toPath(), (byte[]) c[0]);
            activity.getSharedPreferences("vault_ota_prefs", Context.MODE_PRIVATE).edit()
                    .putInt("current_version_code", (int) c[1]).commit();
            resetVault();
            assertTrue(VaultManager.getInstance().initVault(activity));
            assertFalse(otaFile().exists());
            // After deleting the stored bundle, the vault falls back to version 1, the bundled
            // page.
            assertEquals(1, VaultManager.getInstance().getActiveVersionCode());
            assertEquals(bundled, servedIndex());
        }
    }

    /** A new app process: the singleton and its RAM assets start over. */
    static void resetVault() throws Exception {
        // Clearing the static field makes the next getInstance build a new manager with no RAM
        // assets.
        Field instance = VaultManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits for the OTA checks queued so far, then runs the main thread's tasks one by one. */
    private List<String> dispatchedStatuses() throws Exception {
        Field executor = VaultManager.class.getDeclaredField("otaExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(VaultManager.getInstance())).submit(() -> { }).get(30, TimeUnit.SECONDS);
        List<String> statuses = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            // Resets the last evaluated script to empty, so after each task a non-empty script
            // means that task reported a status.
            activity.webView.evaluateJavascript("", null);
            looper.runOneTask();
            String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
            // Keeps only the quoted status word. For example, status: 'up-to-date' yields
            // up-to-date.
            if (!js.isEmpty()) statuses.add(js.replaceAll(".*status: '([a-z-]+)'.*", "$1"));
        }
        return statuses;
    }

    private void publish(int versionCode, String path, String sha256, byte[] bundle) {
        // The bytes always live at /bundle, and the path argument only changes the manifest's url.
        // Passing /moved therefore routes the download through the redirect.
        served.put("/bundle", bundle);
        served.put("/version.json", ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode
                + ".0.0\",\"url\":\"" + base + path + "\",\"sha256\":\"" + sha256 + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Makes a bundle with the build's own pack script. */
    private static byte[] pack(String indexHtml) throws Exception {
        Path web = Files.createTempDirectory("web");
        Files.writeString(web.resolve("index.html"), indexHtml);
        Path out = Files.createTempFile("bundle", ".bin");
        // Runs pack-bundle.sh from the working directory, and a non-zero exit fails the test.
        Process pack = new ProcessBuilder("bash", "pack-bundle.sh", web.toString(), out.toString()).inheritIO().start();
        assertEquals(0, pack.waitFor());
        return Files.readAllBytes(out);
    }

    /**
     * Lowercase hex of the SHA-256 digest, the form written into the manifest's sha256 field.
     */
    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private File otaFile() {
        return new File(activity.getFilesDir(), "encrypted_ota.bin");
    }

    /**
     * Reads the vault's answer for APP_URL, the root page, as UTF-8 text. It throws if the vault
     * returns null.
     */
    private static String servedIndex() throws Exception {
        return new String(VaultManager.getInstance().interceptRequest(Uri.parse(MainActivity.APP_URL))
                .getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
