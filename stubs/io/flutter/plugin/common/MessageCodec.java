// Stand-in for Flutter's MessageCodec: turns a message as it crosses the engine into Java values.
// The stand-in engine carries messages as JSON text instead of Flutter's binary form.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    String encodeMessage(T message);

    T decodeMessage(String message);
}
