// Stand-in for the app-UI engine's binary reply (no such engine runs here): decodes an answer
// with the channel's codec and hands it to the caller's callback.
package messaging;

import app.text.StyledText;

import java.nio.ByteBuffer;

import results.ResultCallback;

public final class ReplyAdapter {
    public final int kind;
    public final StyledText channel;
    public final ResultCallback callback;

    public ReplyAdapter(int kind, StyledText channel, ResultCallback callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    public void reply(ByteBuffer answer) {
        ((CallCodec) channel.language).decodeEnvelope(answer, callback);
    }
}
