package com.ralralin.kichele;

import app.text.StyledText;

import java.util.ArrayList;
import java.util.List;

import messaging.CallCodec;
import messaging.Messenger;

import results.ResultCallback;

import static java.util.Arrays.asList;

/** The app-UI end of the messenger. */
final class AppUi {
    final StyledText sim;
    final StyledText stream;
    final List<Object> events = new ArrayList<>();

    AppUi(MainActivity activity) {
        Messenger messenger = new Messenger(activity.messenger);
        sim = new StyledText(messenger, activity.getSimChannelName(), new CallCodec(), null);
        stream = new StyledText(messenger, activity.getSmsStreamChannelName(), new CallCodec(), null);
        stream.setMethodCallHandler((call, result) -> events.add(call.arguments));
    }

    static List<Object> call(StyledText channel, String method, Object arguments) {
        List<Object> answers = new ArrayList<>();
        channel.sendMessage(method, arguments, new ResultCallback() {
            @Override
            public void success(Object result) {
                answers.add(asList("success", result));
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add(asList("error", code, message));
            }

            @Override
            public void notImplemented() {
                answers.add(asList("notImplemented"));
            }
        });
        return answers;
    }

    static List<Object> success(Object value) {
        return asList(asList("success", value));
    }
}
