/*
 * Stands in for the web page in Robolectric tests: builds MainActivity, posts plugin calls to
 * Capacitor's androidBridge interface as page script would, and reads back the scripts Capacitor
 * evaluates in the WebView. call and answer share lastCallbackId, so callback IDs are unique
 * within one Page. answer records every new script in scripts, which callers may read and clear.
 * handBillingClient works only after construction, because setup() is what loads the plugin.
 */
package com.melviria.estimator;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The web page's part, as Robolectric's WebView runs no JavaScript: calls and what Capacitor sends back. */
final class Page {

    /**
     * Prefix of the script that delivers a result; the JSON between the parentheses is the answer.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final List<String> scripts = new ArrayList<>();
    private final WebView webView;
    private final MessageHandler androidBridge;
    private int lastCallbackId;
    /**
     * Compared by reference in answer, so one evaluated script is recorded only once while the
     * looper keeps running.
     */
    private String lastScript;

    Page() {
        // A phone has a WebView package; Capacitor checks its version.
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create and resume, so the bridge and its plugins
        // exist before the fields below read them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    RivetBillingPlugin plugin() {
        return (RivetBillingPlugin) controller.get().getBridge().getPlugin("RivetBilling").getInstance();
    }

    /** Hands the plugin a BillingClient in place of the one that load built, and returns that one. */
    BillingClient handBillingClient(BillingClient billingClient) throws Exception {
        final Field field = RivetBillingPlugin.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        // Reads before writing, so the caller gets the client the plugin built itself.
        final BillingClient built = (BillingClient) field.get(plugin());
        field.set(plugin(), billingClient);
        return built;
    }

    /** Posts a RivetBilling call as Capacitor's JavaScript does and returns its callback ID. */
    String call(String methodName, JSONObject options) throws Exception {
        final String callbackId = String.valueOf(++lastCallbackId);
        androidBridge.postMessage(new JSObject().put("callbackId", callbackId).put("pluginId", "RivetBilling")
            .put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** Runs the main looper until Capacitor sends the page an answer for the callback ID. */
    JSONObject answer(String callbackId) throws Exception {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                // Plugin calls run on Capacitor's thread and billing answers on the library's.
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the newest evaluated script is kept, so it is checked after every task; a task
            // that evaluates two scripts shows only the second.
            if (script != null && script != lastScript) {
                lastScript = script;
                scripts.add(script);
                if (script.startsWith(FROM_NATIVE)) {
                    final JSONObject answer = new JSONObject(
                        script.substring(FROM_NATIVE.length(), script.length() - 1));
                    // Answers for other callback IDs, such as listener events, stay in scripts but
                    // do not end the wait.
                    if (answer.getString("callbackId").equals(callbackId)) {
                        return answer;
                    }
                }
            }
        }
        throw new AssertionError("No answer for call " + callbackId);
    }
}
