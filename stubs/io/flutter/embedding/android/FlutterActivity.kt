// Stand-in for the Flutter embedding's FlutterActivity (no registry here serves Flutter): it builds
// an in-process FlutterEngine, hands it to configureFlutterEngine and shows an empty view where
// Dart's UI would be.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine built in onCreate; the Dart side (the start) talks to the app through it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        setContentView(View(this))
    }

    /** The embedding hands a new intent on to Flutter, whose side reads it as the activity's intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
