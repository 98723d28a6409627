// Stand-in for the Flutter engine's DartExecutor (the engine is not served): holds the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger: BinaryMessenger = BinaryMessenger()
}
