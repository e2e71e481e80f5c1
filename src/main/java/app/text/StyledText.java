package app.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import callbacks.ResultSink;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.util.List;
import java.util.Locale;

import logging.LogTarget;

import messaging.CallCodec;
import messaging.CallHandler;
import messaging.Messenger;
import messaging.ReplyAdapter;

import results.ResultCallback;

import util.EnumOrdinals;

/**
 * A utility class for formatting text. Holds both the text and a list of spans. The spans
 * indicate the original format of the text.
 */
public final class StyledText implements ResultSink {
  /** The actual text with no format information. */
  public Object text;

  /** Represents a format applied to a range of characters within the text. */
  public Object spans;

  /** The language of the text. */
  public Object language;

  /** Indicates the URL the text is associated with. */
  public Object url;

  /**
   * The fields act as untyped slots that other methods cast back: text holds the messenger, spans
   * the name, language the codec, and url the queue.
   */
  public StyledText(Messenger messenger, String channelName, CallCodec messageCodec, HandlerQueue taskQueue) {
    this.text = messenger;
    this.spans = channelName;
    this.language = messageCodec;
    this.url = taskQueue;
  }

  /**
   * Returns null when text is unset. Otherwise range spans are applied first, then whole-text URL
   * and locale spans. All are set with flag 0.
   */
  public SpannableString toSpannable() {
    Object t = text;
    if (t == null)
        return null;

    String textStr = (String) t;
    SpannableString spannable = new SpannableString(textStr);

    @SuppressWarnings("unchecked")
    List<StringAttribute> richTexts = (List<StringAttribute>)spans;
    if (richTexts != null) {
        for (StringAttribute richText : richTexts) {
            // Only ordinals 0 and 1 produce a span; any other ordinal is skipped silently.
            switch (EnumOrdinals.ordinal(richText.type)) {
                case 0:
                    spannable.setSpan(
                        new TtsSpan.Builder<>(TtsSpan.TYPE_VERBATIM).build(),
                        richText.start,
                        richText.end,
                        0
                    );
                    break;
                case 1:
                    // Only ordinal 1 is cast this way, so only entries reaching this case need
                    // that type.
                    String localeStr = ((LocaleStringAttribute)richText).locale;
                    Locale locale = Locale.forLanguageTag(localeStr);
                    spannable.setSpan(
                        new LocaleSpan(locale),
                        richText.start,
                        richText.end,
                        0
                    );
                    break;
            }
        }
    }

    Object u = url;
    if (u != null) {
        String urlStr = (String) u;
        // An empty URL adds no span, same as a null one.
        if (!urlStr.isEmpty()) {
            spannable.setSpan(
                new URLSpan(urlStr),
                0,
                ((String)text).length(),
                0
            );
        }
    }

    Object l = language;
    if (l != null) {
        String langStr = (String)l;
        // An empty language tag is skipped rather than passed to Locale.forLanguageTag.
        if (!langStr.isEmpty()) {
            Locale locale = Locale.forLanguageTag(langStr);
            spannable.setSpan(
                new LocaleSpan(locale),
                0,
                ((String)text).length(),
                0
            );
        }
    }

    return spannable;
  }

  /**
   * The file lives in the app-private "lib" directory; mapLibraryName gives the platform file
   * name, for example "libflutter.so" on Android.
   */
  public File getFlutterLibraryFile(Context context) {
      // The cast throws if spans holds anything other than a HandlerQueue.
      HandlerQueue cb = (HandlerQueue) spans;
      // Throws when no loader state is set.
      cb.getClass();
      String fileName = System.mapLibraryName("flutter");
      return new File(context.getDir("lib", 0), fileName);
    }

  /**
   * Reads the slots set by the four-argument constructor. Casts fail if the object was filled
   * through onError or onSuccess instead.
   */
  public void sendMessage(String method, Object arguments, ResultCallback callback){
    Messenger messenger = (Messenger) text;
    String channel = (String)spans;
    CallCodec codec = (CallCodec)language;
    NotificationStyle messageArgs = new NotificationStyle(12, method, arguments);

    ReplyAdapter replyHandler = null;

    // With no callback the message is still sent, but no reply handler is attached.
    if (callback != null) {
      replyHandler = new ReplyAdapter(1, this, callback);
    }

    messenger.send(channel, codec.encodeCall(messageArgs), replyHandler);
  }

  /** Records an SQLite error with its message and details. */
  @Override
  public void onError(Object object, String stackTrace) {
    // Overwrites three slots with the error code, stack trace and details; text is left as it was.
    spans = "sqlite_error";
    language = stackTrace;
    url = object;
  }

  public void logFormatted(String message, Object... args) {
    // Locale.US keeps digits and separators the same regardless of device locale.
    message = String.format(Locale.US, message, args);
    LogTarget l = (LogTarget) url;

    // Nothing is forwarded when the url slot is null.
    if (l != null)
    FlutterJNI.log(message);
  }

  public void setMethodCallHandler(CallHandler handler) {
    String channel = (String)spans;
    Messenger messenger = (Messenger) text;
    HandlerQueue queue = (HandlerQueue)url;
    NotificationStyle event = null;

    // A non-null queue registers the handler on that queue; otherwise the default registration is
    // used.
    if (queue != null){
        // A null handler leaves event null, so a null handler is registered for the channel.
        if (handler != null)
            event = new NotificationStyle(this, handler, 13, false);

        messenger.setMessageHandlerOnQueue(channel, event, queue);
    } else {
        if (handler != null)
            event = new NotificationStyle(this, handler, 13, false);

        messenger.setMessageHandler(channel, event);
    }
  }

  // Stores the successful result.
  @Override
  public void onSuccess(Object r) {
    // Replaces whatever text held before, including the messenger.
    text = r;
  }

  public StyledText() {}
}
