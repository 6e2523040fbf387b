// Stand-in for Flutter's DartExecutor: here the engine's one BinaryMessenger. It routes calls Dart makes
// to the handler set on their channel and records, in order, what native code sends to Dart. The Dart
// side (the app runner or a test) calls dartCall and reads takeSent.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final List<String> sent = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, String method, Object arguments) {
        // Only records the message: nothing reaches Dart and no reply comes back, unlike Flutter's
        // messenger.
        sent.add(channel + " " + method + " " + StandardMessageCodec.INSTANCE.encodeMessage(arguments));
    }

    /** A call from Dart; arguments are the codec's message. With no handler the reply is notImplemented. */
    public void dartCall(String channel, String method, String arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.INSTANCE.decodeMessage(arguments)), reply);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), null);
        }
    }

    public Set<String> getChannels() {
        return handlers.keySet();
    }

    /** The messages sent to Dart since the last take, one "channel method arguments" line each. */
    public synchronized List<String> takeSent() {
        List<String> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }
}
