/*
 * Robolectric tests of the app-update channel as the Dart side sees it. Each test sends method
 * calls to a fresh MainActivity from Example.start, then checks the replies and what the activity
 * started. success runs a call until its reply comes and fails on any error code. apk writes bytes
 * into the plugin's update directory, where the verify, install and cleanup calls look for them.
 * Example.download stands in for the download manager, fetching from a local HTTP server, and
 * Example.installer stands in for the package installer.
 */
package com.example.biwan_flutter;

import static com.example.biwan_flutter.Example.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String CHANNEL = "com.biwan/app_update";
    /** The build's own resource APK: a real APK of this package, version 7. */
    private static final byte[] APK = read("target/resources.ap_");
    /**
     * Built anew in setUp, so no state carries from one test to the next.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Example.start().get();
    }

    /**
     * Turns any read failure into an unchecked exception so the static initializer of APK can call
     * it; a missing file then stops the class from loading, and every test fails.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object success(String method, Object... keysAndValues) throws Exception {
        Reply reply = call(activity, CHANNEL, method, keysAndValues);
        // null is the expected error code; on failure, the message from Example.describe shows the
        // whole reply.
        assertEquals(Example.describe(reply), null, reply.errorCode);
        return reply.value;
    }

    private File apk(String name, byte[] bytes) throws Exception {
        // updateDir is the plugin's own directory, so the stale-copy check and cleanupApks act on
        // files written here.
        File file = new File(activity.appUpdate.updateDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Object verify(File file, long size, String sha256, String packageName, long versionCode) throws Exception {
        return success("verifyApk", "filePath", file.getPath(), "sizeBytes", size, "sha256", sha256,
                "packageName", packageName, "versionCode", versionCode);
    }

    @Test
    public void canRequestPackageInstallsFollowsTheSystem() throws Exception {
        // Robolectric's package manager refuses until the shadow grants it, so the first answer is
        // false.
        assertEquals(false, success("canRequestPackageInstalls"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, success("canRequestPackageInstalls"));
    }

    @Test
    public void openInstallPermissionSettingsOpensThisAppsPage() throws Exception {
        assertEquals(null, success("openInstallPermissionSettings"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The settings page is scoped to this app through a package: data URI.
        assertEquals("package:com.example.biwan_flutter", intent.getDataString());
    }

    @Test
    public void clientInfoTellsTheInstalledVersion() throws Exception {
        Map info = (Map) success("clientInfo");
        assertEquals("com.example.biwan_flutter", info.get("packageName"));
        assertEquals("1.0.7", info.get("versionName"));
        assertEquals(7L, info.get("versionCode"));
        assertEquals(35, info.get("sdkInt"));
    }

    @Test
    public void downloadIsStartedQueriedAndCancelled() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        try {
            // For releaseId v1.2/beta the dot and slash are dropped from the file name, so this
            // stale copy has exactly the path the download is given and must be deleted first.
            File stale = apk("biwan_v12beta.apk", new byte[] {1});
            Map started = (Map) success("startDownload", "url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk", "releaseId", "v1.2/beta");
            assertEquals(stale.getPath(), started.get("filePath"));
            assertFalse("the stale copy is removed", stale.exists());
            long id = (Long) started.get("downloadId");

            // Nothing downloads by itself here; this step writes APK over the stale path, which
            // the length check below confirms.
            Example.download(activity, id);
            Map done = (Map) success("queryDownload", "downloadId", id);
            assertEquals("successful", done.get("status"));
            assertEquals((long) APK.length, done.get("total"));
            assertEquals((long) APK.length, stale.length());

            assertEquals(null, success("cancelDownload", "downloadId", id));
            // After cancelling, the id is unknown, so the query returns only the missing status,
            // with no other keys.
            assertEquals(Map.of("status", "missing"), success("queryDownload", "downloadId", id));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void releaseIdIsCleanedForTheFileName() throws Exception {
        // Nothing is left of /../ after cleaning, so the default file name is used; no download
        // step runs, so the URL is never fetched.
        Map started = (Map) success("startDownload", "url", "http://127.0.0.1/a.apk", "releaseId", "/../");
        assertEquals("biwan_update.apk", new File((String) started.get("filePath")).getName());
    }

    @Test
    public void cleanupApksKeepsOnlyTheKeptFile() throws Exception {
        File keep = apk("keep.apk", APK);
        File old = apk("old.apk", APK);
        // keepFilePath is given as an absolute path; only the file at that path survives.
        assertEquals(null, success("cleanupApks", "keepFilePath", keep.getAbsolutePath()));
        assertTrue(keep.exists());
        assertFalse(old.exists());
        // Without keepFilePath, no file is spared.
        assertEquals(null, success("cleanupApks"));
        assertFalse(keep.exists());
    }

    @Test
    public void freeBytesTellsTheDisksFreeSpace() throws Exception {
        // Example.start registered the machine's real free space for this directory, so the answer
        // is above zero.
        assertTrue((Long) success("freeBytes") > 0);
    }

    @Test
    public void verifyApkAcceptsTheRightApk() throws Exception {
        File file = apk("biwan_7.apk", APK);
        assertEquals("ok", verify(file, APK.length, sha256(APK), "com.example.biwan_flutter", 7));
    }

    @Test
    public void verifyApkTellsTheFirstFailure() throws Exception {
        File file = apk("biwan_7.apk", APK);
        String sha = sha256(APK);
        String app = "com.example.biwan_flutter";
        // This file has APK's bytes and size, but it lies outside the update directory and still
        // counts as missing.
        assertEquals("missing", verify(new File("target/resources.ap_"), APK.length, sha, app, 7));
        assertEquals("missing", verify(new File(file.getParent(), "none.apk"), APK.length, sha, app, 7));
        // Each of these lines breaks exactly one expected value and keeps the rest right.
        assertEquals("size_mismatch", verify(file, APK.length + 1, sha, app, 7));
        assertEquals("sha_mismatch", verify(file, APK.length, sha256(new byte[0]), app, 7));
        assertEquals("package_mismatch", verify(file, APK.length, sha, "com.example.other", 7));
        assertEquals("version_mismatch", verify(file, APK.length, sha, app, 8));
        // All-zero bytes with their own size and digest pass those checks, so parsing is what
        // fails.
        byte[] notApk = new byte[APK.length];
        File broken = apk("broken.apk", notApk);
        assertEquals("parse_failed", verify(broken, notApk.length, sha256(notApk), app, 7));

        // Without sizeBytes, sha256 and the other fields, the call fails as an error instead of
        // answering with a status string.
        Reply reply = call(activity, CHANNEL, "verifyApk", "filePath", file.getPath());
        assertEquals("verification_failed", reply.errorCode);
    }

    private static String sha256(byte[] bytes) {
        return Hashing.sha256().hashBytes(bytes).toString();
    }

    @Test
    public void installApkIsSettledByTheInstaller() throws Exception {
        File file = apk("biwan_7.apk", APK);
        // send rather than call: the reply waits for the installer, so running until it is done
        // would time out.
        Reply reply = Example.send(activity, CHANNEL, "installApk", "filePath", file.getPath());
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // The data is a content URI under the plugin's file-provider authority, followed by the
        // file's absolute path.
        assertEquals("content://com.example.biwan_flutter.app_update.fileprovider" + file.getAbsolutePath(),
                intent.getDataString());
        // The reply stays open until onActivityResult settles it.
        assertFalse(reply.done);
        Example.installer(activity, Activity.RESULT_OK);
        assertEquals("ok", reply.value);
    }

    @Test
    public void installApkBranches() throws Exception {
        // A file that doesn't exist is answered with failed at once, without starting the
        // installer.
        assertEquals("failed", success("installApk", "filePath", "/nowhere.apk"));
        File file = apk("biwan_7.apk", APK);
        Reply first = Example.send(activity, CHANNEL, "installApk", "filePath", file.getPath());
        // A second install while one is pending settles the first with cancelled; only the second
        // waits for the installer.
        Reply second = Example.send(activity, CHANNEL, "installApk", "filePath", file.getPath());
        assertEquals("cancelled", first.value);
        Example.installer(activity, Activity.RESULT_CANCELED);
        assertEquals("cancelled", second.value);
        Reply third = Example.send(activity, CHANNEL, "installApk", "filePath", file.getPath());
        // RESULT_FIRST_USER is neither OK nor CANCELED, so MainActivity answers failed.
        Example.installer(activity, Activity.RESULT_FIRST_USER);
        assertEquals("failed", third.value);
    }

    @Test
    public void playCompletionSoundAnswers() throws Exception {
        assertEquals(null, success("playCompletionSound"));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // A method the channel doesn't know gets a not-implemented reply, not an error code.
        assertTrue(call(activity, CHANNEL, "upgradeEverything").notImplemented);
    }
}
