// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name with its arguments (a map, as Dart sends them).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}
