/*
 * Capacitor host activity that registers the app's plugins and turns notification taps and
 * custom-scheme deep links into hash routes for the web page. A route waits in pendingRoute and is
 * written into location.hash by script. A page-load listener, added once, retries after each load
 * until a page reports success.
 */
package com.valvaria.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /** Extra carrying an in-app hash route from a tapped notification;
     * applied once the WebView page is loaded. */
    static final String EXTRA_ROUTE = "dsa_route";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge created there includes them.
        registerPlugin(CallLogPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(AdminBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** Route kept until the page has applied it. */
    private String pendingRoute;
    private boolean routeListenerAttached;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        String route = null;
        try {
            route = intent.getStringExtra(EXTRA_ROUTE); // from a notification tap
        } catch (RuntimeException ignored) {}
        if (route == null || route.isEmpty()) {
            route = routeFromDeepLink(intent); // dsamitra://lead/<id>
        }
        if (route == null || route.isEmpty()) return;
        pendingRoute = route;
        attachRouteListenerOnce();
        deliverPendingRoute();
    }

    /** dsamitra://lead/<id> → SPA hash route. */
    private String routeFromDeepLink(Intent intent) {
        Uri data;
        try {
            data = intent.getData();
        } catch (RuntimeException e) {
            return null;
        }
        // Only the expected scheme, with host "lead" and a non-empty last segment, yields a route;
        // for example, id 42 gives "#/lead/42".
        if (data == null || !"dsamitra".equals(data.getScheme())) return null;
        String id = data.getLastPathSegment();
        if (id == null || id.isEmpty() || !"lead".equals(data.getHost())) return null;
        return "#/lead/" + id;
    }

    private void attachRouteListenerOnce() {
        // bridge is null before onCreate, so the flag is set only when a listener is really added.
        if (routeListenerAttached || bridge == null) return;
        routeListenerAttached = true;
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                deliverPendingRoute();
            }
        });
    }

    private void deliverPendingRoute() {
        final String route = pendingRoute;
        if (route == null || bridge == null || bridge.getWebView() == null) return;
        final WebView webView = bridge.getWebView();
        // evaluateJavascript has to run on the WebView's thread, hence the post.
        webView.post(() -> {
            try {
                // Only set the hash when the loaded page is served over http(s).
                String js = "(function(){try{if(location.protocol.lastIndexOf('http',0)!==0){return 'skip';}"
                        + "location.hash=" + JSONObject.quote(route) + ";return 'ok';}"
                        + "catch(e){return 'err';}})()";
                webView.evaluateJavascript(js, res -> {
                    // The callback gets the result JSON-encoded, hence the quoted "ok"; on "skip"
                    // or "err" the route stays pending.
                    if ("\"ok\"".equals(res)) pendingRoute = null; // else retry on next page load
                });
            } catch (RuntimeException ignored) {}
        });
    }
}
