/*
 * Bridges a Flutter method channel to Android's self-update steps: reading the app's own version,
 * downloading an APK with the system download manager, polling or cancelling it, checking it, and
 * launching the package installer. Every call ends by settling its channel result with a plain
 * value, a map or a status string. The usual order is startDownload, queryDownload until
 * successful, verifyApk, then installApk. All APKs live in the directory from updateDir, which
 * verify also uses to reject paths outside it. Verification runs on a background thread, and the
 * install result is kept in pendingResult until the installer reports back.
 */
package unnamed

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.biwan_flutter.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

class AppUpdatePlugin(private val activity: MainActivity, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, CHANNEL)
    /**
     * A single thread runs verifications one at a time, so a slow hash never blocks the main
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Channel results are sent from the main looper through this handler, since Flutter expects
     * replies on the platform thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the result of the install request still in flight. A new install request first settles
     * the old one with "cancelled".
     */
    var pendingResult: MethodChannel.Result? = null

    init {
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "canRequestPackageInstalls" -> result.success(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    activity.packageManager.canRequestPackageInstalls(),
            )
            "openInstallPermissionSettings" -> {
                // Older versions have no settings page for this, so the call does nothing there
                // and still succeeds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                }
                result.success(null)
            }
            "clientInfo" -> {
                val info =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.packageManager.getPackageInfo(
                            activity.packageName,
                            PackageManager.PackageInfoFlags.of(0),
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        activity.packageManager.getPackageInfo(activity.packageName, 0)
                    }
                // longVersionCode includes the major version bits; older APIs only offer the int
                // versionCode, widened here.
                val versionCode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        info.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        info.versionCode.toLong()
                    }
                result.success(
                    mapOf(
                        "packageName" to activity.packageName,
                        "versionName" to (info.versionName ?: ""),
                        "versionCode" to versionCode,
                        "sdkInt" to Build.VERSION.SDK_INT,
                        "abis" to Build.SUPPORTED_ABIS.toList(),
                    ),
                )
            }
            "startDownload" -> {
                val url = call.argument<String>("url")!!
                val releaseId = call.argument<String>("releaseId")!!
                val title = call.argument<String>("title") ?: ""
                // Keeps only letters, digits, underscore and hyphen, capped at 64 characters. For
                // example, "v1.2/beta" becomes "biwan_v12beta.apk", and an id with nothing left
                // becomes "biwan_update.apk".
                val clean = ("biwan_" + releaseId.replace(Regex("[^A-Za-z0-9_-]"), "").take(64).ifEmpty { "update" } + ".apk")
                val file = File(updateDir(), clean)
                // Removes a leftover file with the same name, so the returned filePath points at
                // this download and not a stale copy.
                if (file.exists()) file.delete()
                val request =
                    DownloadManager.Request(Uri.parse(url))
                        .setTitle(title)
                        .setMimeType(APK_MIME)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                        .setDestinationInExternalFilesDir(activity, "app_update", clean)
                val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val id = manager.enqueue(request)
                // The id is needed later for queryDownload and cancelDownload.
                result.success(mapOf("downloadId" to id, "filePath" to file.absolutePath))
            }
            "queryDownload" -> {
                val id = call.argument<Number>("downloadId")!!.toLong()
                val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val info = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    if (cursor == null || !cursor.moveToFirst()) mapOf("status" to "missing") else {
                        val status =
                            when (cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                            )) {
                                DownloadManager.STATUS_SUCCESSFUL -> "successful"
                                DownloadManager.STATUS_RUNNING -> "running"
                                DownloadManager.STATUS_PAUSED -> "paused"
                                DownloadManager.STATUS_PENDING -> "pending"
                                DownloadManager.STATUS_FAILED -> "failed"
                                else -> "missing"
                            }
                        mapOf(
                            "status" to status,
                            "downloaded" to
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                                ),
                            "total" to
                                cursor.getLong(
                                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                                ),
                            "reason" to
                                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                        )
                    }
                }
                result.success(info)
            }
            "cancelDownload" -> {
                val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                manager.remove(call.argument<Number>("downloadId")!!.toLong())
                result.success(null)
            }
            "cleanupApks" -> {
                val keep = call.argument<String>("keepFilePath")
                // Deletes every file in the update directory except the one kept; with no
                // keepFilePath, everything goes.
                updateDir().listFiles()?.forEach { if (it.absolutePath != keep) it.delete() }
                result.success(null)
            }
            "freeBytes" -> result.success(StatFs(updateDir().path).availableBytes)
            "verifyApk" -> {
                executor.execute {
                    // runCatching turns an exception, such as a missing argument, into a
                    // "verification_failed" channel error instead of a crash.
                    val verification = runCatching { verify(call) }
                    handler.post {
                        verification
                            .onSuccess { outcome -> result.success(outcome) }
                            .onFailure { error -> result.error("verification_failed", error.message, null) }
                    }
                }
            }
            "installApk" -> {
                val file = File(call.argument<String>("filePath")!!)
                if (!file.isFile) {
                    result.success("failed")
                    return
                }
                val uri =
                    FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.app_update.fileprovider",
                        file,
                    )
                val intent =
                    Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(uri, APK_MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                        .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false)
                // Only one install result is tracked at a time, so any earlier waiting caller is
                // settled before it is replaced.
                pendingResult?.success("cancelled")
                pendingResult = result
                try {
                    // The request code lets the installer's answer be matched to this request when
                    // it comes back to the activity.
                    activity.startActivityForResult(intent, REQUEST_INSTALL)
                } catch (_: ActivityNotFoundException) {
                    // Nothing was launched, so no result is left waiting.
                    pendingResult = null
                    result.success("failed")
                }
            }
            "playCompletionSound" -> {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // getRingtone may give null when no sound is available, and then nothing plays.
                RingtoneManager.getRingtone(activity, uri)?.play()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun updateDir(): File {
        // Falls back to internal storage when external storage is unavailable; the folder is
        // created on first use.
        val root = activity.getExternalFilesDir(null) ?: activity.filesDir
        return File(root, "app_update").apply { if (!exists()) mkdirs() }
    }

    /**
     * Runs the checks from cheapest to most costly and returns the first failure: missing,
     * size_mismatch, sha_mismatch, parse_failed, package_mismatch, version_mismatch, otherwise ok.
     */
    fun verify(call: MethodCall): String {
        val file = File(call.argument<String>("filePath")!!)
        // Only files inside the update directory are accepted.
        if (!file.isFile || !file.canonicalPath.startsWith(updateDir().canonicalPath)) return "missing"
        if (file.length() != call.argument<Number>("sizeBytes")!!.toLong()) return "size_mismatch"
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the expected sha256 must also be
        // lowercase hex to match.
        val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
        if (actualSha != call.argument<String>("sha256")) return "sha_mismatch"
        val parsed =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageArchiveInfo(
                    file.path,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageArchiveInfo(file.path, 0)
            }
        parsed?.applicationInfo?.apply {
            // An ApplicationInfo read from an archive has no source paths; pointing them at the
            // file lets the archive's own resources be loaded.
            sourceDir = file.path
            publicSourceDir = file.path
        }
        if (parsed == null) return "parse_failed"
        // The APK must name the package the caller expects and also this app's own package;
        // otherwise it is a package_mismatch.
        if (parsed.packageName == call.argument<String>("packageName") && parsed.packageName == activity.packageName) {
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    parsed.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    parsed.versionCode.toLong()
                }
            return if (versionCode != call.argument<Number>("versionCode")!!.toLong()) "version_mismatch" else "ok"
        }
        return "package_mismatch"
    }

    companion object {
        private const val CHANNEL = "com.biwan/app_update"
        const val REQUEST_INSTALL = 2842
        private const val APK_MIME = "application/vnd.android.package-archive"
    }
}
