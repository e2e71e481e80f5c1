package com.ralralin.kichele;

import android.app.NotificationChannel;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import app.coroutine.context.AbstractContextElement;
import app.coroutine.context.CombinedContext;
import app.coroutine.context.EmptyContext;
import app.coroutine.context.FoldOperation;
import app.overlay.CategoryItem;
import app.overlay.CategoryItem2;
import app.overlay.NotificationDisplayData;
import app.overlay.NotificationDisplayData2;
import app.overlay.NotificationHelper;
import app.overlay.PermissionChannelHandler;
import app.text.HandlerQueue;
import app.text.StyledText;

import io.flutter.view.i_2;
import io.flutter.view.k_2;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import messaging.CallCodec;
import messaging.Messenger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PiecesTest {
    @Test
    public void toSpannableSetsRangeAndWholeTextSpans() {
        StyledText styled = new StyledText();
        assertNull(styled.toSpannable());
        k_2 spell = new k_2();
        spell.a = 4;
        spell.b = 7;
        spell.c = k_2.Type.SPELL_OUT;
        i_2 locale = new i_2();
        locale.a = 0;
        locale.b = 3;
        locale.c = k_2.Type.LOCALE;
        locale.d = "sw-KE";
        styled.text = "Pay 100 now";
        styled.spans = Arrays.asList(spell, locale);
        styled.url = "https://example.com";
        styled.language = "en-US";
        SpannableString text = styled.toSpannable();
        TtsSpan tts = text.getSpans(0, 11, TtsSpan.class)[0];
        assertEquals(4, text.getSpanStart(tts));
        assertEquals(7, text.getSpanEnd(tts));
        LocaleSpan[] locales = text.getSpans(0, 11, LocaleSpan.class);
        assertEquals("sw-KE", locales[0].getLocale().toLanguageTag());
        assertEquals(3, text.getSpanEnd(locales[0]));
        assertEquals("en-US", locales[1].getLocale().toLanguageTag());
        assertEquals(11, text.getSpanEnd(locales[1]));
        assertEquals("https://example.com", text.getSpans(0, 11, URLSpan.class)[0].getURL());

        styled.spans = null;
        styled.url = "";
        styled.language = "";
        assertEquals(0, styled.toSpannable().getSpans(0, 11, Object.class).length);
    }

    @Test
    public void styledTextChannelsCallAcrossTheMessenger() {
        Messenger appEnd = new Messenger();
        StyledText ui = new StyledText(new Messenger(appEnd), "ch", new CallCodec(), null);
        List<Object> heard = new ArrayList<>();
        StyledText app = new StyledText(appEnd, "ch", new CallCodec(), new HandlerQueue() { });
        app.sendReply((call, result) -> {
            heard.add(call.d);
            if (call.d.equals("echo")) {
                result.d(call.v("x"));
            } else if (call.d.equals("fail")) {
                result.a("E1", "failed", null);
            } else if (call.d.equals("throw")) {
                throw new IllegalStateException("broken");
            } else {
                result.b();
            }
        });
        assertEquals(Arrays.asList(Arrays.asList("success", Arrays.asList(1, "two", null))), AppUi.call(ui, "echo", java.util.Map.of("x", Arrays.asList(1, "two", JSONObject.NULL))));
        assertEquals(Arrays.asList(Arrays.asList("error", "E1", "failed")), AppUi.call(ui, "fail", null));
        assertEquals(Arrays.asList(Arrays.asList("error", "error", "broken")), AppUi.call(ui, "throw", null));
        assertEquals(Arrays.asList(Arrays.asList("notImplemented")), AppUi.call(ui, "other", null));
        ui.sendMessage("quiet", null, null);
        assertEquals("quiet", heard.get(heard.size() - 1));

        app.sendReply(null);
        assertEquals(Arrays.asList(Arrays.asList("notImplemented")), AppUi.call(ui, "echo", null));
        assertEquals(5, heard.size());
    }

    @Test
    public void slotsLibraryFileAndLog() {
        StyledText styled = new StyledText();
        styled.onError("details", "trace");
        assertEquals(Arrays.asList("sqlite_error", "trace", "details"), Arrays.asList(styled.spans, styled.language, styled.url));
        styled.onSuccess("done");
        assertEquals("done", styled.text);

        styled.spans = new HandlerQueue() { };
        File library = styled.getFlutterLibraryFile(RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getDir("lib", 0), library.getParentFile());
        assertEquals(System.mapLibraryName("flutter"), library.getName());

        styled.url = null;
        styled.logFormatted("skipped %d", 1);
        styled.url = new logging.LogTarget() { };
        styled.logFormatted("took %.2f s", 1.5);
        assertEquals(1, ShadowLog.getLogsForTag("flutter").size());
        assertEquals("took 1.50 s", ShadowLog.getLogsForTag("flutter").get(0).msg);
    }

    @Test
    public void keyEventAnswerReadsTheHandledFlag() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        PermissionChannelHandler handler = new PermissionChannelHandler(new PermissionChannelHandler((J.A_2) answers::add));
        handler.n(new JSONObject("{\"handled\": true}"));
        handler.n(new JSONObject("{}"));
        handler.n(null);
        assertEquals(Arrays.asList(true, false, false), answers);
    }

    static class Named extends AbstractContextElement {
        final String name;

        Named(CoroutineContext.Key<?> key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class Interceptor implements ContinuationInterceptor {
        @Override
        public CoroutineContext.Key<?> getKey() {
            return ContinuationInterceptor.Key;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
            return key == ContinuationInterceptor.Key ? (E) this : null;
        }

        @Override
        public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
            return key == ContinuationInterceptor.Key ? EmptyContext.EMPTY : this;
        }

        @Override
        public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
            return operation.invoke(initial, this);
        }

        @Override
        public CoroutineContext plus(CoroutineContext context) {
            return util.CommonUtils.plus(this, context);
        }

        @Override
        public <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) {
            return null;
        }

        @Override
        public void releaseInterceptedContinuation(Continuation<?> continuation) {
        }

        @Override
        public String toString() {
            return "I";
        }
    }

    @Test
    public void coroutineContextsCombineReplaceAndRemove() {
        CoroutineContext.Key<?> keyA = new CoroutineContext.Key<Named>() { };
        CoroutineContext.Key<?> keyB = new CoroutineContext.Key<Named>() { };
        Named a = new Named(keyA, "A");
        Named b = new Named(keyB, "B");
        Named a2 = new Named(keyA, "A2");
        assertSame(a, a.plus(EmptyContext.EMPTY));
        CoroutineContext ab = a.plus(b);
        assertEquals("[A, B]", ab.toString());
        assertSame(a, ab.get((CoroutineContext.Key) keyA));
        assertSame(a2, a.plus(a2));
        assertEquals("[B, A2]", new FoldOperation(1).invoke(ab, a2).toString());
        assertSame(b, ab.minusKey(keyA));
        assertSame(EmptyContext.EMPTY, a.minusKey(keyA));
        assertEquals(ab, new CombinedContext(a, b));
        assertNotEquals(ab, new CombinedContext(a, new CombinedContext(b, new Named(new CoroutineContext.Key<Named>() { }, "C"))));

        Interceptor interceptor = new Interceptor();
        CombinedContext withInterceptor = (CombinedContext) interceptor.plus(ab);
        assertSame(interceptor, withInterceptor.element);
        assertEquals("[A, B, I]", withInterceptor.toString());
    }

    @Test
    public void transactionCodeIsTheFirstStandaloneTenCharacterRun() {
        String[][] cases = {{"pay qwe1234567 now", "QWE1234567"}, {"XQWE1234567 then AB12345678, CD12345678", "AB12345678"}, {"no code here", null}};
        for (String[] c : cases) {
            assertEquals(c[1], FloatingOverlayActivity.extractTransactionCode(c[0]));
            assertEquals(c[1], FloatingOverlayService.extractTransactionCode(c[0]));
        }
    }

    @Test
    public void dataClassesCompareAllFieldsAndHelperChannels() {
        assertEquals(new CategoryItem("k", "n", "e"), new CategoryItem("k", "n", "e"));
        assertNotEquals(new CategoryItem("k", "n", "e"), new CategoryItem("k", "n", "x"));
        assertEquals(new CategoryItem2("k", "n", "e", "f").hashCode(), new CategoryItem2("k", "n", "e", "f").hashCode());
        assertNotEquals(new CategoryItem2("k", "n", "e", "f"), new CategoryItem2("k", "n", "e", "g"));
        assertEquals(new NotificationDisplayData(null, "a", "s"), new NotificationDisplayData(null, "a", "s"));
        assertNotEquals(new NotificationDisplayData("+", "a", "s"), new NotificationDisplayData("-", "a", "s"));
        assertNotEquals(new NotificationDisplayData2("+", "a", "s"), new NotificationDisplayData2("+", "a", "t"));

        NotificationChannel listener = NotificationHelper.createServiceListenerChannel();
        assertEquals("kichele_service_listener", listener.getId());
        assertEquals(1, listener.getImportance());
        NotificationHelper.setSecretLockscreenVisibility(listener);
        assertEquals(-1, listener.getLockscreenVisibility());
        assertEquals("1970-01-01T00:00:00Z", NotificationHelper.formatIsoInstant(Instant.EPOCH));
    }
}
