package com.valvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric and reaches its plugins as the web side
 * does, through the bridge's message handler. */
final class App {

    private App() {}

    /** Robolectric has no WebView provider: a service-worker controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** ...and its pages, having no provider to load them, count as fully loaded. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() { return 100; }
    }

    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return app;
    }

    /** Runs what is posted to the main looper and the bridge's plugin thread. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    /** Posts a plugin call as the page does; returns the answer the page gets, if any. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws JSONException {
        MessageHandler handler = (MessageHandler) web(activity).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", method).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        idle();
        return answer(activity);
    }

    /** The last plugin answer that reached the page. */
    static JSONObject answer(MainActivity activity) throws JSONException {
        String js = web(activity).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
