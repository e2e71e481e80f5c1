// Stand-in for the app-UI engine's event sink (no such engine runs here): each event goes to the
// app-UI end as the call "event" on the channel.
package events;

import app.text.StyledText;

public final class EventSink {
    public final StyledText channel;

    public EventSink(StyledText channel) {
        this.channel = channel;
    }

    public void send(Object event) {
        channel.sendMessage("event", event, null);
    }
}
