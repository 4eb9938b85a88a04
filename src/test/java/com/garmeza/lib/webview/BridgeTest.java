/*
 * Exercises both directions of the bridge between the SDK and its page. Prompts from the page
 * reach queued hook callbacks through the web view's chrome client, and bridge URLs seen by
 * BrowserHook become native function calls. Replies to callJSFunction come back through
 * evaluateJavascript, or before KitKat through onData in call order, and callJS splits a list of
 * commands. Tests that call SdkRun.start get a running SDK whose web view is RewardsWebApp.page();
 * tearDown stops it.
 */
package com.garmeza.lib.webview;

import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.garmeza.Garmeza;
import com.garmeza.SdkRun;
import com.garmeza.lib.GarmezaManager;
import com.garmeza.lib.observers.IGarmezaWebappResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rewards.webapp.RewardsWebApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the SDK and the page talk: prompts, bridge URLs, replies and callback queues. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    @Test
    public void promptMessagesReachTheHookCallbacksInOrder() {
        SdkRun.start();
        List<String> replies = new ArrayList<String>();
        WebviewManager manager = GarmezaManager.getInstance().getWebviewManager();
        // Each registered callback answers one prompt, oldest first. Prompt a goes to the first
        // callback, b to the second, and c finds the queue empty and reaches no callback.
        manager.setJSHookCallback(message -> replies.add("first:" + message));
        manager.setJSHookCallback(message -> replies.add("second:" + message));
        WebChromeClient chrome = shadowOf(RewardsWebApp.page()).getWebChromeClient();
        List<JsResult> answered = new ArrayList<JsResult>();
        JsResult.ResultReceiver receiver = answered::add;

        // onJsPrompt reports the prompt as handled. Every prompt, c included, is still answered
        // through its JsPromptResult, so three results arrive.
        assertTrue(chrome.onJsPrompt(RewardsWebApp.page(), "page", "a", "", new JsPromptResult(receiver)));
        chrome.onJsPrompt(RewardsWebApp.page(), "page", "b", "", new JsPromptResult(receiver));
        chrome.onJsPrompt(RewardsWebApp.page(), "page", "c", "", new JsPromptResult(receiver));
        assertEquals("[first:a, second:b]", replies.toString());
        assertEquals(3, answered.size());

        // a new hook replaces the page's hook, and callbacks are added to it
        JSHook hook = new JSHook(RewardsWebApp.page().getContext());
        // The new hook becomes the page's chrome client. Callbacks registered after this go to
        // that hook, while the two earlier callbacks are already used up.
        manager.setJSHook(hook);
        manager.setJSHookCallback(message -> replies.add("new:" + message));
        assertSame(hook, shadowOf(RewardsWebApp.page()).getWebChromeClient());
        hook.onJsPrompt(RewardsWebApp.page(), "page", "d", "", new JsPromptResult(receiver));
        assertEquals("[first:a, second:b, new:d]", replies.toString());
    }

    @Test
    public void bridgeUrlsBecomeNativeCallsWithTheirArguments() throws Exception {
        List<String> calls = new ArrayList<String>();
        BrowserHook hook = new BrowserHook(recorder(calls));
        // a second web view's hook keeps its own handler
        List<String> otherCalls = new ArrayList<String>();
        // Building a second hook must not redirect the first one's calls; otherCalls staying empty
        // shows that each hook keeps its own handler.
        new BrowserHook(recorder(otherCalls));
        // Array args pass through as they are, and an object or a string is wrapped in a
        // one-element array. Missing args give an empty array, and text that is not JSON produces
        // no call.
        String[] messages = { "{\"functionname\":\"a\",\"args\":[1,\"x\"]}", "{\"functionname\":\"b\",\"args\":{\"k\":1}}",
                "{\"functionname\":\"c\",\"args\":\"text\"}", "{\"functionname\":\"d\"}", "{not json" };
        for (String message : messages) {
            // The message is URL-encoded after the bridge prefix, so the hook has to decode it
            // before parsing.
            hook.onLoadResource(null, "https://garmeza-bridge/" + URLEncoder.encode(message, "UTF-8"));
        }
        // The same kind of message under another host is not treated as a bridge call.
        hook.onLoadResource(null, "https://example.com/{\"functionname\":\"e\"}");
        assertEquals("[a[1,\"x\"], b[{\"k\":1}], c[\"text\"], d[]]", calls.toString());
        assertEquals("[]", otherCalls.toString());
    }

    private static IGarmezaWebappResponseHandler recorder(List<String> calls) {
        return new IGarmezaWebappResponseHandler() {
            @Override
            public void webViewDidFinishLoad(String url) {
            }

            @Override
            public void callNativeFunction(String functionName, JSONArray params) {
                // JSONArray prints as JSON, so a call to a with [1,"x"] is recorded as a[1,"x"].
                calls.add(functionName + params);
            }
        };
    }

    @Test
    public void kitkatRepliesAreUnquotedAndUnescaped() {
        SdkRun.start();
        List<String> replies = new ArrayList<String>();
        GarmezaManager.getInstance().getWebviewManager().callJSFunction("anything", "{}", replies::add);
        // The page's reply is delivered by hand through the callback the SDK handed to
        // evaluateJavascript.
        ValueCallback<String> reply = shadowOf(RewardsWebApp.page()).getLastEvaluatedJavascriptCallback();

        reply.onReceiveValue("\"\\u003Cp class=\\\"t\\\"\\u003Ea\\nb\\u003C/p\\u003E\"");
        // The same callback fires again for a second reply, so it is not dropped after its first
        // use.
        reply.onReceiveValue("\"{\\\"sdk\\\":19}\"");
        assertEquals("[<p class=\"t\">a\nb</p>, {\"sdk\":19}]", replies.toString());
    }

    @Test
    public void onDataAnswersThePreKitkatCallbacksInOrder() {
        SdkRun.start();
        WebviewManager manager = GarmezaManager.getInstance().getWebviewManager();
        List<String> replies = new ArrayList<String>();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 18 is below KitKat, which forces the loadUrl path that reports results through
        // android.onData. The static field is restored in finally because it outlives the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            manager.callJSFunction("first", "{}", message -> replies.add("1:" + message));
            manager.callJSFunction("second", "{}", message -> replies.add("2:" + message));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Each call loads javascript:android.onData(name(args)), and the last URL loaded belongs
        // to the second call.
        assertEquals("javascript:android.onData(second({}))", shadowOf(RewardsWebApp.page()).getLastLoadedUrl());

        // onData answers pending callbacks in call order. "undefined" reaches the first callback
        // as an empty string, the JSON object reaches the second, and a third reply with nothing
        // queued is dropped.
        manager.onData("undefined");
        manager.onData("{\"a\":1}");
        manager.onData("unexpected");
        assertEquals("[1:, 2:{\"a\":1}]", replies.toString());
    }

    @Test
    public void callJsRunsEachCommandSeparatedBySemicolons() {
        SdkRun.start();
        RewardsWebApp.calls.clear();
        // Each piece between semicolons is called with {} as its argument. A trailing semicolon
        // adds no call, but an empty piece between two semicolons is still called, with an empty
        // name.
        GarmezaManager.getInstance().getGarmeza().callJS("alpha;beta");
        GarmezaManager.getInstance().getGarmeza().callJS("gamma;");
        GarmezaManager.getInstance().getGarmeza().callJS("x;;y");
        assertEquals("[alpha({}), beta({}), gamma({}), x({}), ({}), y({})]", RewardsWebApp.calls.toString());
    }
}
