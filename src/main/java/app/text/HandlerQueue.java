package app.text;

/** The engine's task queue that a channel's handler can run on. */
public interface HandlerQueue {
}
