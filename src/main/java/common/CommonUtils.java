package common;

import app.overlay.PermissionChannelHandler;
import app.overlay.SmsStore;
import app.text.StyledText;

import com.ralralin.kichele.MainActivity;
import com.ralralin.kichele.SmsReceiver;

import events.EventSink;

import java.util.Map;

import messaging.CallCodec;
import messaging.Messenger;

/** Notification text and the wiring of the app UI's two channels. */
public abstract class CommonUtils {
    /** The body on one line: trimmed, with line breaks and runs of spaces made single spaces. */
    public static String preview(String body) {
        return body.trim().replaceAll("[\\r\\n ]+", " ");
    }

    /** Starts the listener and answers the sim channel and the SMS stream. */
    public static void configureEngine(MainActivity activity) {
        util.CommonUtils.startSmsListener(activity);
        Messenger messenger = activity.messenger;
        CallCodec codec = new CallCodec();
        new StyledText(messenger, activity.getSimChannelName(), codec, null).setMethodCallHandler(new PermissionChannelHandler(activity));
        final StyledText stream = new StyledText(messenger, activity.getSmsStreamChannelName(), codec, null);
        stream.setMethodCallHandler((call, result) -> {
            if ("listen".equals(call.method)) {
                EventSink sink = new EventSink(stream);
                SmsReceiver.eventSink = sink;
                for (Map<String, Object> sms : SmsStore.INSTANCE.takeAll(activity)) {
                    sink.send(sms);
                }
                // Every pending entry was also on disk, so it has just been sent.
                synchronized (SmsReceiver.pendingSms) {
                    SmsReceiver.pendingSms.clear();
                }
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                SmsReceiver.eventSink = null;
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
