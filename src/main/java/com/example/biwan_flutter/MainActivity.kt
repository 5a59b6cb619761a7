/*
 * Hosts the Flutter engine with two platform plugins: an AppUpdatePlugin, kept in appUpdate and
 * bound to the engine's messenger, and a registered VideoTranscodePlugin. onActivityResult turns
 * the installer's result code for REQUEST_INSTALL into the string reply of the waiting install
 * call.
 */
package com.example.biwan_flutter

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import unnamed.AppUpdatePlugin
import unnamed.VideoTranscodePlugin

class MainActivity : FlutterActivity() {
    lateinit var appUpdate: AppUpdatePlugin

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // onActivityResult reads this lateinit property, so it must be set before any install
        // result comes back.
        appUpdate = AppUpdatePlugin(this, flutterEngine.dartExecutor.binaryMessenger)
        flutterEngine.plugins.add(VideoTranscodePlugin())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != AppUpdatePlugin.REQUEST_INSTALL) return
        // The installer's answer settles the install request still waiting, then clears it.
        appUpdate.pendingResult?.success(
            when (resultCode) {
                RESULT_OK -> "ok"
                RESULT_CANCELED -> "cancelled"
                else -> "failed"
            },
        )
        appUpdate.pendingResult = null
    }
}
