package com.ralralin.kichele;

import android.text.SpannableString;
import android.text.style.*;

import app.coroutine.context.*;
import app.overlay.*;
import app.text.HandlerQueue;
import app.text.StyledText;

import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.util.*;

import kotlin.coroutines.CoroutineContext;

import messaging.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PiecesTest {
    @Test
    public void toSpannableSetsRangeAndWholeTextSpans() {
        StyledText styled = new StyledText();
        assertNull(styled.toSpannable());
        StringAttribute spell = new StringAttribute();
        spell.start = 4;
        spell.end = 7;
        spell.type = StringAttribute.Type.SPELL_OUT;
        LocaleStringAttribute locale = new LocaleStringAttribute();
        locale.end = 3;
        locale.type = StringAttribute.Type.LOCALE;
        locale.locale = "sw-KE";
        styled.text = "Pay 100 now";
        styled.spans = asList(spell, locale);
        styled.url = "https://example.com";
        styled.language = "en-US";
        SpannableString text = styled.toSpannable();
        TtsSpan tts = text.getSpans(0, 11, TtsSpan.class)[0];
        assertEquals(asList(4, 7), asList(text.getSpanStart(tts), text.getSpanEnd(tts)));
        LocaleSpan[] locales = text.getSpans(0, 11, LocaleSpan.class);
        assertEquals(asList("sw-KE", 3, "en-US", 11), asList(locales[0].getLocale().toLanguageTag(), text.getSpanEnd(locales[0]),
                locales[1].getLocale().toLanguageTag(), text.getSpanEnd(locales[1])));
        assertEquals("https://example.com", text.getSpans(0, 11, URLSpan.class)[0].getURL());
    }

    @Test
    public void styledTextChannelsCallAcrossTheMessenger() {
        Messenger appEnd = new Messenger();
        StyledText ui = new StyledText(new Messenger(appEnd), "ch", new CallCodec(), null);
        List<Object> heard = new ArrayList<>();
        StyledText app = new StyledText(appEnd, "ch", new CallCodec(), new HandlerQueue() { });
        app.setMethodCallHandler((call, result) -> {
            heard.add(call.method);
            if (call.method.equals("echo")) {
                result.success(call.argument("x"));
            } else if (call.method.equals("fail")) {
                result.error("E1", "failed", null);
            } else {
                result.notImplemented();
            }
        });
        assertEquals(AppUi.success(asList(1, "two", null)), AppUi.call(ui, "echo", Map.of("x", asList(1, "two", JSONObject.NULL))));
        assertEquals(asList(asList("error", "E1", "failed")), AppUi.call(ui, "fail", null));
        assertEquals(asList(asList("notImplemented")), AppUi.call(ui, "other", null));
        ui.sendMessage("quiet", null, null);
        app.setMethodCallHandler(null);
        assertEquals(asList(asList("notImplemented")), AppUi.call(ui, "echo", null));
        assertEquals(asList("echo", "fail", "other", "quiet"), heard);
    }

    @Test
    public void slotsLibraryFileAndLog() {
        StyledText styled = new StyledText();
        styled.onError("details", "trace");
        styled.onSuccess("done");
        assertEquals(asList("done", "sqlite_error", "trace", "details"), asList(styled.text, styled.spans, styled.language, styled.url));
        styled.spans = new HandlerQueue() { };
        assertEquals(new java.io.File(RuntimeEnvironment.getApplication().getDir("lib", 0), System.mapLibraryName("flutter")),
                styled.getFlutterLibraryFile(RuntimeEnvironment.getApplication()));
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
        PermissionChannelHandler handler = new PermissionChannelHandler(new PermissionChannelHandler((engine.KeyEventResponseHandler) answers::add));
        handler.reply(new JSONObject("{\"handled\": true}"));
        handler.reply(new JSONObject("{}"));
        handler.reply(null);
        assertEquals(asList(true, false, false), answers);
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

    @Test
    public void coroutineContextsCombineReplaceAndRemove() {
        CoroutineContext.Key<Named> keyA = new CoroutineContext.Key<Named>() { };
        Named a = new Named(keyA, "A");
        Named b = new Named(new CoroutineContext.Key<Named>() { }, "B");
        Named a2 = new Named(keyA, "A2");
        assertSame(a, a.plus(EmptyContext.EMPTY));
        CoroutineContext ab = a.plus(b);
        assertEquals("[A, B]", ab.toString());
        assertSame(a, ab.get(keyA));
        assertSame(a2, a.plus(a2));
        CombinedContext replaced = (CombinedContext) new FoldOperation(1).invoke(ab, a2);
        assertSame(a2, replaced.element);
        assertSame(b, replaced.left);
        assertSame(b, ab.minusKey(keyA));
        assertSame(EmptyContext.EMPTY, a.minusKey(keyA));
        assertEquals(ab, new CombinedContext(a, b));
        assertNotEquals(ab, new CombinedContext(a, new CombinedContext(b, a2)));
        Named c = new Named(new CoroutineContext.Key<Named>() { }, "C");
        assertEquals(ab.plus(c), c.plus(b).plus(a));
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
    public void dataClassesCompareAllFields() {
        assertEquals(new CategoryItem2("k", "n", "e", "f").hashCode(), new CategoryItem2("k", "n", "e", "f").hashCode());
        assertNotEquals(new CategoryItem2("k", "n", "e", "f"), new CategoryItem2("k", "n", "e", "g"));
        assertEquals(new NotificationDisplayData(null, "a", "s"), new NotificationDisplayData(null, "a", "s"));
        assertNotEquals(new NotificationDisplayData("+", "a", "s"), new NotificationDisplayData("-", "a", "s"));
        assertNotEquals(new NotificationDisplayData2("+", "a", "s"), new NotificationDisplayData2("+", "a", "t"));
    }
}
