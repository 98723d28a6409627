// Stand-in for the Flutter engine's FlutterActivity (the engine is not served): an Activity that makes
// an engine in onCreate and hands it to configureFlutterEngine. No Dart UI is drawn.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Empty here, where Flutter's default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    class NewEngineIntentBuilder {
        private var initialRoute = "/"

        fun initialRoute(initialRoute: String): NewEngineIntentBuilder {
            this.initialRoute = initialRoute
            return this
        }

        fun build(context: Context): Intent =
            Intent(context, FlutterActivity::class.java).putExtra(EXTRA_INITIAL_ROUTE, initialRoute)
    }

    companion object {
        const val EXTRA_INITIAL_ROUTE = "route"

        @JvmStatic
        fun withNewEngine(): NewEngineIntentBuilder = NewEngineIntentBuilder()
    }
}
