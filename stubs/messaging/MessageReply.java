// Stand-in for the app-UI engine's message reply (no such engine runs here).
package messaging;

public interface MessageReply {
    void reply(Object message);
}
