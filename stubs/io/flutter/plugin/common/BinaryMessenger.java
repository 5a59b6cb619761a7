/*
 * Stand-in for the Flutter embedding's BinaryMessenger: method calls cross between the Dart side
 * and the platform as objects, with no codec and no engine behind them.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform side: the handler that answers the Dart side's calls on this channel, or null. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Platform side: a call made back to the Dart side on this channel. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
