package app.text;

import java.nio.ByteBuffer;
import java.util.Map;

import messaging.CallCodec;
import messaging.CallHandler;
import messaging.ReplyAdapter;

import results.ResultCallback;

/**
 * Kind 12 is a method call on a channel, and kind 13 the handler that
 * StyledText.setMethodCallHandler registers for a channel.
 */
public final class NotificationStyle {
    public final int kind;

    /** Kind 12: the method name and its arguments. */
    public final String method;
    public final Object arguments;

    /** Kind 13: the channel whose codec decodes calls, and the handler that answers them. */
    public final StyledText channel;
    public final CallHandler handler;

    public NotificationStyle(int kind, String method, Object arguments) {
        this(kind, method, arguments, null, null);
    }

    public NotificationStyle(StyledText channel, CallHandler handler, int kind, boolean unused) {
        this(kind, null, null, channel, handler);
    }

    private NotificationStyle(int kind, String method, Object arguments, StyledText channel, CallHandler handler) {
        this.kind = kind;
        this.method = method;
        this.arguments = arguments;
        this.channel = channel;
        this.handler = handler;
    }

    /** One value of a map argument, or null when the arguments are not a map. */
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }

    /** Kind 13: decodes the call, runs the handler and replies with its encoded answer. */
    public void onMessage(ByteBuffer message, final ReplyAdapter reply) {
        final CallCodec codec = (CallCodec) channel.language;
        try {
            handler.onMethodCall(codec.decodeCall(message), new ResultCallback() {
                @Override
                public void success(Object result) {
                    send(reply, codec.encodeSuccess(result));
                }

                @Override
                public void error(String code, String message, Object details) {
                    send(reply, codec.encodeError(code, message, details));
                }

                @Override
                public void notImplemented() {
                    send(reply, null);
                }
            });
        } catch (RuntimeException e) {
            send(reply, codec.encodeError("error", e.getMessage(), null));
        }
    }

    private static void send(ReplyAdapter reply, ByteBuffer answer) {
        if (reply != null) {
            reply.reply(answer);
        }
    }
}
