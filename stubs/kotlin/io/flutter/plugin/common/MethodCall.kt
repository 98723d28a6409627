// Stand-in for the Flutter engine's MethodCall (the engine is not served): a method name and its
// arguments, a map for named ones.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Gives null for non-map arguments, where Flutter's throws.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
