// Stand-in for the app-UI engine's binary messenger (no such engine runs here): two ends joined
// back to back, each with its own handlers, each sending to the other's.
package messaging;

import app.text.HandlerQueue;
import app.text.NotificationStyle;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    private final Map<String, NotificationStyle> handlers = new HashMap<>();
    private Messenger other;

    /** An end with nothing attached yet. */
    public Messenger() {
    }

    /** A new end attached to the given one. */
    public Messenger(Messenger other) {
        this.other = other;
        other.other = this;
    }

    public synchronized void setMessageHandler(String channel, NotificationStyle handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** No engine thread runs here, so the queue's handler runs as the messages come. */
    public void setMessageHandlerOnQueue(String channel, NotificationStyle handler, HandlerQueue queue) {
        setMessageHandler(channel, handler);
    }

    /** Hands the message to the other end's handler for the channel; with none, the reply is null. */
    public void send(String channel, ByteBuffer message, ReplyAdapter reply) {
        if (other == null) {
            throw new IllegalStateException("No end is attached to this messenger");
        }
        NotificationStyle handler;
        synchronized (other) {
            handler = other.handlers.get(channel);
        }
        if (handler != null) {
            handler.onMessage(message, reply);
        } else if (reply != null) {
            reply.reply(null);
        }
    }
}
