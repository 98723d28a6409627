// Stand-in for the Flutter engine's FlutterEngine (the engine is not served): it only carries the
// messenger between native channels and the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor: DartExecutor = DartExecutor()
}
