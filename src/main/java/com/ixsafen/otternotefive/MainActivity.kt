/*
 * Hosts the Flutter UI, connects the ad and save-file plugins to the engine, and screens view and
 * share intents before Flutter gets them. An intent whose URIs are missing or cannot be opened for
 * reading is replaced by a plain launcher intent, and a record of the rejection is queued. Dart
 * drains that queue one entry at a time through the incoming-intent channel, so rejections made in
 * onCreate, before the channel exists, are still delivered.
 */
package com.ixsafen.otternotefive

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.ixsafen.otternotefive.ads.CsjAdManager
import com.ixsafen.otternotefive.ads.CsjAdPlugin
import com.ixsafen.otternotefive.ads.gdt.GdtAdManager
import com.ixsafen.otternotefive.ads.gdt.GdtAdPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.ArrayDeque
import java.util.Locale

class MainActivity : FlutterActivity() {
    private var incomingIntentChannel: MethodChannel? = null
    /**
     * FIFO of rejection records keyed by action and reason, filled by the intent check and emptied
     * by takePendingRejection.
     */
    private val pendingIncomingIntentRejections = ArrayDeque<Map<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the rejected intent is already replaced when the base
        // activity reads it.
        if (rejectUnreadableIncomingIntent(intent)) {
            setIntent(neutralLaunchIntent())
        }
        super.onCreate(savedInstanceState)
        CsjAdManager.setCurrentActivity(this)
        GdtAdManager.setCurrentActivity(this)
    }

    override fun onResume() {
        super.onResume()
        CsjAdManager.setCurrentActivity(this)
        GdtAdManager.setCurrentActivity(this)
    }

    override fun onDestroy() {
        // The handler is detached first so calls stop reaching this activity once it is gone.
        incomingIntentChannel?.setMethodCallHandler(null)
        incomingIntentChannel = null
        SaveFilePlugin.unregister(this)
        CsjAdManager.clearCurrentActivity(this)
        GdtAdManager.clearCurrentActivity(this)
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CsjAdPlugin.register(flutterEngine.dartExecutor.binaryMessenger, applicationContext)
        val platformViewsRegistry = flutterEngine.platformViewsController.registry
        GdtAdPlugin.register(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
            platformViewsRegistry,
        )
        SaveFilePlugin.register(flutterEngine.dartExecutor.binaryMessenger, this)
        incomingIntentChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            INCOMING_INTENT_CHANNEL,
        ).apply {
            // takePendingRejection returns the oldest queued record, or null when the queue is
            // empty, and any other method is reported as not implemented.
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "takePendingRejection" ->
                        result.success(
                            if (pendingIncomingIntentRejections.isEmpty()) {
                                null
                            } else {
                                pendingIncomingIntentRejections.removeFirst()
                            },
                        )
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        if (rejectUnreadableIncomingIntent(intent)) {
            setIntent(neutralLaunchIntent())
            // Returning without calling super keeps the rejected intent from being passed on, and
            // only getIntent is reset.
            return
        }
        super.onNewIntent(intent)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The save-file plugin handles the result first, and super runs only when the plugin
        // reports that the result is not its own.
        if (SaveFilePlugin.handleActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun rejectUnreadableIncomingIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val uris = incomingUris(intent)
        // The policy works on strings, so this map lets the read check find the original Uri
        // again, and a string missing from the map reads as false.
        val uriByString = uris.associateBy { it.toString() }
        val decision = IncomingIntentPolicy.evaluate(
            action = intent.action,
            uriStrings = uris.map { it.toString() },
            canRead = { uriString -> uriByString[uriString]?.let { canReadUri(it) } ?: false },
        )
        if (decision.shouldForward) return false
        pendingIncomingIntentRejections.addLast(
            mapOf(
                "action" to (intent.action ?: "unknown"),
                "reason" to (decision.rejectionReason ?: "unreadable_uri"),
            ),
        )
        return true
    }

    private fun incomingUris(intent: Intent): List<Uri> {
        // A linked set drops repeated URIs but keeps their order, so a URI found in both
        // EXTRA_STREAM and clipData is checked once.
        val uris = linkedSetOf<Uri>()
        when (intent.action) {
            IncomingIntentPolicy.ACTION_SEND_MULTIPLE -> uris += streamUris(intent)
            IncomingIntentPolicy.ACTION_VIEW -> intent.data?.let(uris::add)
            IncomingIntentPolicy.ACTION_SEND -> streamUri(intent)?.let(uris::add)
        }
        // ClipData items are added for every action, on top of the source that belongs to each
        // action.
        intent.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri?.let(uris::add)
            }
        }
        return uris.toList()
    }

    @Suppress("DEPRECATION")
    private fun streamUri(intent: Intent): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }
    }

    @Suppress("DEPRECATION")
    private fun streamUris(intent: Intent): List<Uri> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later use the typed overload, and a missing extra becomes an empty list.
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        }
    }

    private fun canReadUri(uri: Uri): Boolean {
        // Only content and file schemes can pass, so an https link in a VIEW intent, for example,
        // is rejected as unreadable.
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "content" -> runCatching {
                // Opening a read descriptor proves access, and use closes it at once; a null
                // descriptor or any exception gives false.
                contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
            }.getOrDefault(false)
            "file" -> uri.path
                ?.let(::File)
                ?.let { it.isFile && it.canRead() }
                ?: false
            else -> false
        }
    }

    /**
     * Explicit MAIN/LAUNCHER intent for this activity, with no data or extras to inspect.
     */
    private fun neutralLaunchIntent(): Intent {
        return Intent(Intent.ACTION_MAIN).apply {
            component = componentName
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
    }

    companion object {
        private const val INCOMING_INTENT_CHANNEL = "com.ixsafen.otternotefive/incoming_intent"
    }
}
