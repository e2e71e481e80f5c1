package com.ralralin.kichele;

import app.text.StyledText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messaging.CallCodec;
import messaging.Messenger;

import results.ResultCallback;

/** The app-UI end of MainActivity's messenger, with a StyledText per channel. */
final class AppUi {
    final StyledText sim;
    final StyledText stream;
    /** Every event heard on the SMS stream. */
    final List<Object> events = new ArrayList<>();

    AppUi(MainActivity activity) {
        Messenger messenger = new Messenger(activity.messenger);
        CallCodec codec = new CallCodec();
        sim = new StyledText(messenger, activity.getSimChannelName(), codec, null);
        stream = new StyledText(messenger, activity.getSmsStreamChannelName(), codec, null);
        stream.sendReply((call, result) -> events.add(call.arguments));
    }

    /** Calls a method and returns every answer it got: ["success", value], ["error", code, message] or ["notImplemented"]. */
    static List<Object> call(StyledText channel, String method, Object arguments) {
        List<Object> answers = new ArrayList<>();
        channel.sendMessage(method, arguments, new ResultCallback() {
            @Override
            public void d(Object result) {
                answers.add(Arrays.asList("success", result));
            }

            @Override
            public void a(String code, String message, Object details) {
                answers.add(Arrays.asList("error", code, message));
            }

            @Override
            public void b() {
                answers.add(Arrays.asList("notImplemented"));
            }
        });
        return answers;
    }
}
