/*
 * Keeps the web UI's files in a process-wide in-memory map, serves them to a WebView, and replaces
 * them from downloaded update bundles. initVault chooses a 32-byte key (from native code, else a
 * built-in one) and decrypts either the saved update file in app storage or the bundled app.bin
 * asset into ramAssets; both are a 16-byte IV followed by AES-CBC ciphertext of a ZIP.
 * interceptRequest only reads ramAssets, so it finds nothing until a load has succeeded.
 * checkForOtaUpdates runs on one background thread and compares the remote manifest's versionCode
 * with the active one. downloadAndApplyOta then verifies and decrypts the bundle into ramAssets,
 * stores the file and its version in shared preferences, and tells the page to reload.
 */
package com.teltelix.mohannad_alayash;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * VaultManager
 * ============
 * Implements a RAM Vault for web assets and an Over-The-Air (OTA) updater.
 * 
 * Design:
 * 1. The 32-byte Vault Key is requested from native code (JNI); if the native check
 *    fails or returns no valid key, an internal fallback key is used.
 * 2. The encrypted bundle is a 16-byte IV followed by AES-CBC ciphertext of a ZIP archive.
 * 3. The ZIP contents (web UI assets) are decrypted directly into RAM
 *    (ConcurrentHashMap) and served to the WebView from there.
 */
public class VaultManager {
    private static final String TAG = "VaultManager";
    /**
     * This preferences file holds the version of the bundle last loaded or saved; initVault
     * compares it with the APK's own version.json to decide whether a saved update is older than
     * the bundled assets.
     */
    private static final String PREFS_NAME = "vault_ota_prefs";
    private static final String KEY_CURRENT_VERSION_CODE = "current_version_code";
    private static final String KEY_CURRENT_VERSION_NAME = "current_version_name";
    /**
     * The saved update lives under this name in getFilesDir(); downloads are first written to a
     * ".tmp" file in the same directory and then renamed onto it.
     */
    private static final String OTA_FILE_NAME = "encrypted_ota.bin";

    // Pre-configured default OTA manifest location
    public static final String DEFAULT_GITHUB_VERSION_URL = "https://updates.example/ota/version.json";

    // Native library linking
    static {
        // A load failure is only logged; the native methods then throw UnsatisfiedLinkError when
        // called, which both callers catch as Throwable and answer with the built-in key.
        try {
            System.loadLibrary("native-lib");
            Log.d(TAG, "Native library loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native-lib", e);
        }
    }

    public native static boolean isEnvironmentSecure(Context context);
    public native static byte[] getVaultKey(Context context);

    // Singleton
    private static volatile VaultManager instance;
    
    // In-memory map containing web assets (file paths -> bytes)
    private final ConcurrentHashMap<String, byte[]> ramAssets = new ConcurrentHashMap<>();
    
    // Background executor for non-blocking OTA checks
    private final ExecutorService otaExecutor = Executors.newSingleThreadExecutor();
    /**
     * OTA work runs on otaExecutor's thread, so every WebView call is posted through this handler
     * to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * These hold the version of whatever bundle is in ramAssets; initVault and a successful
     * download set them, and checkForOtaUpdates compares remote codes against activeVersionCode.
     */
    private int activeVersionCode = 1;
    private String activeVersionName = "1.0.0";
    private boolean isLoaded = false;

    private VaultManager() {}

    /**
     * Double-checked locking; the field is volatile, so a thread that skips the lock still sees a
     * fully built object.
     */
    public static VaultManager getInstance() {
        if (instance == null) {
            synchronized (VaultManager.class) {
                if (instance == null) {
                    instance = new VaultManager();
                }
            }
        }
        return instance;
    }

    public int getActiveVersionCode() {
        return activeVersionCode;
    }

    public String getActiveVersionName() {
        return activeVersionName;
    }

    /**
     * Initializes the Secure RAM Vault.
     * Loads either the downloaded OTA update or the bundled assets/app.bin.
     */
    public synchronized boolean initVault(Context context) {
        // A previous successful load with a non-empty map short-circuits; after a failed load the
        // whole key, version and decrypt sequence runs again.
        if (isLoaded && !ramAssets.isEmpty()) {
            return true;
        }

        Log.i(TAG, "🔐 Initializing Secure RAM Vault...");

        // 1. Security check and key retrieval
        byte[] key = null;
        try {
            // The key is only requested when the native check returns true; false leaves key null,
            // which selects the built-in key below.
            boolean secure = isEnvironmentSecure(context);
            if (secure) {
                key = getVaultKey(context);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Native library security check caught: " + t.getMessage());
        }
        
        // If native check fails or returns no valid key, use the internal key
        if (key == null || key.length != 32) {
            // That literal is 32 ASCII characters, so its UTF-8 bytes make a 32-byte AES key; a
            // length other than 16, 24 or 32 bytes would make cipher.init throw inside
            // decryptAndUnpackToRam.
            Log.w(TAG, "Proceeding with secure internal key fallback.");
            key = "YOUR_32_BYTE_VAULT_KEY_HERE_0000".getBytes(StandardCharsets.UTF_8);
        }

        // 2. Fetch bundled version metadata from assets/version.json (if it exists)
        int bundledVersionCode = 1;
        String bundledVersionName = "1.0.0";
        // A missing or malformed version.json lands in the catch and keeps the defaults 1 and
        // "1.0.0"; a file that lacks either field gets the same default from optInt and optString.
        try (InputStream is = context.getAssets().open("version.json")) {
            byte[] jsonBytes = readStreamToByteArray(is);
            String jsonStr = new String(jsonBytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            bundledVersionCode = jsonObj.optInt("versionCode", 1);
            bundledVersionName = jsonObj.optString("versionName", "1.0.0");
            Log.i(TAG, "Bundled APK version: " + bundledVersionCode + " (" + bundledVersionName + ")");
        } catch (Exception e) {
            Log.d(TAG, "No assets/version.json found, default to version 1");
        }

        // 3. Load SharedPreferences for active version
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The bundled values are the defaults, so on a fresh install the stored version equals the
        // bundled one.
        int storedVersionCode = prefs.getInt(KEY_CURRENT_VERSION_CODE, bundledVersionCode);
        String storedVersionName = prefs.getString(KEY_CURRENT_VERSION_NAME, bundledVersionName);

        // 4. Try loading the latest OTA downloaded update file first (unless outdated by APK update)
        File otaFile = new File(context.getFilesDir(), OTA_FILE_NAME);
        boolean loaded = false;
        
        // The file must hold more than the 16-byte IV; a shorter file is ignored here, but it is
        // not deleted.
        if (otaFile.exists() && otaFile.length() > 16) {
            // Example: stored 5 and bundled 7 after an APK upgrade discards the saved update and
            // writes 7 to the preferences; stored 7 and bundled 7 loads the saved update.
            if (storedVersionCode >= bundledVersionCode) {
                Log.i(TAG, "Loading existing OTA update from " + otaFile.getAbsolutePath());
                try {
                    byte[] encryptedOta = readFileToByteArray(otaFile);
                    loaded = decryptAndUnpackToRam(encryptedOta, key);
                    if (loaded) {
                        activeVersionCode = storedVersionCode;
                        activeVersionName = storedVersionName;
                        Log.i(TAG, "Successfully loaded OTA version " + activeVersionCode);
                    } else {
                        Log.w(TAG, "OTA binary corrupt or failed decryption. Removing invalid OTA file.");
                        // Deleting the file stops later starts from retrying it; the preferences
                        // keep the old stored version until the bundled fallback below overwrites
                        // them.
                        otaFile.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading OTA file, falling back to bundled assets", e);
                    otaFile.delete();
                }
            } else {
                Log.i(TAG, "Bundled APK version (" + bundledVersionCode + ") is newer than stored OTA version (" + storedVersionCode + "). Discarding outdated OTA file.");
                otaFile.delete();
                // The preferences are reset to the bundled version here, so the discarded update
                // is not counted as current.
                prefs.edit()
                        .putInt(KEY_CURRENT_VERSION_CODE, bundledVersionCode)
                        .putString(KEY_CURRENT_VERSION_NAME, bundledVersionName)
                        .apply();
            }
        }

        // 5. Fallback to bundled assets/app.bin if OTA file is missing or failed to load
        if (!loaded) {
            // This runs when there is no saved update, when it was outdated and removed, or when
            // it failed to decrypt or unzip.
            try {
                Log.i(TAG, "Loading bundled offline fallback from assets/app.bin");
                try (InputStream is = context.getAssets().open("app.bin")) {
                    byte[] bundledBytes = readStreamToByteArray(is);
                    loaded = decryptAndUnpackToRam(bundledBytes, key);
                    if (loaded) {
                        // The preferences are rewritten only when app.bin actually loads, so a
                        // later download is compared against the bundled version.
                        activeVersionCode = bundledVersionCode;
                        activeVersionName = bundledVersionName;
                        
                        // Save the updated SharedPreferences
                        prefs.edit()
                                .putInt(KEY_CURRENT_VERSION_CODE, bundledVersionCode)
                                .putString(KEY_CURRENT_VERSION_NAME, bundledVersionName)
                                .apply();
                        
                        Log.i(TAG, "Successfully loaded bundled offline vault version " + activeVersionCode);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Fatal: Failed to load bundled app.bin from assets", e);
            }
        }

        // Wipe local key material
        Arrays.fill(key, (byte) 0);

        // By this point the key array has been zero-filled. When isLoaded stays false, the next
        // initVault call runs the full sequence again.
        isLoaded = loaded;
        return loaded;
    }

    /**
     * Decrypts the encrypted binary and loads the extracted web files directly into RAM.
     */
    private boolean decryptAndUnpackToRam(byte[] data, byte[] keyBytes) {
        // Input shorter than 16 bytes cannot even hold the IV.
        if (data == null || data.length < 16) {
            return false;
        }

        try {
            // Extract IV and Ciphertext
            byte[] iv = Arrays.copyOfRange(data, 0, 16);
            // Example: a 48-byte input gives the IV from bytes 0–15 and 32 bytes of ciphertext
            // from bytes 16–47.
            byte[] ciphertext = Arrays.copyOfRange(data, 16, data.length);

            // AES-CBC Decryption setup
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // A wrong key or damaged data usually shows up as a padding exception from doFinal; it
            // is caught below and makes the method return false.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // Decrypt completely into RAM buffer
            byte[] decryptedZip = cipher.doFinal(ciphertext);

            // Unzip directly from RAM memory
            ConcurrentHashMap<String, byte[]> tempRamAssets = new ConcurrentHashMap<>();
            // Entries are collected into a separate map, so a failure partway through the archive
            // leaves ramAssets as it was.
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(decryptedZip))) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zis.getNextEntry()) != null) {
                    // Only file entries are kept; directory entries carry no bytes.
                    if (entry.isDirectory()) continue;
                    
                    String entryName = entry.getName();
                    
                    // The inner loop reads until -1, which ends the current entry, not the whole
                    // archive, so the shared buffer can be reused for each entry.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    // Keys are stored without a leading slash, in the form interceptRequest looks
                    // up. If two names normalize to the same key, the later entry replaces the
                    // earlier one.
                    tempRamAssets.put(normalizePath(entryName), baos.toByteArray());
                }
            }

            // Sanitize temporary decrypted zip bytes in RAM
            Arrays.fill(decryptedZip, (byte) 0);

            // An archive with no file entries returns false and leaves ramAssets untouched.
            if (!tempRamAssets.isEmpty()) {
                // Replace active ram assets: new entries go in first, then files the new bundle
                // lacks are dropped, so a request made meanwhile never finds the vault empty
                ramAssets.putAll(tempRamAssets);
                // retainAll on the key-set view removes those entries from ramAssets itself.
                ramAssets.keySet().retainAll(tempRamAssets.keySet());
                Log.i(TAG, "RAM Vault loaded " + ramAssets.size() + " web assets into memory.");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Decryption or in-memory unzip failed", e);
        }
        return false;
    }

    /**
     * Interceptor handler: Resolves virtual local URLs to in-memory web resources.
     */
    public WebResourceResponse interceptRequest(Uri uri) {
        // A null result means no in-memory response is available for this request.
        if (uri == null) return null;

        String path = uri.getPath();
        // Only the URI's path is used; scheme, host and query are ignored, and an empty or root
        // path means index.html.
        if (path == null || path.isEmpty() || path.equals("/")) {
            path = "index.html";
        }
        // One leading slash is removed so the path matches the stored keys. For example,
        // "/js/app.js" becomes "js/app.js".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        byte[] assetBytes = ramAssets.get(path);
        
        // Fallback to index.html for client-side routing if asset is not found
        if (assetBytes == null && (path.isEmpty() || path.equals("index.html") || !path.contains("."))) {
            assetBytes = ramAssets.get("index.html");
            path = "index.html";
        }

        if (assetBytes != null) {
            // The MIME type comes from the final path, so the fallback is always sent as
            // text/html.
            String mimeType = getMimeType(path);
            
            // These headers ask the WebView not to cache responses, so each load requests the
            // current in-memory bytes again.
            Map<String, String> responseHeaders = new HashMap<>();
            responseHeaders.put("Access-Control-Allow-Origin", "*");
            responseHeaders.put("Cache-Control", "no-cache, no-store, must-revalidate");
            responseHeaders.put("Pragma", "no-cache");
            responseHeaders.put("Expires", "0");

            // Each response gets its own stream over the stored array, so concurrent requests
            // never share a read position; "UTF-8" is declared for every type, binary ones
            // included.
            return new WebResourceResponse(
                    mimeType,
                    "UTF-8",
                    200,
                    "OK",
                    responseHeaders,
                    new ByteArrayInputStream(assetBytes)
            );
        }
        return null;
    }

    /**
     * Check OTA updates from the pre-configured default manifest URL.
     */
    public void checkForOtaUpdates(Context context, WebView webView) {
        // This uses the constant manifest location and otherwise behaves like the three-argument
        // version.
        checkForOtaUpdates(context, webView, DEFAULT_GITHUB_VERSION_URL);
    }

    /**
     * Asynchronously checks the OTA manifest for new updates.
     */
    public void checkForOtaUpdates(Context context, WebView webView, String versionUrl) {
        // The executor has a single thread, so checks queue up. A download runs inside the same
        // task, so a later check waits until that download finishes.
        otaExecutor.execute(() -> {
            try {
                Log.i(TAG, "Checking for OTA updates from: " + versionUrl);
                URL url = new URL(versionUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "PrayTimesAndroid/1.0");

                int responseCode = conn.getResponseCode();
                // A non-200 status is only logged; no status event reaches the page.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    byte[] responseBytes;
                    try (InputStream in = conn.getInputStream()) {
                        responseBytes = readStreamToByteArray(in);
                    }
                    String responseStr = new String(responseBytes, "UTF-8");
                    JSONObject manifest = new JSONObject(responseStr);

                    // A missing versionCode becomes 0, which cannot exceed a positive active code,
                    // so such a manifest counts as up to date.
                    int remoteVersionCode = manifest.optInt("versionCode", 0);
                    String remoteVersionName = manifest.optString("versionName", "");
                    String downloadUrl = manifest.optString("url", "");
                    String expectedSha256 = manifest.optString("sha256", "");

                    Log.i(TAG, "Local version: " + activeVersionCode + ", Remote OTA version: " + remoteVersionCode);

                    // Example: with an active version of 3, a remote code of 4 and a non-empty url
                    // start a download, while a remote code of 3 reports 'up-to-date'.
                    if (remoteVersionCode > activeVersionCode && !downloadUrl.isEmpty()) {
                        Log.i(TAG, "🚀 New OTA update found! Downloading from " + downloadUrl);
                        
                        // Dispatch custom JS event to notify web UI that download has started
                        if (webView != null) {
                            // evaluateJavascript has to run on the WebView's thread, so the event
                            // is posted to the main looper.
                            mainHandler.post(() -> {
                                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'updating' } }));", null);
                            });
                        }
                        
                        // This call blocks the executor thread for the whole download,
                        // verification and save.
                        downloadAndApplyOta(context, webView, downloadUrl, remoteVersionCode, remoteVersionName, expectedSha256);
                    } else {
                        Log.i(TAG, "App is already up to date.");
                        if (webView != null) {
                            mainHandler.post(() -> {
                                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'up-to-date' } }));", null);
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "No OTA version.json found or server returned " + responseCode);
                }
            } catch (Exception e) {
                // Malformed URLs, network failures and JSON parse errors all end up here and send
                // 'error' to the page.
                Log.d(TAG, "OTA check skipped / network unavailable: " + e.getMessage());
                if (webView != null) {
                    mainHandler.post(() -> {
                        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'error' } }));", null);
                    });
                }
            }
        });
    }

    /**
     * Downloads the binary update bundle, verifies its SHA-256 checksum if given,
     * test-decrypts it, and replaces the current offline update file.
     */
    private void downloadAndApplyOta(Context context, WebView webView, String downloadUrl, 
                                     int newVersionCode, String newVersionName, String expectedSha256) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Built-in redirect following does not switch between http and https, so a redirect
            // status can still come back; the block below follows one more hop by hand.
            conn.setInstanceFollowRedirects(true);

            int status = conn.getResponseCode();
            // Follow a redirect manually if one is returned
            if (status == HttpURLConnection.HTTP_MOVED_TEMP 
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308) {
                // Only one extra hop is taken. A relative Location makes new URL throw, which the
                // outer catch reports as 'error'.
                String newUrl = conn.getHeaderField("Location");
                if (newUrl != null && !newUrl.isEmpty()) {
                    URL newUrlObj = new URL(newUrl);
                    conn = (HttpURLConnection) newUrlObj.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    status = conn.getResponseCode();
                }
            }

            // Any other final status is only logged, and no status event is sent.
            if (status == HttpURLConnection.HTTP_OK) {
                byte[] rawDownloadBytes;
                try (InputStream in = conn.getInputStream()) {
                    rawDownloadBytes = readStreamToByteArray(in);
                }

                // Validate SHA-256 Integrity if provided!
                if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hashBytes = digest.digest(rawDownloadBytes);
                    StringBuilder hexString = new StringBuilder();
                    for (byte b : hashBytes) {
                        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives
                        // 64 characters. The comparison ignores case, so an uppercase manifest
                        // value still matches. On a mismatch the method returns without sending an
                        // event.
                        hexString.append(String.format("%02x", b));
                    }
                    String computedSha256 = hexString.toString();
                    
                    if (!computedSha256.equalsIgnoreCase(expectedSha256)) {
                        Log.e(TAG, "OTA SHA-256 mismatch! Download aborted.");
                        return;
                    }
                }

                // Test decryption in memory before saving
                byte[] keyBytes;
                try {
                    // Unlike initVault, this path asks for the key without calling
                    // isEnvironmentSecure first.
                    keyBytes = getVaultKey(context);
                } catch (Throwable t) {
                    keyBytes = null;
                }
                if (keyBytes == null || keyBytes.length != 32) {
                    keyBytes = "YOUR_32_BYTE_VAULT_KEY_HERE_0000".getBytes(StandardCharsets.UTF_8);
                }

                // On success this call also replaces ramAssets with the new bundle, so the new
                // files are served before the file is saved or the page reloads.
                boolean decryptionSuccess = decryptAndUnpackToRam(rawDownloadBytes, keyBytes);
                // This wipes whichever array was used, the native key or the built-in one.
                Arrays.fill(keyBytes, (byte) 0);

                if (decryptionSuccess) {
                    // Save downloaded binary to internal storage
                    File targetFile = new File(context.getFilesDir(), OTA_FILE_NAME);
                    // Writing to a temporary file and then renaming it means the name initVault
                    // reads never points at a half-written download.
                    File tmpFile = new File(context.getFilesDir(), "encrypted_ota.tmp");
                    
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmpFile)) {
                        fos.write(rawDownloadBytes);
                    }

                    // If the rename fails, the version fields, preferences and page are left
                    // unchanged, even though ramAssets already holds the new bundle.
                    if (tmpFile.renameTo(targetFile)) {
                        // Update Shared Preferences with the new version
                        activeVersionCode = newVersionCode;
                        activeVersionName = newVersionName;

                        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        // Once the preferences hold the new version, the next initVault call loads
                        // this file, as long as the bundled version is not newer.
                        prefs.edit()
                                .putInt(KEY_CURRENT_VERSION_CODE, newVersionCode)
                                .putString(KEY_CURRENT_VERSION_NAME, newVersionName)
                                .apply();

                        Log.i(TAG, "🎉 OTA update successfully applied! Reloading WebView to version " + newVersionCode);
                        
                        if (webView != null) {
                            mainHandler.post(() -> {
                                try {
                                    // JSONObject.quote turns the version name into an escaped,
                                    // quoted JavaScript string; the version code goes in as a bare
                                    // number.
                                    String js = "window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'completed', versionCode: " 
                                            + newVersionCode + ", versionName: " + JSONObject.quote(newVersionName) + " } }));";
                                    webView.evaluateJavascript(js, null);
                                    // Reload after a short delay
                                    webView.postDelayed(() -> {
                                        // The 1200 ms delay gives the page time to handle the
                                        // 'completed' event; the reload then reads the
                                        // already-replaced ramAssets.
                                        webView.reload();
                                    }, 1200);
                                } catch (Exception ev) {
                                    // If building or running the script throws, the page is
                                    // reloaded at once without the event.
                                    webView.reload();
                                }
                            });
                        }
                    }
                } else {
                    Log.e(TAG, "Downloaded OTA binary failed decryption test! Rejecting.");
                }
            } else {
                Log.e(TAG, "Failed to download app.bin: HTTP " + status);
            }
        } catch (Exception e) {
            // I/O errors, a missing SHA-256 provider, and failures from the decrypt, write or
            // redirect steps all end here and send 'error' to the page.
            Log.e(TAG, "Failed to download or apply OTA update", e);
            if (webView != null) {
                mainHandler.post(() -> {
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ota-status-change', { detail: { status: 'error' } }));", null);
                });
            }
        }
    }

    /**
     * Example: ".\css\a.css" becomes "./css/a.css" and then "css/a.css". Only one leading slash
     * and one "./" are removed, and "../" segments are left alone. A null name maps to "", a key
     * interceptRequest never looks up.
     */
    private String normalizePath(String name) {
        if (name == null) return "";
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        return normalized;
    }

    private String getMimeType(String path) {
        // Matching uses the lowercased extension, so "APP.JS" gets the same type as "app.js";
        // unknown extensions fall through to application/octet-stream.
        String lower = path.toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    private byte[] readFileToByteArray(File file) throws Exception {
        // The whole file is read into memory, and the stream is closed by try-with-resources.
        try (InputStream is = new java.io.FileInputStream(file)) {
            return readStreamToByteArray(is);
        }
    }

    /**
     * This reads until end of stream and returns every byte; closing the stream is left to the
     * caller, and an empty stream gives a zero-length array.
     */
    private byte[] readStreamToByteArray(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        baos.flush();
        return baos.toByteArray();
    }
}
