// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common): the engine's one message link
// between native code and Dart. Here it carries method calls by channel name (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of calls Dart makes on the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a method call from native code to Dart on the channel. */
    void send(String channel, String method, Object arguments);
}
